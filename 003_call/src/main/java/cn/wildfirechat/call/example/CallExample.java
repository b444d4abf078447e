/*
 * Runs a one-to-one audio call between users A and B on an in-process ImServer. Host connects one
 * user to the server and routes each incoming message and room event to the CallSessionImpl stored
 * under its call id. PrintCallback prints every event and counts down latches that main shares
 * between both users. main has A call B, makes B answer the first invite it receives, waits until
 * both sides reach Connected, then has A end the call and waits until both report the end before
 * exiting.
 */
package cn.wildfirechat.call.example;

import cn.wildfirechat.AudioDevice;
import cn.wildfirechat.CallEndReason;
import cn.wildfirechat.CallEventCallback;
import cn.wildfirechat.CallSession;
import cn.wildfirechat.CallState;
import cn.wildfirechat.call.CallLifecycleListener;
import cn.wildfirechat.call.CallSessionImpl;
import cn.wildfirechat.engine.MessageSender;
import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.MessagePayload;
import cn.wildfirechat.pojos.OutputMessageData;
import cn.wildfirechat.stubs.server.ImServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.simple.JSONObject;

/**
 * Two users on the stand-in IM server: A calls B, B answers, both connect, and A hangs up.
 */
public class CallExample {
    /**
     * The host's part for one user: it hands each message and room event that reaches the user to
     * the right call, and forgets a call once it ends.
     */
    public static class Host implements ImServer.Listener, CallLifecycleListener {
        public final String userId;
        /**
         * Not final, so it can be replaced after connecting; each session keeps the messenger that
         * was current when the session was created.
         */
        public MessageSender messenger;
        public final CallEventCallback callback;
        public final AudioDevice audioDevice;
        /**
         * Keyed by call id, filled by call and by parsed invites, emptied by onCallEnded; signals
         * for ids missing here are dropped.
         */
        public final Map<String, CallSessionImpl> calls = new ConcurrentHashMap<>();
        /**
         * Invites parsed by onMessage wait here until someone takes one to answer; nothing else
         * removes them.
         */
        public final BlockingQueue<CallSessionImpl> incoming = new LinkedBlockingQueue<>();

        public Host(ImServer server, String userId, CallEventCallback callback, AudioDevice audioDevice) {
            this.userId = userId;
            this.callback = callback;
            this.audioDevice = audioDevice;
            this.messenger = server.connect(userId, this);
        }

        public CallSessionImpl call(Conversation conversation, List<String> targets, boolean audioOnly, String pin) {
            CallSessionImpl session = (CallSessionImpl) CallSessionImpl.create(userId, UUID.randomUUID().toString(), conversation, targets, System.currentTimeMillis(), audioOnly, false, pin, messenger, callback, audioDevice, this);
            // Registered before start() so that signals or room events arriving while the call
            // starts already find the session.
            calls.put(session.getCallId(), session);
            session.start();
            return session;
        }

        @Override
        public void onMessage(OutputMessageData message) {
            MessagePayload payload = message.getPayload();
            // Type 400 is the invite that opens a call; every other type is a signal whose content
            // holds the call id it belongs to.
            if (payload.getType() == 400) {
                CallSessionImpl session = (CallSessionImpl) CallSessionImpl.parseIncoming(userId, message, messenger, callback, audioDevice, this);
                // parseIncoming gives null for an invite it cannot read, such as one whose data is
                // not JSON, and such an invite is dropped.
                if (session != null) {
                    calls.put(session.getCallId(), session);
                    incoming.add(session);
                }
            } else {
                CallSessionImpl session = calls.get(payload.getContent());
                if (session != null) {
                    session.handleSignal(message.getSender(), payload);
                }
            }
        }

        @Override
        public void onRoomEvent(String callId, long sessionId, JSONObject event) {
            CallSessionImpl session = calls.get(callId);
            if (session != null) {
                session.handleVideoRoomEvent(sessionId, event);
            }
        }

        @Override
        public void onCallEnded(CallSession session) {
            // Once removed, later signals and room events for this call id are ignored.
            calls.remove(session.getCallId());
        }
    }

    /**
     * Both users share the same two latches, each set to 2 in main, so each latch opens only after
     * A and B have each counted once.
     */
    static class PrintCallback implements CallEventCallback {
        final String userId;
        final CountDownLatch connected;
        final CountDownLatch ended;

        PrintCallback(String userId, CountDownLatch connected, CountDownLatch ended) {
            this.userId = userId;
            this.connected = connected;
            this.ended = ended;
        }

        @Override
        public void onCallStateUpdated(CallSession session, CallState state) {
            System.out.println(userId + ": state " + state);
            if (state == CallState.kWFAVEngineStateConnected) {
                connected.countDown();
            }
        }

        @Override
        public void onParticipantJoined(CallSession session, String user) {
            System.out.println(userId + ": " + user + " joined");
        }

        @Override
        public void onParticipantConnected(CallSession session, String user) {
            System.out.println(userId + ": " + user + " connected");
        }

        @Override
        public void onParticipantLeft(CallSession session, String user, CallEndReason reason) {
            System.out.println(userId + ": " + user + " left, " + reason);
        }

        @Override
        public void onCallEnd(CallSession session, CallEndReason reason) {
            System.out.println(userId + ": call ended, " + reason);
            ended.countDown();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        CountDownLatch connected = new CountDownLatch(2);
        CountDownLatch ended = new CountDownLatch(2);
        ImServer server = new ImServer();
        // A null audio device is passed to every session of either host.
        Host a = new Host(server, "A", new PrintCallback("A", connected, ended), null);
        Host b = new Host(server, "B", new PrintCallback("B", connected, ended), null);

        // Conversation type 0 is one-to-one with B as the target; the pin "1234" travels in the
        // invite.
        CallSessionImpl call = a.call(new Conversation(0, "B"), Arrays.asList("B"), true, "1234");
        // take() blocks until B's host has parsed A's invite.
        b.incoming.take().answer(true);
        connected.await();
        call.endCall();
        ended.await();
        System.exit(0);
    }
}
