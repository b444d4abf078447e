// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the ICE connection states.
package dev.onvoid.webrtc;

public enum RTCIceConnectionState {
    NEW,
    CONNECTED,
    DISCONNECTED,
    FAILED
}
