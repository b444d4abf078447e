// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: a media stream, which this stand-in never receives.
package dev.onvoid.webrtc.media;

public class MediaStream {
}
