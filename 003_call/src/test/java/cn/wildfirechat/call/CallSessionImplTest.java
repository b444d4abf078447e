/*
 * Tests CallSessionImpl end to end over an ImServer with users A and B, and C in some tests. Each
 * user is a User that serves as both the session's messenger and its callback. User sits in front
 * of the messenger the server gave its host: it records every message payload and media-server
 * command, can fail chosen ones, and logs each callback event as a short string that await polls
 * for. Tests run WaitingTimeoutTask, ConnectingTimeoutTask and KeepaliveTask directly instead of
 * waiting for timers, and inject room events and signals through handleVideoRoomEvent and
 * handleSignal.
 */
package cn.wildfirechat.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.wildfirechat.AudioDevice;
import cn.wildfirechat.CallEndReason;
import cn.wildfirechat.CallEventCallback;
import cn.wildfirechat.CallSession;
import cn.wildfirechat.CallState;
import cn.wildfirechat.call.example.CallExample.Host;
import cn.wildfirechat.engine.MessageSender;
import cn.wildfirechat.engine.RequestCallback;
import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.MessagePayload;
import cn.wildfirechat.pojos.OutputMessageData;
import cn.wildfirechat.stubs.server.ImServer;

import dev.onvoid.webrtc.media.video.VideoCaptureCapability;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.junit.Test;

