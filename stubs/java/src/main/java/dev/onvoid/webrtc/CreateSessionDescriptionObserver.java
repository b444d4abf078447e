// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: an observer of createOffer.
package dev.onvoid.webrtc;

public interface CreateSessionDescriptionObserver {
    void onSuccess(RTCSessionDescription description);

    void onFailure(String error);
}
