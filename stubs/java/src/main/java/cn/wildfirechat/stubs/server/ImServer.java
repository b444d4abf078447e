// Stand-in for the IM server and the media server behind it, in process. Each user connects a
// client, a MessageSender, with a listener for what reaches that user: the messages sent to it,
// and the events of the media rooms it has joined, delivered in order on the server's own thread. Calls run in private, pin-protected rooms, one
// per call id, that the media-server requests of the call engine create, join, publish into and
// leave; every reply is the JSON that the engine reads.
package cn.wildfirechat.stubs.server;

import cn.wildfirechat.engine.MessageSender;
import cn.wildfirechat.engine.RequestCallback;
import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.MessagePayload;
import cn.wildfirechat.pojos.OutputMessageData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Clients, rooms keyed by call id, and sessions keyed by id all live in memory behind the server's
 * lock, and one counter numbers messages, sessions and handles alike. Media-server requests are
 * answered on the caller's thread before send returns, with no network between them. A session
 * comes into being with the first create_room or join_pub that lacks one, not through a request of
 * its own.
 */
public class ImServer {
    static final int ERROR_NOT_FOUND = 404;
    static final int ERROR_EXISTS = 409;
    static final int ERROR_UNAUTHORIZED = 433;
    static final int ERROR_NO_SESSION = 458;

    public interface Listener {
        void onMessage(OutputMessageData message);

