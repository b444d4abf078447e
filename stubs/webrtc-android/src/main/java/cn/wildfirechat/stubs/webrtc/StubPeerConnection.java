// Stand-in for the native Android WebRTC engine, which can't load on the JVM: a peer connection of
// the real org.webrtc API that negotiates with itself. It offers and answers its own media, keeps
// the descriptions it is given, and once both are set reports a host candidate and ICE CONNECTED
// to its observer, with a remote video stream when the remote SDP has video. Two of them, one per
// side, carry a whole call when each side's signaling is passed to the other.
package cn.wildfirechat.stubs.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class StubPeerConnection extends PeerConnection {
    public static final String MEDIA_SDP = "v=0\r\n"
            + "o=- 1 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
            + "a=rtpmap:103 ISAC/16000\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 100\r\n"
            + "a=rtpmap:96 VP8/90000\r\n"
            + "a=rtpmap:100 H264/90000\r\n";

    private final Observer observer;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    public final List<IceCandidate> remoteCandidates = new ArrayList<>();
    public volatile int audioLevel;
    public boolean closed;

    public StubPeerConnection(Observer observer) {
        super(() -> 1L);
        this.observer = observer;
    }

    @Override
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, MEDIA_SDP));
    }

    @Override
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, MEDIA_SDP));
    }

    @Override
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        connectWhenNegotiated();
    }

    @Override
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        if (sdp.description.contains("m=video")) {
            MediaStream stream = new MediaStream(1L);
            stream.videoTracks.add(new StubVideoTrack());
            observer.onAddStream(stream);
        }
        connectWhenNegotiated();
    }

    private void connectWhenNegotiated() {
        if (localDescription != null && remoteDescription != null && !connected) {
            connected = true;
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    @Override
    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    @Override
    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    @Override
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteCandidates.add(candidate);
    }

    @Override
    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return remoteCandidates.removeAll(Arrays.asList(candidates));
    }

    @Override
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        StatsReport.Value level = new StatsReport.Value("audioOutputLevel", String.valueOf(audioLevel));
        statsObserver.onComplete(new StatsReport[]{new StatsReport("ssrc_1_recv", "ssrc", System.currentTimeMillis(), new StatsReport.Value[]{level})});
        return true;
    }

    @Override
    public void close() {
        closed = true;
    }
}
