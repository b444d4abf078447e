// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the video capture that the application hands in.
package dev.onvoid.webrtc.media.video;

public interface JavaVideoCapture {
    VideoCaptureCapability getCapability();
}
