// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: a transceiver, which this stand-in never makes.
package dev.onvoid.webrtc;

public class RTCRtpTransceiver {
}
