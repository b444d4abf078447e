// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the source of an audio track, fed by the AudioDeviceModule.
package dev.onvoid.webrtc.media.audio;

public class AudioTrackSource {
}
