// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the size and frame rate of a video capture.
package dev.onvoid.webrtc.media.video;

public class VideoCaptureCapability {
    public final int width;
    public final int height;
    public final int frameRate;

    public VideoCaptureCapability(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
