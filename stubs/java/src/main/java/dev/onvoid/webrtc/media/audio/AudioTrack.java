// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: an audio track.
package dev.onvoid.webrtc.media.audio;

import dev.onvoid.webrtc.media.MediaStreamTrack;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack() {
        super(AUDIO_TRACK_KIND);
    }
}
