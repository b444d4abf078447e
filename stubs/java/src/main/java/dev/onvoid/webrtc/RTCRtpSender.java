// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the sender of a track added to a peer connection.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.MediaStreamTrack;

public class RTCRtpSender {
    private MediaStreamTrack track;

    RTCRtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public void dispose() {
        track = null;
    }
}
