// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: what a peer connection reports to its owner.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.MediaStream;

/**
 * All sixteen methods are abstract here. The stub RTCPeerConnection only ever calls onIceCandidate
 * and onIceConnectionChange.
 */
public interface PeerConnectionObserver {
    void onSignalingChange(RTCSignalingState state);

    void onConnectionChange(RTCPeerConnectionState state);

    void onIceConnectionChange(RTCIceConnectionState state);

    void onStandardizedIceConnectionChange(RTCIceConnectionState state);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(RTCIceGatheringState state);

    void onIceCandidate(RTCIceCandidate candidate);

    void onIceCandidateError(RTCPeerConnectionIceErrorEvent event);

    void onIceCandidatesRemoved(RTCIceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(RTCDataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RTCRtpReceiver receiver, MediaStream[] mediaStreams);

    void onRemoveTrack(RTCRtpReceiver receiver);

    void onTrack(RTCRtpTransceiver transceiver);
}
