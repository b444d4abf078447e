/*
 * Drives PeerConnectionClient instances against each other through their signaling JSON on one
 * shared single-thread executor. It checks offer and answer, candidate queuing and removal,
 * timeouts, ICE failure, video rendering, volume reports and call ending. Each Peer builds its own
 * CallSession, and that session makes itself AVEngineKit's current session, so the Peer built last
 * is the current call. Events are logged as strings and may arrive off the test thread. Tests poll
 * the log with await, which consumes what it finds, or sleep a fixed time before checking that
 * nothing happened.
 */
package cn.wildfirechat.avenginekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import cn.wildfirechat.stubs.webrtc.StubPeerConnection;
import cn.wildfirechat.stubs.webrtc.StubVideoTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class PeerConnectionClientTest {
    static final PeerConnectionClient.PeerConnectionParameters PARAMS = new PeerConnectionClient.PeerConnectionParameters(false, false, 1280, 720, 30, 1700, "H264", true, false, 32, "opus", false, false, false, false, false, false, false, false);
    /**
     * JUnit makes a new test instance per test method, so each test gets its own executor. With
     * one thread, startConnecting and any other work given to it run in submission order.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * One side of a call: its session, client and stand-in connection, passing its signaling to
     * the other side and logging every event.
     */
    class Peer implements PeerConnectionClient.PeerConnectionEvents, AVEngineKit.CallSessionCallback {
        /**
         * CopyOnWriteArrayList lets await iterate while callbacks add entries from other threads
         * without a ConcurrentModificationException.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Constructing the session makes it AVEngineKit's current session, replacing any Peer's
         * session built earlier.
         */
        final AVEngineKit.CallSession session = new AVEngineKit.CallSession(this, PARAMS, new MediaConstraints());
        final PeerConnectionClient client;
        final StubPeerConnection pc;
        Peer other;

        Peer(String target) {
            // The client is built first because pc needs the client's observer; only then is pc
            // handed to the client.
            client = new PeerConnectionClient(target, this, executor, session);
            pc = new StubPeerConnection(client.getPcObserver());
            client.setPeerConnection(pc);
        }

        /**
         * Waits for an event that starts with the prefix, and takes it from the log.
         */
        String await(String prefix) throws InterruptedException {
            // This is 500 polls 10 ms apart, about five seconds. The sleep sits in the update
            // clause, so the first check is immediate.
            for (int i = 0; i < 500; i++, Thread.sleep(10)) {
                for (String event : log) {
                    // The event is removed only when remove succeeds, so each event is taken once.
                    // A second await for the same prefix needs a new event.
                    if (event.startsWith(prefix) && log.remove(event)) {
                        return event;
                    }
                }
            }
            // fail throws, so the return below only satisfies Java's rule that the method must
            // return a value.
            fail("no " + prefix + " in " + log);
            return null;
        }

        void send(JSONObject json) {
            // With no other side the message is dropped, which tests use to leave a peer with
            // nobody to reply.
            if (other != null) {
                other.client.handleSignalingMessage(json);
            }
        }

        @Override
        public void onLocalDescription(PeerConnection peerConnection, SessionDescription sdp) {
            // The "sdp " prefix is what call() and the tests await. The same description goes out
            // as JSON with type and sdp for the other side's handleSignalingMessage.
            log.add("sdp " + sdp.description);
            send(json("type", sdp.type.canonicalForm(), "sdp", sdp.description));
        }

        @Override
        public void onIceCandidate2(PeerConnection peerConnection, IceCandidate candidate) {
            // Candidates are not logged, so tests count pc.remoteCandidates on the receiving side
            // instead.
            send(candidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved2(PeerConnection peerConnection, IceCandidate[] candidates) {
        }

        @Override
        public void onConnected(PeerConnection peerConnection, String userId) {
            // The userId here is the client's target: the caller built with "B" logs "connected
            // B".
            log.add("connected " + userId);
        }

        @Override
        public void onPeerConnectionDisconnected(PeerConnection peerConnection) {
        }

        @Override
        public void onRemoteVideoTrackAdded(PeerConnection peerConnection, VideoTrack videoTrack) {
            log.add("video");
        }

        @Override
        public void onRemoteVideoTrackRemoved(PeerConnection peerConnection, VideoTrack videoTrack) {
        }

        @Override
        public void onLocalVideoTrackReady(VideoTrack videoTrack) {
        }

        @Override
        public void onChannelReady() {
        }

        @Override
        public void onPeerConnectionClosed(PeerConnection peerConnection) {
            log.add("closed");
        }

        @Override
        public void onPeerConnectionStatsReady(PeerConnection peerConnection, StatsReport[] reports) {
        }

        @Override
        public void onError(String userId, String error) {
            // Logged as "error <userId> <text>", which tests compare exactly, for example "error B
            // Timeout".
            log.add("error " + userId + " " + error);
        }

        @Override
        public void onMuteStateChanged(boolean isMute) {
        }

        @Override
        public void didReportAudioVolume(String userId, int volume) {
            log.add("volume " + userId + " " + volume);
        }
    }

    /**
     * Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException. A
     * JSONException becomes an AssertionError so callers need no throws clause.
     */
    static JSONObject json(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject candidate(IceCandidate candidate) {
        // The label is sdpMLineIndex and the id is sdpMid. These are the field names
        // handleSignalingMessage reads for both "candidate" and "remove-candidates" messages.
        return json("type", "candidate", "label", candidate.sdpMLineIndex, "id", candidate.sdpMid, "candidate", candidate.sdp);
    }

    /**
     * A caller and a callee, each told of the other, with the caller's offer sent out.
     */
    Peer[] call() throws InterruptedException {
        Peer caller = new Peer("B");
        Peer callee = new Peer("A");
        caller.other = callee;
        callee.other = caller;
        caller.client.createOffer(new MediaConstraints());
        // Waiting for the offer ensures it was created and sent. The callee keeps it queued
        // because it has not started connecting.
        caller.await("sdp ");
        return new Peer[]{caller, callee};
    }

    /**
     * Starts connecting on the executor, as the session does.
     */
    void connect(Peer peer) {
        executor.execute(peer.client::startConnecting);
    }

    Peer[] connectedCall() throws InterruptedException {
        Peer[] peers = call();
        // The callee connects first so its queued offer is applied and answered. The awaits below
        // then need both sides to reach connected.
        connect(peers[1]);
        connect(peers[0]);
        peers[0].await("connected B");
        peers[1].await("connected A");
        return peers;
    }

    @Test
    public void offerAnswerConnectsBothPeers() throws InterruptedException {
        Peer caller = new Peer("B");
        Peer callee = new Peer("A");
        caller.other = callee;
        callee.other = caller;
        caller.client.createOffer(new MediaConstraints());
        // The offer the caller creates already lists payload 100 before 96 on its video line.
        assertTrue(caller.await("sdp ").contains("m=video 9 UDP/TLS/RTP/SAVPF 100 96"));
        Thread.sleep(100);
        // Even after 100 ms the callee has applied nothing: signaling waits for startConnecting.
        assertNull("the offer waits for the callee to connect", callee.pc.getRemoteDescription());

        connect(callee);
        connect(caller);
        callee.await("sdp ");
        caller.await("connected B");
        callee.await("connected A");
        assertEquals(SessionDescription.Type.ANSWER, caller.pc.getRemoteDescription().type);
        // The answer the caller applied carries maxaveragebitrate=32000, the form setStartBitrate
        // writes for an audio codec at 32 kbps (32 × 1000).
        assertTrue(caller.pc.getRemoteDescription().description.contains("maxaveragebitrate=32000"));
        assertEquals(AVEngineKit.CallState.Connected, caller.client.state);
        assertEquals(AVEngineKit.CallState.Connected, caller.session.state);
        Thread.sleep(100);
        // The sleep lets the executor finish before counting. Exactly one candidate from the
        // callee must have arrived.
        assertEquals("the callee's candidate reached the caller", 1, caller.pc.remoteCandidates.size());
    }

    @Test
    public void signalingIsQueuedUntilConnectingThenApplied() throws Exception {
        Peer callee = new Peer("A");
        IceCandidate first = new IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 1 typ host");
        IceCandidate second = new IceCandidate("0", 0, "candidate:2 1 udp 1 127.0.0.1 2 typ host");
        // A candidate and then an offer arrive before startConnecting; neither may reach pc yet.
        callee.client.handleSignalingMessage(candidate(first));
        callee.client.handleSignalingMessage(json("type", "offer", "sdp", StubPeerConnection.MEDIA_SDP));
        Thread.sleep(100);
        assertTrue(callee.pc.remoteCandidates.isEmpty());

        connect(callee);
        callee.await("sdp ");
        // Once connecting, the queued offer is applied and the callee answers it.
        assertEquals(SessionDescription.Type.OFFER, callee.pc.getRemoteDescription().type);
        callee.client.handleSignalingMessage(candidate(second));
        // A candidate message with only an id adds nothing, so the count stays at 2: the queued
        // first candidate plus the second.
        callee.client.handleSignalingMessage(json("type", "candidate", "id", "0"));
        Thread.sleep(100);
        assertEquals(2, callee.pc.remoteCandidates.size());

        // The removal list uses the same JSON form as a sent candidate. It removes first and
        // leaves second, compared with IceCandidate equality.
        callee.client.handleSignalingMessage(json("type", "remove-candidates", "candidates", new JSONArray().put(candidate(first))));
        Thread.sleep(100);
        assertEquals(1, callee.pc.remoteCandidates.size());
        assertEquals(second, callee.pc.remoteCandidates.get(0));
    }

    @Test
    public void mismatchedOfferAndAnswerAreDropped() throws InterruptedException {
        Peer caller = call()[0];
        // This callee is linked to nobody and has received no offer.
        Peer callee = new Peer("A");
        connect(caller);
        connect(callee);
        // The caller, which already made an offer, is sent an offer, and the fresh callee is sent
        // an answer. Both are dropped, so no remote description is set.
        caller.client.handleSignalingMessage(json("type", "offer", "sdp", StubPeerConnection.MEDIA_SDP));
        callee.client.handleSignalingMessage(json("type", "answer", "sdp", StubPeerConnection.MEDIA_SDP));
        Thread.sleep(100);
        assertNull(caller.pc.getRemoteDescription());
        assertNull(callee.pc.getRemoteDescription());
        caller.client.close();
    }

    @Test
    public void connectingThatNeverConnectsTimesOut() throws InterruptedException {
        Peer callee = new Peer("A");
        // Neither Peer has other set, so the caller's offer reaches no one and the connection can
        // never complete.
        Peer caller = new Peer("B");
        caller.client.createOffer(new MediaConstraints());
        caller.await("sdp ");
        connect(callee);
        connect(caller);
        // Sleeps just past ten seconds before looking; each await then allows up to five more.
        Thread.sleep(10_100);
        assertEquals("error A ConnectingTimeout", callee.await("error"));
        caller.await("closed");
        // The caller's session was current because it was built last; ending it after the timeout
        // cleared the current session.
        assertNull(AVEngineKit.Instance().getCurrentSession());
    }

    @Test
    public void iceFailureEndsThatPeerAndTheCall() throws InterruptedException {
        Peer peer = new Peer("B");
        // A second client, C, joins the same session; its constructor puts it into
        // session.clients, as the lookup below relies on.
        new PeerConnectionClient("C", peer, executor, peer.session);
        // ICE failure on B closes that peer only. The session stays current because C is still in
        // its clients.
        peer.client.getPcObserver().onIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
        peer.await("closed");
        assertSame(peer.session, AVEngineKit.Instance().getCurrentSession());

        // C's failure leaves no clients, so endCall(reason) runs: the state goes to Idle and no
        // current session remains.
        peer.session.clients.get("C").getPcObserver().onIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
        peer.await("closed");
        Thread.sleep(100);
        assertEquals(AVEngineKit.CallState.Idle, peer.session.state);
        assertNull(AVEngineKit.Instance().getCurrentSession());
    }

    @Test
    public void ringTimeoutIsReportedOnce() throws InterruptedException {
        Peer peer = new Peer("B");
        // The field is backdated before the state turns Outgoing, so the ring timeout the test
        // expects fires within await's window.
        peer.client.callStartTime = System.currentTimeMillis() - 59_950;
        peer.client.setCallState(AVEngineKit.CallState.Outgoing);
        assertEquals("error B Timeout", peer.await("error"));
        // The first error was taken from the log by await, so contains("error") below sees only
        // new entries. Backdating again must not report a second timeout.
        peer.client.setCallStartTime(System.currentTimeMillis() - 59_950);
        Thread.sleep(300);
        assertFalse(peer.log.toString(), peer.log.toString().contains("error"));
    }

    @Test
    public void noRingTimeoutOnceConnecting() throws InterruptedException {
        Peer peer = new Peer("B");
        peer.client.setCallStartTime(System.currentTimeMillis() - 59_950);
        // After startConnecting, the same backdated start produces no error.
        connect(peer);
        Thread.sleep(300);
        assertFalse(peer.log.toString(), peer.log.toString().contains("error"));
    }

    @Test
    public void secondSdpCreateIsAnError() throws InterruptedException {
        Peer peer = call()[0];
        // A second createOffer on a client that already made one reports "Multiple SDP create."
        // through onError.
        peer.client.createOffer(new MediaConstraints());
        assertEquals("error B Multiple SDP create.", peer.await("error"));
    }

    @Test
    public void remoteVideoIsRenderedInItsContainer() throws InterruptedException {
        Peer[] peers = connectedCall();
        PeerConnectionClient client = peers[0].client;
        // The view is attached only after the remote video track has arrived.
        peers[0].await("video");
        FrameLayout first = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout second = new FrameLayout(RuntimeEnvironment.getApplication());
        // remoteRenderer becomes the container's child and a sink of the remote video track.
        client.setVideoView(first, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        assertSame(client.remoteRenderer, first.getChildAt(0));
        assertTrue(((StubVideoTrack) client.remoteVideoTrack).sinks.contains(client.remoteRenderer));

        // Moving to another container takes the same renderer out of the first one.
        client.setVideoView(second, RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        assertEquals(0, first.getChildCount());
        assertSame(client.remoteRenderer, second.getChildAt(0));
    }

    @Test
    public void containerSetBeforeTheTrackGetsTheRenderer() throws InterruptedException {
        Peer[] peers = call();
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        peers[0].client.setVideoView(container, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // Without a track there is no renderer yet; the container is kept for later.
        assertNull(peers[0].client.remoteRenderer);
        connect(peers[1]);
        connect(peers[0]);
        peers[0].await("video");
        // idle() runs the tasks waiting on Robolectric's main looper; the assertion after it needs
        // them to have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(peers[0].client.remoteRenderer, container.getChildAt(0));
    }

    @Test
    public void audioVolumeIsReportedWhileConnected() throws InterruptedException {
        Peer callee = connectedCall()[1];
        // The client reads this level from pc and reports it with the userId A; await polls until
        // it shows up.
        callee.pc.audioLevel = 7;
        assertEquals("volume A 7", callee.await("volume A 7"));
    }

    @Test
    public void endCallClosesPeersAndTheSession() throws InterruptedException {
        Peer peer = connectedCall()[1];
        // A second client keeps the session alive after A is ended.
        new PeerConnectionClient("C", peer, executor, peer.session);
        // Only A is closed; with C left, the session state stays Connected.
        peer.session.endCall("A", AVEngineKit.CallEndReason.Hangup);
        peer.await("closed");
        // A second close of A's client throws nothing, and its pc is closed.
        peer.client.close();
        assertTrue(peer.pc.closed);
        assertEquals(AVEngineKit.CallState.Connected, peer.session.state);

        // Ending the whole call closes C, sets Idle and clears the current session.
        peer.session.endCall(AVEngineKit.CallEndReason.Hangup);
        peer.await("closed");
        assertEquals(AVEngineKit.CallState.Idle, peer.session.state);
        assertNull(AVEngineKit.Instance().getCurrentSession());
    }

    @Test
    public void remoteDescriptionIsMunged() {
        Peer peer = new Peer("B");
        // The result puts payload 103 first on the audio line and 100 before 96 on the video line.
        // It appends "; maxaveragebitrate=24000" to the existing fmtp line of 111, which is 24 ×
        // 1000 under setStartBitrate's audio rule.
        peer.client.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, StubPeerConnection.MEDIA_SDP), true, true, 24);
        String sdp = peer.pc.getRemoteDescription().description;
        assertTrue(sdp, sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 103 111\r\n"));
        assertTrue(sdp, sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 100 96\r\n"));
        assertTrue(sdp, sdp.contains("a=fmtp:111 minptime=10;useinbandfec=1; maxaveragebitrate=24000\r\n"));
    }
}
