// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the options of createOffer.
package dev.onvoid.webrtc;

public class RTCOfferOptions {
    public boolean receiveOnly;
}
