// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: a track of audio or video.
package dev.onvoid.webrtc.media;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";
    private final String kind;

    protected MediaStreamTrack(String kind) {
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }
}
