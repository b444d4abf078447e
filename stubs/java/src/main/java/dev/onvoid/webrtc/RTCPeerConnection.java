// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: a peer connection
// that negotiates without a network. Its offer holds an m= line per added track; it keeps the
// descriptions it is given, reports a host candidate once the local one is set, and once both are
// set reports ICE CONNECTED and starts recording through its AudioDeviceModule, which it stops on
// close.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;

import java.util.ArrayList;
import java.util.List;

public class RTCPeerConnection {
    private final PeerConnectionObserver observer;
    private final AudioDeviceModule audioDeviceModule;
    private final List<RTCRtpSender> senders = new ArrayList<>();
    private RTCSessionDescription localDescription;
    private RTCSessionDescription remoteDescription;
    private boolean connected;
    private boolean closed;

    RTCPeerConnection(PeerConnectionObserver observer, AudioDeviceModule audioDeviceModule) {
        this.observer = observer;
        this.audioDeviceModule = audioDeviceModule;
    }

    public RTCRtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RTCRtpSender sender = new RTCRtpSender(track);
        senders.add(sender);
        return sender;
    }

    public RTCRtpSender[] getSenders() {
        return senders.toArray(new RTCRtpSender[0]);
    }

    public void createOffer(RTCOfferOptions options, CreateSessionDescriptionObserver createObserver) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int mid = 0; mid < senders.size(); mid++) {
            boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(senders.get(mid).getTrack().getKind());
            sdp.append(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\n")
                    .append("a=mid:").append(mid).append("\r\n")
                    .append(options.receiveOnly ? "a=recvonly\r\n" : "a=sendonly\r\n");
        }
        createObserver.onSuccess(new RTCSessionDescription(RTCSdpType.OFFER, sdp.toString()));
    }

    public void setLocalDescription(RTCSessionDescription description, SetSessionDescriptionObserver setObserver) {
        localDescription = description;
        setObserver.onSuccess();
        observer.onIceCandidate(new RTCIceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        connectWhenNegotiated();
    }

    public void setRemoteDescription(RTCSessionDescription description, SetSessionDescriptionObserver setObserver) {
        remoteDescription = description;
        setObserver.onSuccess();
        connectWhenNegotiated();
    }

    private void connectWhenNegotiated() {
        if (localDescription != null && remoteDescription != null && !connected && !closed) {
            connected = true;
            audioDeviceModule.startRecording();
            observer.onIceConnectionChange(RTCIceConnectionState.CONNECTED);
        }
    }

    public void close() {
        closed = true;
        audioDeviceModule.stopRecording();
    }
}
