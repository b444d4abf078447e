// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: it makes sources,
// tracks and peer connections that share its AudioDeviceModule.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.AudioTrackSource;
import dev.onvoid.webrtc.media.video.VideoDeviceSource;
import dev.onvoid.webrtc.media.video.VideoTrack;

/**
 * Each method ignores its options, labels, sources and configuration. Tracks carry only their
 * kind, and dispose releases nothing.
 */
public class PeerConnectionFactory {
    private final AudioDeviceModule audioDeviceModule;

    public PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public AudioTrackSource createAudioSource(AudioOptions options) {
        return new AudioTrackSource();
    }

    public AudioTrack createAudioTrack(String label, AudioTrackSource source) {
        return new AudioTrack();
    }

    public VideoTrack createVideoTrack(String label, VideoDeviceSource source) {
        return new VideoTrack();
    }

    public RTCPeerConnection createPeerConnection(RTCConfiguration configuration, PeerConnectionObserver observer) {
        return new RTCPeerConnection(observer, audioDeviceModule);
    }

    public void dispose() {
    }
}
