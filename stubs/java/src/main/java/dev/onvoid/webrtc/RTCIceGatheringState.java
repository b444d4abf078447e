// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the ICE gathering states.
package dev.onvoid.webrtc;

public enum RTCIceGatheringState {
    NEW,
    GATHERING,
    COMPLETE
}
