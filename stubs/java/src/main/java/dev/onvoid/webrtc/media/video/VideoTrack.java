// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: a video track.
package dev.onvoid.webrtc.media.video;

import dev.onvoid.webrtc.media.MediaStreamTrack;

public class VideoTrack extends MediaStreamTrack {
    public VideoTrack() {
        super(VIDEO_TRACK_KIND);
    }
}
