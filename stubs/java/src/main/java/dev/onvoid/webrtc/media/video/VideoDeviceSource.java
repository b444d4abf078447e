// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the source of a video track, fed by a JavaVideoCapture.
package dev.onvoid.webrtc.media.video;

public class VideoDeviceSource {
    private VideoCaptureCapability capability;
    private JavaVideoCapture capture;

    public void setVideoCaptureCapability(VideoCaptureCapability capability) {
        this.capability = capability;
    }

    public void start(JavaVideoCapture capture) {
        this.capture = capture;
        this.capability = capture.getCapability();
    }

    public void stop() {
        capture = null;
    }

    public void dispose() {
        stop();
    }
}