        void onRoomEvent(String callId, long sessionId, JSONObject event);
    }

    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<Long, Member> sessions = new HashMap<>();
    private long lastId;
    private final ExecutorService delivery = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "im-server");
        thread.setDaemon(true);
        return thread;
    });

    public synchronized MessageSender connect(String userId, Listener listener) {
        Client client = new Client(userId, listener);
        clients.put(userId, client);
        return client;
    }

    private static class Room {
        final String pin;
        final List<Member> members = new ArrayList<>();

        Room(String pin) {
            this.pin = pin;
        }
    }

    /**
     * A user's session with the media server, and its handle in a room once it has joined.
     */
    private static class Member {
        final Client client;
        final long sessionId;
        final long handleId;
        JSONArray streams;

        Member(Client client, long sessionId, long handleId) {
            this.client = client;
            this.sessionId = sessionId;
            this.handleId = handleId;
        }

        JSONObject reply(Object data) {
            JSONObject reply = new JSONObject();
            reply.put("session_id", sessionId);
            reply.put("handle_id", handleId);
            reply.put("data", data);
            return reply;
        }
    }

    private class Client implements MessageSender {
        final String userId;
        final Listener listener;

        Client(String userId, Listener listener) {
            this.userId = userId;
            this.listener = listener;
        }

        /**
         * A one-to-one message goes to its target, which sees the sender as the conversation's
         * target; any other goes to every other connected user.
         */
        @Override
        public long send(Conversation conversation, MessagePayload payload) {
            synchronized (ImServer.this) {
                long messageId = ++lastId;
                for (Client client : clients.values()) {
                    // Only users connected at this moment receive the message; nothing is stored,
                    // so a user who connects later never sees it.
                    if (conversation.getType() == 0 ? client.userId.equals(conversation.getTarget()) : client != this) {
                        Conversation seen = new Conversation(conversation.getType(), conversation.getType() == 0 ? userId : conversation.getTarget());
                        OutputMessageData message = new OutputMessageData(userId, seen, payload, messageId);
                        delivery.execute(() -> client.listener.onMessage(message));
                    }
                }
                return messageId;
            }
        }

        /**
         * The userId, sessionUuid and retry arguments are ignored, because the caller is
         * identified by this client. The callback runs before send returns, while the server lock
         * is still held.
         */
        @Override
        public void send(String userId, String sessionUuid, String command, long sessionId, String callId, String content, boolean retry, RequestCallback callback) {
            synchronized (ImServer.this) {
                try {
                    JSONObject request = content == null ? new JSONObject() : (JSONObject) new JSONParser().parse(content);
                    Object reply = handle(this, command, sessionId, callId, request);
                    if (reply instanceof Integer) {
                        callback.onFailure((Integer) reply);
                    } else {
                        callback.onSuccess(((JSONObject) reply).toJSONString());
                    }
                } catch (ParseException e) {
                    callback.onFailure(400);
                }
            }
        }
    }

    private Member newMember(Client client) {
        Member member = new Member(client, ++lastId, ++lastId);
        sessions.put(member.sessionId, member);
        return member;
    }

    /**
     * Returns the reply to a media-server request, or the error code of a failed one.
     */
    private Object handle(Client client, String command, long sessionId, String callId, JSONObject request) {
        Room room = rooms.get(callId);
        Member member = sessions.get(sessionId);
        JSONObject data = new JSONObject();
        switch (command) {
            case "create_room":
                if (room != null) {
                    return ERROR_EXISTS;
                }
                rooms.put(callId, new Room((String) request.get("pin")));
                data.put("videoroom", "created");
                data.put("room", callId);
                return newMember(client).reply(data);
            case "join_pub":
                if (room == null) {
                    return ERROR_NOT_FOUND;
                }
                if (member == null) {
                    member = newMember(client);
                }
                if (!room.pin.equals(request.get("pin"))) {
                    data.put("videoroom", "event");
                    data.put("error_code", ERROR_UNAUTHORIZED);
                    data.put("error", "Unauthorized request (wrong pin)");
                    return member.reply(data);
                }
                JSONArray attendees = new JSONArray();
                JSONArray publishers = new JSONArray();
                for (Member other : room.members) {
                    attendees.add(user(other));
                    if (other.streams != null) {
                        publishers.add(publisher(other));
                    }
                }
                JSONObject joining = new JSONObject();
                joining.put("joining", user(member));
                broadcast(room, member, callId, joining);
                room.members.add(member);
                data.put("videoroom", "joined");
                data.put("attendees", attendees);
                data.put("publishers", publishers);
                return member.reply(data);
            case "message":
                if (room == null || member == null || !room.members.contains(member)) {
                    return ERROR_NOT_FOUND;
                }
                JSONObject jsep = (JSONObject) request.get("jsep");
                member.streams = new JSONArray();
                // The answer holds only the offer's m= lines, each marked recvonly, with no codec,
                // ICE or DTLS attributes.
                StringBuilder answer = new StringBuilder("v=0\r\no=- 2 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
                for (String line : ((String) jsep.get("sdp")).split("\r\n")) {
                    if (line.startsWith("m=")) {
                        JSONObject stream = new JSONObject();
                        stream.put("type", line.substring(2, line.indexOf(' ')));
                        stream.put("mid", String.valueOf(member.streams.size()));
                        member.streams.add(stream);
                        answer.append(line).append("\r\na=recvonly\r\n");
                    }
                }
                JSONArray published = new JSONArray();
                published.add(publisher(member));
                JSONObject event = new JSONObject();
                event.put("publishers", published);
                broadcast(room, member, callId, event);
                data.put("videoroom", "event");
                data.put("configured", "ok");
                JSONObject reply = member.reply(data);
                JSONObject answerJsep = new JSONObject();
                answerJsep.put("type", "answer");
                answerJsep.put("sdp", answer.toString());
                reply.put("jsep", answerJsep);
                return reply;
            // Candidates and keepalives are only acknowledged and nothing from them is stored. The
            // only check is that the session is known.
            case "trickle":
            case "keepalive":
                if (member == null) {
                    return ERROR_NO_SESSION;
                }
                data.put("janus", "ack");
                return data;
            case "leave":
                if (member != null) {
                    sessions.remove(sessionId);
                }
                if (room != null && room.members.remove(member)) {
                    JSONObject leaving = new JSONObject();
                    leaving.put("leaving", client.userId);
                    broadcast(room, null, callId, leaving);
                }
                if (room != null && Boolean.TRUE.equals(request.get("destroy"))) {
                    rooms.remove(callId);
                    broadcast(room, null, callId, null);
                }
                data.put("videoroom", "left");
                return data;
            default:
                return ERROR_NOT_FOUND;
        }
    }

    private static JSONObject user(Member member) {
        JSONObject user = new JSONObject();
        user.put("id", member.client.userId);
        return user;
    }

    private static JSONObject publisher(Member member) {
        JSONObject publisher = user(member);
        publisher.put("streams", member.streams);
        return publisher;
    }

    /**
     * Sends a room event to every member but one; a null event is the room's destruction.
     */
    private void broadcast(Room room, Member except, String callId, JSONObject event) {
        JSONObject data = event == null ? new JSONObject() : event;
        data.put("videoroom", event == null ? "destroyed" : "event");
        JSONObject message = new JSONObject();
        message.put("data", data);
        for (Member member : room.members) {
            if (member != except) {
                delivery.execute(() -> member.client.listener.onRoomEvent(callId, member.sessionId, message));
            }
        }
    }
}
