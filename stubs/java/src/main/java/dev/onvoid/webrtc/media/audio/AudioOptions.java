// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the audio processing options of an audio source.
package dev.onvoid.webrtc.media.audio;

public class AudioOptions {
}
