// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: an observer of setLocalDescription and setRemoteDescription.
package dev.onvoid.webrtc;

public interface SetSessionDescriptionObserver {
    void onSuccess();

    void onFailure(String error);
}