public class CallSessionImplTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and its own
     * users A and B.
     */
    final ImServer server = new ImServer();
    final User a = new User("A");
    final User b = new User("B");

    /**
     * A user's host with a messenger that records what it sends and fails the commands or message
     * types it is told to, and a callback that logs every event.
     */
    class User implements MessageSender, CallEventCallback {
        /**
         * Events without their enum prefix, such as "Connecting", "joined D", "left B
         * RemoteHangup" or "end Hangup".
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Each command is added twice, once bare and once followed by its content, so tests can
         * match either "join_pub" or a "trickle {…}" line.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        final List<MessagePayload> messages = new CopyOnWriteArrayList<>();
        /**
         * Holds command names and message types as decimal strings, such as "keepalive" or "401".
         */
        final List<String> failing = new CopyOnWriteArrayList<>();
        final Host host;
        final MessageSender messenger;

        /**
         * The host connects to the server with its own messenger; replacing that messenger with
         * this User sends every session created afterwards through the recording and failing code
         * below.
         */
        User(String userId) {
            host = new Host(server, userId, this, null);
            messenger = host.messenger;
            host.messenger = this;
        }

        CallSessionImpl incoming() throws InterruptedException {
            CallSessionImpl session = host.incoming.poll(5, TimeUnit.SECONDS);
            assertNotNull(session);
            return session;
        }

        void await(String entry) throws InterruptedException {
            // Polls up to 500 times at 10 ms, about five seconds, and accepts a match in either
            // the event log or the requests.
            for (int i = 0; i < 500 && !log.contains(entry) && !requests.contains(entry); i++) {
                Thread.sleep(10);
            }
            assertTrue(entry + " not in " + log + requests, log.contains(entry) || requests.contains(entry));
        }

        @Override
        public long send(Conversation conversation, MessagePayload payload) {
            messages.add(payload);
            // A failing type returns 0 without sending, which MessageSender treats as a failure
            // because a successful id is above 0.
            return failing.contains(String.valueOf(payload.getType())) ? 0 : messenger.send(conversation, payload);
        }

        @Override
        public void send(String userId, String sessionUuid, String command, long sessionId, String callId, String content, boolean retry, RequestCallback callback) {
            requests.add(command);
            requests.add(command + " " + content);
            // A failing command gets onFailure(500) at once, on the calling thread, and never
            // reaches the server.
            if (failing.contains(command)) {
                callback.onFailure(500);
            } else {
                messenger.send(userId, sessionUuid, command, sessionId, callId, content, retry, callback);
            }
        }

        @Override
        public void onCallStateUpdated(CallSession session, CallState state) {
            log.add(state.name().substring("kWFAVEngineState".length()));
        }

        @Override
        public void onParticipantJoined(CallSession session, String userId) {
            log.add("joined " + userId);
        }

        @Override
        public void onParticipantConnected(CallSession session, String userId) {
            log.add("connected " + userId);
        }

        @Override
        public void onParticipantLeft(CallSession session, String userId, CallEndReason reason) {
            log.add("left " + userId + " " + reason.name().substring("kWFAVCallEndReason".length()));
        }

        @Override
        public void onCallEnd(CallSession session, CallEndReason reason) {
            log.add("end " + reason.name().substring("kWFAVCallEndReason".length()));
        }
    }

    static JSONObject data(MessagePayload payload) throws ParseException {
        return (JSONObject) new JSONParser().parse(new String(Base64.getDecoder().decode(payload.getBase64edData())));
    }

    /**
     * Wraps the given JSON under "data", the form that handleVideoRoomEvent takes.
     */
    static JSONObject event(String data) throws ParseException {
        return (JSONObject) new JSONParser().parse("{\"data\":" + data + "}");
    }

    /**
     * The call id goes in content because Host.onMessage routes non-invite messages by it.
     */
    static MessagePayload payload(int type, String callId, String data) {
        MessagePayload payload = new MessagePayload();
        payload.setType(type);
        payload.setContent(callId);
        payload.setBase64edData(Base64.getEncoder().encodeToString(data.getBytes()));
        return payload;
    }

    /**
     * Returns {caller, callee} once both sides have logged Connected.
     */
    CallSessionImpl[] connectedCall(boolean audioOnly) throws InterruptedException {
        CallSessionImpl caller = a.host.call(new Conversation(0, "B"), Arrays.asList("B"), audioOnly, "1234");
        CallSessionImpl callee = b.incoming();
        callee.answer(audioOnly);
        a.await("Connected");
        b.await("Connected");
        return new CallSessionImpl[]{caller, callee};
    }

    @Test
    public void outgoingCallCreatesTheRoomThenInvites() throws Exception {
        a.host.call(new Conversation(0, "B"), Arrays.asList("B"), true, "1234");
        b.incoming();
        // The room is created before the invite is sent. The invite carries the targets as "ts",
        // audio-only as 1 under "a", and the pin as "p".
        assertEquals("create_room", a.requests.get(0));
        MessagePayload invite = a.messages.get(0);
        assertEquals(400, invite.getType());
        JSONObject data = data(invite);
        assertEquals(Arrays.asList("B"), data.get("ts"));
        assertEquals(1L, data.get("a"));
        assertEquals(2L, data.get("ty"));
        assertEquals("1234", data.get("p"));
    }

    @Test
    public void incomingCallIsBuiltFromTheInvite() throws Exception {
        User c = new User("C");
        a.host.call(new Conversation(1, "group"), Arrays.asList("B", "C"), false, "1234");
        CallSessionImpl session = b.incoming();
        // For B, the participants are the caller plus the other targets, but never B itself.
        assertEquals(new HashSet<>(Arrays.asList("A", "C")), session.getParticipants());
        assertFalse(session.isAudioOnly());
        assertEquals("1234", session.pin);
        assertEquals("group", session.getConversation().getTarget());
        c.incoming();

        a.host.call(new Conversation(0, "B"), Arrays.asList("B"), true, "1234");
        session = b.incoming();
        assertEquals(Collections.singleton("A"), session.getParticipants());
        assertTrue(session.isAudioOnly());
        // In a one-to-one call, the callee's conversation targets the caller, "A", even though the
        // invite was sent to B.
        assertEquals("A", session.getConversation().getTarget());
    }

    @Test
    public void invitePayloadRules() {
        OutputMessageData bad = new OutputMessageData("A", new Conversation(0, "B"), payload(400, "call", "not json"), 1);
        // The messenger and the callback are User b directly. Data that is not JSON gives null.
        assertNull(CallSessionImpl.parseIncoming("B", bad, b, b, null, b.host));
        OutputMessageData flag = new OutputMessageData("A", new Conversation(0, "B"), payload(400, "call", "{\"ts\":[\"B\"],\"a\":true}"), 1);
        CallSession session = CallSessionImpl.parseIncoming("B", flag, b, b, null, b.host);
        // "a":true counts as audio-only just as 1 does, and a missing "p" leaves an empty pin.
        assertTrue(session.isAudioOnly());
        assertEquals("", ((CallSessionImpl) session).pin);
    }

    @Test
    public void answerConnectsBothSides() throws Exception {
        CallSessionImpl[] call = connectedCall(true);
        // The callee's first message is the type 401 accept, whose data is "1" in this audio-only
        // call.
        assertEquals(401, b.messages.get(0).getType());
        assertEquals("1", new String(Base64.getDecoder().decode(b.messages.get(0).getBase64edData())));
        for (User user : Arrays.asList(a, b)) {
            assertEquals(Arrays.asList("Connecting", "Connected"), user.log);
            assertTrue(user.requests.containsAll(Arrays.asList("join_pub", "message", "trickle")));
            assertTrue(user.requests.stream().anyMatch(r -> r.startsWith("trickle ") && r.contains("\"sdpMLineIndex\":0")));
        }
        assertTrue(call[0].participants.iterator().next().present);
    }

    @Test
    public void roomEventsReachTheCallback() throws Exception {
        CallSessionImpl session = a.host.call(new Conversation(1, "group"), Arrays.asList("B", "C"), true, "1234");
        // Trace: D joins; the attendee list adds only E because B is already known; F appears as
        // connected; F's unpublish produces no event; B leaving and C kicked both give
        // RemoteHangup; the final leavings report D and E but not F; with no one left, the state
        // goes to Idle and the call ends with AllLeft.
        session.handleVideoRoomEvent(1, event("{\"videoroom\":\"event\",\"joining\":{\"id\":\"D\"}}"));
        session.handleVideoRoomEvent(1, event("{\"videoroom\":\"participants\",\"attendees\":[\"B\",\"E\"]}"));
        session.handleVideoRoomEvent(1, event("{\"videoroom\":\"event\",\"publishers\":[{\"id\":\"F\",\"streams\":[]}]}"));
        session.handleVideoRoomEvent(1, event("{\"videoroom\":\"event\",\"unpublished\":\"F\"}"));
        session.handleVideoRoomEvent(1, event("{\"videoroom\":\"event\",\"leaving\":\"B\"}"));
        session.handleVideoRoomEvent(1, event("{\"videoroom\":\"event\",\"kicked\":\"C\"}"));
        session.handleVideoRoomEvent(1, event("{\"videoroom\":\"participants\",\"leavings\":[\"D\",\"E\",\"F\"]}"));
        a.await("end AllLeft");
        assertEquals(Arrays.asList("joined D", "joined E", "connected F", "left B RemoteHangup", "left C RemoteHangup", "left D RemoteHangup", "left E RemoteHangup", "Idle", "end AllLeft"), a.log);
    }

    @Test
    public void roomDestroyedOrSelfKickedEndsTheCall() throws Exception {
        CallSessionImpl session = a.host.call(new Conversation(1, "group"), Arrays.asList("B"), true, "1234");
        // A destroyed room, or a leaving event about this user itself with reason kicked, ends the
        // call with Hangup.
        session.handleVideoRoomEvent(1, event("{\"videoroom\":\"destroyed\"}"));
        a.await("end Hangup");
        session = a.host.call(new Conversation(1, "group"), Arrays.asList("B"), true, "1234");
        session.handleVideoRoomEvent(1, event("{\"videoroom\":\"event\",\"leaving\":\"ok\",\"reason\":\"kicked\"}"));
        // Loops while only one "end Hangup" is logged, for at most about five seconds.
        for (int i = 0; i < 500 && a.log.indexOf("end Hangup") == a.log.lastIndexOf("end Hangup"); i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("Idle", "end Hangup", "Idle", "end Hangup"), a.log);
    }

    @Test
    public void hangupEndsBothSides() throws Exception {
        CallSessionImpl[] call = connectedCall(true);
        call[0].endCall();
        a.await("end Hangup");
        b.await("end AllLeft");
        // The bye is the caller's second message, type 402, with the reason's ordinal under "r"
        // and the invite time under "u".
        JSONObject bye = data(a.messages.get(1));
        assertEquals(402, a.messages.get(1).getType());
        assertEquals("Hangup is reason 2 on the wire", 2L, bye.get("r"));
        assertEquals(call[0].inviteTime, bye.get("u"));
        // Leaving also destroys the room. The host forgets the call, the executor shuts down, the
        // peer connection is released, and the callee returns to Idle.
        assertTrue(a.requests.stream().anyMatch(r -> r.startsWith("leave {") && r.contains("\"destroy\":true")));
        assertTrue(a.host.calls.isEmpty());
        assertTrue("released", call[0].executor.awaitTermination(5, TimeUnit.SECONDS));
        assertNull(call[0].peerConnection);
        assertEquals(CallState.kWFAVEngineStateIdle, call[1].state);
    }

    @Test
    public void remoteByeInAGroupLeavesTheOthers() throws Exception {
        User c = new User("C");
        a.host.call(new Conversation(1, "group"), Arrays.asList("B", "C"), true, "1234");
        b.incoming().answer(true);
        c.incoming().answer(true);
        a.await("Connected");
        // B's hangup shows as a RemoteHangup leave to A and C, and A's call goes on without
        // reaching Idle.
        b.host.calls.values().iterator().next().endCall();
        a.await("left B RemoteHangup");
        c.await("left B RemoteHangup");
        assertFalse(a.log.contains("Idle"));
    }

    @Test
    public void unansweredCallTimesOut() throws Exception {
        CallSessionImpl session = a.host.call(new Conversation(0, "B"), Arrays.asList("B"), true, "1234");
        CallSessionImpl callee = b.incoming();
        // Running the timeout task directly on both the caller's and the callee's session ends
        // each call with Timeout.
        new WaitingTimeoutTask(session).run();
        new WaitingTimeoutTask(callee).run();
        a.await("end Timeout");
        b.await("end Timeout");
    }

    @Test
    public void wrongPinLeavesTheCallToTheConnectingTimer() throws Exception {
        CallSessionImpl caller = a.host.call(new Conversation(0, "B"), Arrays.asList("B"), true, "1234");
        b.incoming();
        // A second callee session for the same call id, with pin "0000" against the caller's
        // "1234", replaces the one B parsed from the invite.
        CallSessionImpl callee = (CallSessionImpl) CallSessionImpl.create("B", caller.callId, new Conversation(0, "A"), Arrays.asList("A"), 1, true, true, "0000", b, b, null, b.host);
        b.host.calls.put(caller.callId, callee);
        callee.answer(true);
        b.await("join_pub");
        Thread.sleep(200);
        // The join is sent, but 200 ms later the session is still Connecting; only the connecting
        // timeout ends it.
        assertEquals(CallState.kWFAVEngineStateConnecting, callee.state);
        new ConnectingTimeoutTask(callee).run();
        b.await("end Timeout");
    }

    @Test
    public void connectedAloneEndsAsRemoteNetworkError() throws Exception {
        // A group call with no targets; a fake 401 from B then moves A to Connected.
        CallSessionImpl session = a.host.call(new Conversation(1, "group"), Collections.emptyList(), true, "1234");
        a.await("create_room");
        session.handleSignal("B", payload(401, session.callId, "1"));
        a.await("Connected");
        // A connecting timeout while A is connected but alone ends the call as RemoteNetworkError.
        new ConnectingTimeoutTask(session).run();
        a.await("end RemoteNetworkError");
    }

    @Test
    public void keepaliveFailureEndsAsMediaError() throws Exception {
        CallSessionImpl session = connectedCall(true)[0];
        new KeepaliveTask(session).run();
        a.await("keepalive");
        // Gives a wrongly reported failure time to appear before the test checks that a successful
        // keepalive did not end the call.
        Thread.sleep(100);
        assertFalse(a.log.toString(), a.log.contains("end MediaError"));
        a.failing.add("keepalive");
        new KeepaliveTask(session).run();
        a.await("end MediaError");
    }

    @Test
    public void failedCreateRoomOrAcceptEndsTheCall() throws Exception {
        // A failed create_room ends the caller with MediaError. A 401 accept whose send returns 0
        // ends the callee with SignalError.
        a.failing.add("create_room");
        a.host.call(new Conversation(0, "B"), Arrays.asList("B"), true, "1234");
        a.await("end MediaError");
        a.failing.clear();
        b.failing.add("401");
        a.host.call(new Conversation(0, "B"), Arrays.asList("B"), true, "1234");
        b.incoming().answer(true);
        b.await("end SignalError");
    }

    static class Mic implements AudioDevice {
        final List<String> calls = new CopyOnWriteArrayList<>();
        final AtomicInteger frames = new AtomicInteger();

        @Override
        public int initRecording(CallSession session) {
            calls.add("init");
            return 0;
        }

        @Override
        public int startRecording(CallSession session) {
            calls.add("start");
            return 0;
        }

        @Override
        public int stopRecording(CallSession session) {
            calls.add("stop");
            return 0;
        }

        @Override
        public void fetchRecordData(CallSession session, byte[] audioData, int sizeInBytes, int sampleRate, int audioSource, int audioFormat, int channelConfig) {
            // Each fetch must ask for sampleRate / 100 * 2 bytes; at 48000 Hz, for example, that
            // is 960 bytes.
            assertEquals(sampleRate / 100 * 2, sizeInBytes);
            frames.incrementAndGet();
        }
    }

    @Test
    public void audioFlowsThroughTheDeviceAndVideoIsPublished() throws Exception {
        Mic first = new Mic();
        Mic second = new Mic();
        CallSessionImpl session = a.host.call(new Conversation(0, "B"), Arrays.asList("B"), false, "1234");
        session.setAudioDevice(first);
        // The lambda stands for the capture, reporting 640x480 at 30 frames per second.
        session.setVideoCapture(() -> new VideoCaptureCapability(640, 480, 30));
        b.incoming().answer(false);
        a.await("Connected");
        Thread.sleep(100);
        // The first device is initialised and then started, in that order.
        assertEquals(Arrays.asList("init", "start"), first.calls);
        assertTrue(first.frames.get() > 0);

        // After the swap, the first device may deliver at most one more frame while the second
        // receives frames. The video offer goes out in a "message" request containing m=video.
        session.setAudioDevice(second);
        int before = first.frames.get();
        Thread.sleep(100);
        assertTrue(first.frames.get() - before <= 1);
        assertTrue(second.frames.get() > 0);
        assertTrue(a.requests.stream().anyMatch(r -> r.startsWith("message ") && r.contains("m=video")));
        session.endCall();
        assertTrue(session.executor.awaitTermination(5, TimeUnit.SECONDS));
        // The second device never sees init or start; ending the call only stops it.
        assertEquals(Collections.singletonList("stop"), second.calls);
    }
}
