// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: a receiver, which this stand-in never makes.
package dev.onvoid.webrtc;

public class RTCRtpReceiver {
}
