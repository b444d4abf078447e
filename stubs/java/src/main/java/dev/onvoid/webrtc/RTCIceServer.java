// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: an ICE server, which this stand-in has no use for.
package dev.onvoid.webrtc;

public class RTCIceServer {
}
