// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the signaling states.
package dev.onvoid.webrtc;

public enum RTCSignalingState {
    STABLE,
    HAVE_LOCAL_OFFER,
    CLOSED
}
