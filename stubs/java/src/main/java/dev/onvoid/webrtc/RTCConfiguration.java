// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the configuration of a peer connection.
package dev.onvoid.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RTCConfiguration {
    public List<RTCIceServer> iceServers = new ArrayList<>();
}
