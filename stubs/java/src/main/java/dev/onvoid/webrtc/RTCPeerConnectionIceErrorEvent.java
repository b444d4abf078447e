// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: an ICE candidate error, which this stand-in never reports.
package dev.onvoid.webrtc;

public class RTCPeerConnectionIceErrorEvent {
}
