// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the connection states.
package dev.onvoid.webrtc;

public enum RTCPeerConnectionState {
    NEW,
    CONNECTED,
    CLOSED
}
