// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: a data channel, which this stand-in never opens.
package dev.onvoid.webrtc;

public class RTCDataChannel {
}
