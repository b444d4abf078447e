// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the types of a session description.
package dev.onvoid.webrtc;

public enum RTCSdpType {
    OFFER,
    ANSWER
}
