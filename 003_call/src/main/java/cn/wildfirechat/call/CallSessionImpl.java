/*
 * Runs one call against a media room server reached through MessageSender. The caller creates a
 * room and invites its targets by chat message. Once the call is accepted, each side joins the
 * room as a publisher, builds a WebRTC peer connection and exchanges offer, answer and ICE
 * candidates through request signals. State goes from Incoming or Outgoing to Connecting, then
 * Connected, and finally Idle. setState starts and stops the waiting, connecting and keepalive
 * timers and triggers joinRoom. Chat signals, room events, timer expiry and request replies are
 * posted to one single-thread executor, so changes to state and participants happen in order.
 * endWithReason sends a bye message, leaves the room, notifies listeners and releases native
 * resources.
 */
package cn.wildfirechat.call;

import cn.wildfirechat.AVEngineKit;
import cn.wildfirechat.AudioDevice;
import cn.wildfirechat.CallEndReason;
import cn.wildfirechat.CallEventCallback;
import cn.wildfirechat.CallSession;
import cn.wildfirechat.CallState;
import cn.wildfirechat.engine.MessageSender;
import cn.wildfirechat.engine.RequestCallback;
import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.MessagePayload;
import cn.wildfirechat.pojos.OutputMessageData;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionIceErrorEvent;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.media.MediaStream;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.AudioTrackSource;
import dev.onvoid.webrtc.media.video.JavaVideoCapture;
import dev.onvoid.webrtc.media.video.VideoDeviceSource;
import dev.onvoid.webrtc.media.video.VideoTrack;

import io.netty.util.internal.ConcurrentSet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As the peer connection observer, only the ICE connection and ICE candidate callbacks do any
 * work.
 */
public class CallSessionImpl implements CallSession, CreateSessionDescriptionObserver, PeerConnectionObserver {
    /**
     * The observer classes in this package also log their failures here.
     */
    static final Logger LOG = LoggerFactory.getLogger(CallSessionImpl.class);
    MessageSender messenger;
    Conversation conversation;
    final String callId;
    final long inviteTime;
    /**
     * Source of captured audio through AudioDeviceAdapter. It may be null, and then recording
     * calls simply return 0.
     */
    AudioDevice audioDevice;
    /**
     * Sent with create_room, join_pub, configure and trickle requests and inside the invite, so
     * invitees can enter the same private room.
     */
    final String pin;
    final String selfId;
    /**
     * A random value per session instance, passed with every signal request.
     */
    final String sessionUuid;
    /**
     * Told in endWithReason that the call has ended.
     */
    final CallLifecycleListener lifecycleListener;
    private boolean audioOnly;
    RTCPeerConnection peerConnection;
    private PeerConnectionFactory peerConnectionFactory;
    private AudioDeviceModule audioDeviceModule;
    private VideoDeviceSource videoSource;
    private JavaVideoCapture videoCapture;
    CallEventCallback eventCallback;
    /**
     * Zero until a create_room reply (caller) or join_pub reply sets it together with handleId.
     * joinRoom leaves both out while they are zero.
     */
    long sessionId;
    long handleId;
    /**
     * Remote users only, since addAttendee and updatePublisher skip selfId. A concurrent set lets
     * setAudioDevice and getParticipants iterate from caller threads while the executor changes
     * it.
     */
    Set<Participant> participants = new ConcurrentSet<>();
    private Timer keepaliveTimer;
    private Timer waitingTimer;
    private Timer connectingTimer;
    /**
     * Read from timer, library and caller threads before they post work, so changes must be
     * visible across threads.
     */
    volatile CallState state;
    /**
     * The users named in the invite. For an incoming call this is the other invitees plus the
     * caller.
     */
    private final List<String> targets;
    /**
     * Runs session work one task at a time. release shuts it down after the state has become Idle,
     * which is why the posting sites check for Idle first.
     */
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Builds a session from a received invite. The content is the call id. The base64 data is the
     * JSON that sendInvite writes: 'a' for audio-only, 'p' for the pin and 'ts' for the invitees.
     * 'a' may be a boolean or a number, and any number above zero means audio-only, so {"a":0}
     * gives video. A missing or other-typed value keeps the default true. Returns null if the data
     * is not valid JSON.
     */
    public static CallSession parseIncoming(String selfId, OutputMessageData data, MessageSender messenger, CallEventCallback eventCallback, AudioDevice audioDevice, CallLifecycleListener lifecycleListener) {
        String callId = data.getPayload().getContent();

        boolean audioOnly = true;
        String pin = "";
        try {
            byte[] inviteData = Base64.getDecoder().decode(data.getPayload().getBase64edData());
            JSONObject obj = (JSONObject) new JSONParser().parse(new String(inviteData, StandardCharsets.UTF_8));
            if (obj.containsKey("a")) {
                if (obj.get("a") instanceof Boolean) {
                    audioOnly = (Boolean) obj.get("a");
                } else if (obj.get("a") instanceof Integer) {
                    audioOnly = (Integer) obj.get("a") > 0;
                } else if (obj.get("a") instanceof Long) {
                    audioOnly = (Long) obj.get("a") > 0;
                }
            }
            if (obj.containsKey("p")) {
                pin = (String) obj.get("p");
            }
            // The invitee list is reused as this side's targets, with selfId removed and the
            // caller added. If C invites [A, B] and B receives it, B's targets become [A, C].
            List<String> targets = (List<String>) obj.get("ts");
            targets.remove(selfId);
            targets.add(data.getSender());

            // one-to-one conversation: the caller is the target
            if (data.getConv().getType() == 0) {
                data.getConv().setTarget(data.getSender());
            }
            LOG.info("Receive call {}", callId);
            // Incoming is true, so the constructor enters Incoming and starts the 60 second
            // waiting timer. The message id is stored as inviteTime and sent back in the bye
            // message.
            return new CallSessionImpl(selfId, callId, data.getConv(), targets, data.getMessageId(), audioOnly, true, pin, messenger, eventCallback, audioDevice, lifecycleListener);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isAdvanceEngine() {
        return true;
    }

    @Override
    public boolean isAudioOnly() {
        return this.audioOnly;
    }

    @Override
    public void setEventCallback(CallEventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    @Override
    public void setAudioDevice(AudioDevice audioDevice) {
        // Also handed to each existing participant. AudioDeviceAdapter reads this field on every
        // callback, so capture switches to the new device at once.
        this.audioDevice = audioDevice;
        for (Participant participant : participants) {
            participant.setAudioDevice(audioDevice);
        }
    }

    @Override
    public void setVideoCapture(JavaVideoCapture capture) {
        this.videoCapture = capture;
    }

    @Override
    public String getCallId() {
        return this.callId;
    }

    @Override
    public Collection<String> getParticipants() {
        // A new set of uids, so callers never hold the live participant set.
        Set<String> ps = new HashSet<>();
        for (Participant p : participants) {
            ps.add(p.uid);
        }
        return ps;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    /**
     * Entry point for the caller. CreateRoomCallback stores the returned ids and then sends the
     * invite.
     */
    public void start() {
        createRoom();
    }

    private void createRoom() {
        JSONObject req = new JSONObject();
        // Requests a private room with publishers set to 10, guarded by the call's pin.
        req.put("publishers", 10);
        req.put("is_private", true);
        req.put("pin", pin);
        sendRequest("create_room", req.toJSONString(), new CreateRoomCallback(this));
    }

    final void sendInvite() {
        MessagePayload invitePayload = new MessagePayload();
        // The invite message is type 400 with the call id as content. parseIncoming reads back the
        // JSON data below.
        invitePayload.setType(400);
        invitePayload.setContent(callId);
        JSONObject obj = new JSONObject();
        obj.put("ts", targets);
        // Written as 1 or 0, which parseIncoming accepts through its number branches.
        obj.put("a", audioOnly ? 1 : 0);
        obj.put("ty", 2);
        obj.put("p", pin);

        invitePayload.setBase64edData(Base64.getEncoder().encodeToString(obj.toJSONString().getBytes(StandardCharsets.UTF_8)));

        // A send result of zero or below counts as failure and ends the call with a signal error.
        if (messenger.send(conversation, invitePayload) <= 0) {
            endWithReason(CallEndReason.kWFAVCallEndReasonSignalError);
        }
    }

    /**
     * Handles chat signals from other users. 401 is the accept message that answer builds, and it
     * moves this side to Connecting. 402 is the bye that endWithReason builds. It removes that
     * user and ends the call when nobody is left.
     */
    public void handleSignal(String fromUser, MessagePayload p) {
        if (state == CallState.kWFAVEngineStateIdle) {
            return;
        }
        executor.execute(() -> {
            if (p.getType() == 401) {
                onRemoteAccepted();
            } else if (p.getType() == 402) {
                removeParticipant(fromUser, CallEndReason.kWFAVCallEndReasonRemoteHangup);
            } else if (p.getType() == 403) {
                // do nothing
            } else if (p.getType() == 404) {
                // do nothing
            }
        });
    }

    /**
     * State is checked again inside the task, because the call may end between posting and
     * running.
     */
    public void handleVideoRoomEvent(long sessionId, JSONObject data) {
        if (state == CallState.kWFAVEngineStateIdle) {
            return;
        }
        executor.execute(() -> {
            if (state == CallState.kWFAVEngineStateIdle) {
                return;
            }
            JSONObject obj = (JSONObject) data.get("data");
            String videoRoom = (String) obj.get("videoroom");
            // One event can carry several keys at once, and each present key is handled in turn.
            if ("event".equals(videoRoom)) {
                if (obj.containsKey("publishers")) {// 有人发布了视频流
                    updatePublishers((JSONArray) obj.get("publishers"));
                }
                if (obj.containsKey("unpublished")) {//有人停止了视频流
                    onUnpublished((String) obj.get("unpublished"));
                }
                if (obj.containsKey("leaving")) {//有人离开房间
                    String leaving = (String) obj.get("leaving");
                    // A leaving value of ok with reason kicked means this user was removed, so it
                    // is mapped to selfId and onParticipantLeft ends the call. In every other case
                    // the value is used as the user id.
                    if ("ok".equals(leaving)) {
                        Object reason = obj.get("reason");
                        if ("kicked".equals(reason)) {
                            leaving = selfId;
                        }
                    }
                    onParticipantLeft(leaving);
                }
                if (obj.containsKey("kicked")) {
                    // Names the removed user; if that is selfId the call ends.
                    onParticipantLeft((String) obj.get("kicked"));
                }
                if (obj.containsKey("joining")) { // 有人加入房间
                    JSONObject p = (JSONObject) obj.get("joining");
                    JSONArray ps = new JSONArray();
                    // The single joining object is wrapped in an array so addAttendees can be
                    // reused.
                    ps.add(p);
                    addAttendees(ps);
                }
            } else if ("slow_link".equals(videoRoom)) {
                // ignored
            } else if ("destroyed".equals(videoRoom)) {
                // A destroyed room ends the call as a local hangup.
                endCall();
            } else if ("participants".equals(videoRoom)) {
                if (obj.containsKey("attendees")) {// 本次通话所有的参与者
                    JSONArray attendees = (JSONArray) obj.get("attendees");
                    JSONArray ps = new JSONArray();
                    for (Object p : attendees) {
                        // Attendees here are plain ids, so each is wrapped as an object with an id
                        // key, the shape addAttendee reads.
                        JSONObject o = new JSONObject();
                        o.put("id", p);
                        ps.add(o);
                    }
                    addAttendees(ps);
                }
                if (obj.containsKey("leavings")) {//已经离开的参与者
                    JSONArray attendees = (JSONArray) obj.get("leavings");
                    for (Object p : attendees) {
                        String leaving = (String) p;
                        onParticipantLeft(leaving);
                    }
                }
            } else if ("mute".equals(videoRoom)) {
                if (obj.containsKey("mute")) {
                    onMuteChanged((JSONObject) obj.get("mute"));
                }
            } else if ("slowlink".equals(videoRoom)) {
                onSlowLink(sessionId, (Long) data.get("handle_id"), obj);
            } else if ("hangup".equals(data.get("janus"))) {
            }
        });

    }


    public static CallSession create(String selfId, String callId, Conversation conversation, List<String> targets, long inviteTime, boolean audioOnly, boolean incoming, String pin, MessageSender messenger, CallEventCallback eventCallback, AudioDevice audioDevice, CallLifecycleListener lifecycleListener) {
        return new CallSessionImpl(selfId, callId, conversation, targets, inviteTime, audioOnly, incoming, pin, messenger, eventCallback, audioDevice, lifecycleListener);
    }

    public CallSessionImpl(String selfId, String callId, Conversation conversation, List<String> targets, long inviteTime, boolean audioOnly, boolean incoming, String pin, MessageSender sender, CallEventCallback eventCallback, AudioDevice audioDevice, CallLifecycleListener lifecycleListener) {
        this.selfId = selfId;
        this.conversation = conversation;
        this.callId = callId;
        this.targets = targets;
        this.inviteTime = inviteTime;
        this.audioOnly = audioOnly;
        // Runs before the remaining fields are set. It starts the waiting timer, but eventCallback
        // is still null here, so the initial state is not reported.
        setState(incoming ? CallState.kWFAVEngineStateIncomming : CallState.kWFAVEngineStateOutgoing);
        this.pin = pin;
        this.messenger = sender;
        this.eventCallback = eventCallback;
        this.audioDevice = audioDevice;
        sessionUuid = UUID.randomUUID().toString();
        // Each target gets a Participant up front while sessionId is still 0. So participants
        // starts non-empty, and removeParticipant ends the call only after every target has left.
        for (String target : targets) {
            Participant participant = new Participant(this, audioDevice, sessionId, target);
            participants.add(participant);
        }
        this.lifecycleListener = lifecycleListener;
    }

    /**
     * Callee side. The state check inside the task ignores a second answer, or an answer after the
     * call has moved on.
     */
    @Override
    public void answer(boolean audioOnly) {
        if (state == CallState.kWFAVEngineStateIdle) {
            return;
        }

        LOG.info("answer call {}", callId);
        this.executor.execute(() -> {
            if (state != CallState.kWFAVEngineStateIncomming) {
                return;
            }

            // send accept message
            MessagePayload acceptPayload = new MessagePayload();
            acceptPayload.setType(401);
            acceptPayload.setContent(callId);
            // Audio-only can only be switched on here. An audio-only invite stays audio-only even
            // if answered with video.
            this.audioOnly = this.audioOnly || audioOnly;
            // The accept data is the base64 of the text 1 or 0.
            acceptPayload.setBase64edData(Base64.getEncoder().encodeToString((isAudioOnly() ? "1" : "0").getBytes(StandardCharsets.UTF_8)));

            if (sendMessage(acceptPayload) <= 0) {
                endWithReason(CallEndReason.kWFAVCallEndReasonSignalError);
            } else {
                // Connecting makes setState stop the waiting timer, start the 5 second connecting
                // timer and join the room.
                setState(CallState.kWFAVEngineStateConnecting);
            }
        });
    }

    /**
     * Caller side counterpart of answer; it reaches joinRoom through setState.
     */
    public void onRemoteAccepted() {
        // 接受者发过来的的信令
        setState(CallState.kWFAVEngineStateConnecting);
    }

    /**
     * Ignores a repeated state and refuses a move from Connected to Incoming. It then adjusts the
     * timers, notifies eventCallback, joins the room on Connecting and stops keepalive on Idle.
     * The callback therefore sees Connecting before the join request goes out.
     */
    private void setState(CallState state) {
        if (this.state == state) {
            return;
        }
        if (this.state == CallState.kWFAVEngineStateConnected && state == CallState.kWFAVEngineStateIncomming) {
            return;
        }
        LOG.info("on call {} update state from {} to {}", callId, this.state, state);
        this.state = state;

        if (state == CallState.kWFAVEngineStateIncomming || state == CallState.kWFAVEngineStateOutgoing) {
            startWaitingTimer();
        }
        if (state == CallState.kWFAVEngineStateConnecting) {
            stopWaitingTimer();
            startConnectingTimer();
        }
        // The connecting timer is not stopped here. ConnectingTimeoutTask stops it when it finds
        // Idle, or Connected with participants.
        if (state == CallState.kWFAVEngineStateIdle || state == CallState.kWFAVEngineStateConnected) {
            stopWaitingTimer();
        }
        if (eventCallback != null) {
            eventCallback.onCallStateUpdated(this, state);
        }

        if (state == CallState.kWFAVEngineStateConnecting) {
            joinRoom();
        }
        if (state == CallState.kWFAVEngineStateIdle) {
            stopKeepalive();
        }
    }

    /**
     * A one-shot 60 second timer; the null check makes repeated starts harmless.
     * WaitingTimeoutTask ends the call only if it is still Incoming or Outgoing.
     */
    private void startWaitingTimer() {
        if (waitingTimer == null) {
            LOG.info("call {} start waiting timer", callId);
            waitingTimer = new Timer();
            waitingTimer.schedule(new WaitingTimeoutTask(this), 60 * 1000);
        }
    }

    private void stopWaitingTimer() {
        if (waitingTimer != null) {
            LOG.info("call {} stop waiting timer", callId);
            waitingTimer.cancel();
            waitingTimer = null;
        }
    }

    /**
     * A one-shot 5 second timer for the Connecting phase; ConnectingTimeoutTask decides the
     * outcome.
     */
    private void startConnectingTimer() {
        if (connectingTimer == null) {
            LOG.info("call {} start connecting timer", callId);
            connectingTimer = new Timer();
            connectingTimer.schedule(new ConnectingTimeoutTask(this), 5 * 1000);
        }
    }

    final void stopConnectingTimer() {
        if (connectingTimer != null) {
            LOG.info("call {} stop connecting timer", callId);
            connectingTimer.cancel();
            connectingTimer = null;
        }
    }

    /**
     * Sends join_pub. The caller already has the ids from create_room. The callee sends none and
     * gets them from the reply, which JoinRoomCallback passes to handleJoinResponse.
     */
    private void joinRoom() {
        JSONObject joinPubObj = new JSONObject();
        if (handleId > 0) {
            joinPubObj.put("handle_id", handleId);
        }
        if (sessionId > 0) {
            joinPubObj.put("session_id", sessionId);
        }
        joinPubObj.put("user_id", selfId);
        joinPubObj.put("pin", pin);

        String content = joinPubObj.toJSONString();
        sendSignal(selfId, sessionUuid, "join_pub", sessionId, callId, content, false, new JoinRoomCallback(this));
    }

    @Override
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Takes session_id and handle_id from the reply, replacing earlier values. If data.error_code
     * is absent or not above zero, it registers the current attendees and publishers, builds the
     * peer connection and starts keepalive. A positive error_code skips all of that.
     */
    void handleJoinResponse(String str) {
        try {
            JSONObject joinPubRet = (JSONObject) new JSONParser().parse(str);
            // json-simple parses integers as Long, so the unboxing casts match.
            sessionId = (long) joinPubRet.get("session_id");
            handleId = (long) joinPubRet.get("handle_id");

            JSONObject o = (JSONObject) joinPubRet.get("data");

            int errorCode = 0;
            if (o.containsKey("error_code")) {
                errorCode = ((Number) o.get("error_code")).intValue();
            }
            if (errorCode <= 0) {
                if (o.containsKey("attendees")) {
                    addAttendees((JSONArray) o.get("attendees"));
                }
                if (o.containsKey("publishers")) {
                    updatePublishers((JSONArray) o.get("publishers"));
                }
                initMedia();

                startKeepalive();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * A fixed-rate keepalive every 20 seconds, first run after 20 seconds. KeepaliveTask posts
     * keepalive to the executor.
     */
    private void startKeepalive() {
        if (keepaliveTimer == null) {
            keepaliveTimer = new Timer();
            keepaliveTimer.scheduleAtFixedRate(new KeepaliveTask(this), 20 * 1000, 20 * 1000);
        }
    }

    /**
     * A keepalive that fails ends the call through KeepaliveCallback. If the call is already Idle,
     * the timer is cancelled and nothing is sent.
     */
    final void keepalive() {
        if (state != CallState.kWFAVEngineStateIdle) {
            sendRequest("keepalive", null, new KeepaliveCallback(this));
        } else {
            stopKeepalive();
        }
    }

    final void stopKeepalive() {
        if (keepaliveTimer != null) {
            keepaliveTimer.cancel();
            keepaliveTimer = null;
        }
    }


    private void addAttendees(JSONArray attendees) {
        for (Object a : attendees) {
            JSONObject attendee = (JSONObject) a;
            addAttendee(attendee);
        }
    }

    /**
     * Known users are only marked present. New users are added and reported as joined, and selfId
     * is skipped.
     */
    private void addAttendee(JSONObject attendee) {
        String userId = (String) attendee.get("id");
        if (userId.equals(selfId)) {
            return;
        }
        boolean exist = false;
        for (Participant participant : participants) {
            if (participant.uid.equals(userId)) {
                exist = true;
                participant.setPresent(true);
                break;
            }
        }
        if (!exist) {
            Participant participant = new Participant(this, audioDevice, sessionId, userId);
            participants.add(participant);
            this.eventCallback.onParticipantJoined(this, userId);
        }
    }

    private void updatePublishers(JSONArray publishers) {
        for (Object p : publishers) {
            JSONObject publisher = (JSONObject) p;
            updatePublisher(publisher);
        }
    }

    /**
     * Passes the publisher's streams to the matching participant. An unseen user gets a new
     * Participant and is reported as connected, and selfId is skipped.
     */
    private void updatePublisher(JSONObject publisher) {
        String userId = (String) publisher.get("id");
        if (userId.equals(selfId)) {
            return;
        }
        JSONArray streams = (JSONArray) publisher.get("streams");
        boolean exist = false;
        for (Participant participant : participants) {
            if (participant.uid.equals(userId)) {
                exist = true;
                participant.updateStreams(streams);
                break;
            }
        }
        if (!exist) {
            Participant participant = new Participant(this, audioDevice, sessionId, userId);
            participants.add(participant);
            participant.updateStreams(streams);
            eventCallback.onParticipantConnected(this, userId);
        }
    }


    /**
     * Calls close on matching participants but leaves them in the set, unlike removeParticipant.
     */
    private void onUnpublished(String userId) {
        for (Participant participant : participants) {
            if (participant.uid.equals(userId)) {
                participant.close();
            }
        }
    }

    /**
     * If this user left or was kicked, the call ends. Anyone else goes through removeParticipant.
     */
    private void onParticipantLeft(String userId) {
        if (selfId.equals(userId)) {
            endCall();
        } else {
            removeParticipant(userId, CallEndReason.kWFAVCallEndReasonRemoteHangup);
        }
    }

    private void onMuteChanged(JSONObject mute) {
    }

    private void onSlowLink(long sessionId, long handleId, JSONObject msg) {
    }

    private void initMedia() {
        //构造AudioTrack和VideoTrack
        createPeerConnection();
    }

    /**
     * The factory is built on AudioDeviceAdapter, so outgoing audio comes from the session's
     * AudioDevice. An audio track is always added on stream WFA. A video track is added on WFV
     * only for a video call with a capture set through setVideoCapture before this point. The
     * offer then goes through CreateOfferObserver, SetLocalOfferObserver and sendOffer, and the
     * answer comes back to AnswerHandler.
     */
    private void createPeerConnection() {
        LOG.info("createPeerConnection");
        audioDeviceModule = new AudioDeviceModule(new AudioDeviceAdapter(this));
        peerConnectionFactory = new PeerConnectionFactory(audioDeviceModule);

        AudioOptions options = new AudioOptions();
        AudioTrackSource audioSource = peerConnectionFactory.createAudioSource(options);
        AudioTrack audioTrack = peerConnectionFactory.createAudioTrack("audio", audioSource);

        RTCConfiguration configuration = new RTCConfiguration();
        // The ICE servers are copied from the global AVEngineKit list at this moment.
        configuration.iceServers.addAll(AVEngineKit.iceServers);
        this.peerConnection = peerConnectionFactory.createPeerConnection(configuration, this);
        this.peerConnection.addTrack(audioTrack, Arrays.asList("WFA"));

        if (!audioOnly && videoCapture != null) {
            this.videoSource = new VideoDeviceSource();
            videoSource.setVideoCaptureCapability(videoCapture.getCapability());
            videoSource.start(videoCapture);
            VideoTrack videoTrack = peerConnectionFactory.createVideoTrack("videoTrack", videoSource);
            this.peerConnection.addTrack(videoTrack, Arrays.asList("WFV"));
        }

        RTCOfferOptions offerOptions = new RTCOfferOptions();
        offerOptions.receiveOnly = false;
        peerConnection.createOffer(offerOptions, new CreateOfferObserver(this));
    }

    /**
     * Local hangup. It runs on the executor, so it is ordered after events already queued.
     */
    @Override
    public void endCall() {
        if (state == CallState.kWFAVEngineStateIdle) {
            return;
        }

        executor.execute(() -> {
            endWithReason(CallEndReason.kWFAVCallEndReasonHangup);
        });
    }

    /**
     * Closes and drops the matching participant. If the set then becomes empty, the whole call
     * ends with AllLeft instead of reporting one departure. An unknown uid still triggers the
     * empty check.
     */
    private void removeParticipant(String uid, CallEndReason reason) {
        Participant target = null;
        for (Participant participant : participants) {
            if (participant.uid.equals(uid)) {
                target = participant;
                break;
            }
        }
        if (target != null) {
            target.close();
            participants.remove(target);
        }

        if (participants.isEmpty()) {
            endWithReason(CallEndReason.kWFAVCallEndReasonAllLeft);
        } else {
            eventCallback.onParticipantLeft(this, uid, reason);
        }
    }

    /**
     * The Idle check makes every call after the first do nothing. setState(Idle) comes first, so
     * checks on other threads see Idle while the rest runs. Then it sends a 402 bye, sends leave,
     * notifies listeners and releases resources.
     */
    void endWithReason(CallEndReason reason) {
        if (state == CallState.kWFAVEngineStateIdle) {
            return;
        }
        LOG.info("call {} end with reason {}", callId, reason);
        setState(CallState.kWFAVEngineStateIdle);
        MessagePayload bye = new MessagePayload();
        bye.setType(402);
        bye.setContent(callId);

        JSONObject obj = new JSONObject();
        // The reason travels as its enum ordinal, so reordering CallEndReason changes the value
        // sent.
        obj.put("r", reason.ordinal());
        obj.put("u", inviteTime);
        bye.setBase64edData(Base64.getEncoder().encodeToString(obj.toJSONString().getBytes(StandardCharsets.UTF_8)));

        sendMessage(bye);
        JSONObject req = null;
        // destroy the room when everyone left, in a one-to-one conversation, or on remote hangup
        if (reason == CallEndReason.kWFAVCallEndReasonAllLeft
                || conversation.getType() == 0
                || reason == CallEndReason.kWFAVCallEndReasonRemoteHangup) {
            req = new JSONObject();
            req.put("handle_id", handleId);
            req.put("destroy", true);
        }
        String content = null;
        if (req != null) {
            content = req.toJSONString();
        }
        // When no destroy case applies, leave is sent with null content.
        sendRequest("leave", content, new PrintCallback(this));

        // Listeners are notified before release, while messenger and conversation are still set.
        lifecycleListener.onCallEnded(this);
        if (eventCallback != null) {
            eventCallback.onCallEnd(this, reason);
        }
        release();
    }

    /**
     * Closes participants, then the native objects: senders are disposed before the connection
     * closes, then the factory and audio module go, then the video source. Clearing messenger and
     * conversation and shutting down the executor means no send or posted task may follow this.
     */
    private synchronized void release() {
        for (Participant p : participants) {
            p.close();
        }
        participants.clear();
        if (peerConnection != null) {
            RTCRtpSender[] senders = peerConnection.getSenders();
            for (RTCRtpSender sender : senders) {
                sender.dispose();
            }
            peerConnection.close();
            peerConnection = null;
        }
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
        if (audioDeviceModule != null) {
            audioDeviceModule.dispose();
        }
        if (videoSource != null) {
            videoSource.stop();
            videoSource.dispose();
            videoCapture = null;
        }
        messenger = null;
        conversation = null;
        executor.shutdown();
    }

    /**
     * Sends the local offer in a configure request with audio on and the pin, to the room handle.
     * The reply holding the answer goes to AnswerHandler.
     */
    void sendOffer(RTCSessionDescription sdp) {
        JSONObject o = new JSONObject();
        o.put("session_id", sessionId);
        o.put("handle_id", handleId);
        JSONObject body = new JSONObject();
        body.put("request", "configure");
        body.put("audio", true);
        body.put("pin", pin);
        o.put("body", body);

        JSONObject jsep = new JSONObject();
        jsep.put("sdp", sdp.sdp);
        jsep.put("type", "offer");

        o.put("jsep", jsep);

        sendRequest("message", o.toJSONString(), new AnswerHandler(this));
    }

    /**
     * Trickles one local ICE candidate to the handle with no reply handler. CallbackForwarder
     * accepts the null listener.
     */
    private void sendCandidate(RTCIceCandidate candidate) {
        JSONObject o = new JSONObject();
        o.put("session_id", sessionId);
        o.put("handle_id", handleId);
        JSONObject body = new JSONObject();
        body.put("candidate", candidate.sdp);
        body.put("sdpMid", candidate.sdpMid);
        body.put("sdpMLineIndex", candidate.sdpMLineIndex);
        body.put("pin", pin);
        o.put("candidate", body);

        sendRequest("trickle", o.toJSONString(), null);
    }

    private void sendRequest(String command, String content, RequestCallback listener) {
        sendSignal(selfId, sessionUuid, command, sessionId, callId, content, false, listener);
    }

    /**
     * Every request is wrapped in CallbackForwarder, so replies are handled on the session's
     * executor.
     */
    void sendSignal(String userId, String sessionUuid, String command, long sessionId, String callId, String content, boolean retry, RequestCallback listener) {
        messenger.send(userId, sessionUuid, command, sessionId, this.callId, content, false, new CallbackForwarder(this, listener));
    }

    /**
     * Returns the messenger's result; answer treats zero or less as failure.
     */
    private long sendMessage(MessagePayload payload) {
        return messenger.send(conversation, payload);
    }

    /**
     * Sets a created description as local, and SetLocalDescriptionObserver then sends it as the
     * offer.
     */
    @Override
    public void onSuccess(RTCSessionDescription rtcSessionDescription) {
        // set local description
        System.out.println("createSDP onSuccess");
        peerConnection.setLocalDescription(rtcSessionDescription, new SetLocalDescriptionObserver(this, rtcSessionDescription));
    }

    @Override
    public void onFailure(String s) {
        LOG.info("onFailure error here {}", s);
    }

    @Override
    public void onSignalingChange(RTCSignalingState rtcSignalingState) {
    }

    @Override
    public void onConnectionChange(RTCPeerConnectionState rtcPeerConnectionState) {
    }

    /**
     * This arrives on a library thread. CONNECTED moves the call to Connected, while FAILED or
     * DISCONNECTED ends it with a media error, both posted to the executor after the Idle check.
     */
    @Override
    public void onIceConnectionChange(RTCIceConnectionState rtcIceConnectionState) {
        if (rtcIceConnectionState == RTCIceConnectionState.CONNECTED) {
            if (state == CallState.kWFAVEngineStateIdle) {
                return;
            }
            executor.execute(() -> setState(CallState.kWFAVEngineStateConnected));
        } else if (rtcIceConnectionState == RTCIceConnectionState.FAILED || rtcIceConnectionState == RTCIceConnectionState.DISCONNECTED) {

            if (state == CallState.kWFAVEngineStateIdle) {
                return;
            }

            executor.execute(() -> endWithReason(CallEndReason.kWFAVCallEndReasonMediaError));
        }
    }


    @Override
    public void onStandardizedIceConnectionChange(RTCIceConnectionState rtcIceConnectionState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(RTCIceGatheringState rtcIceGatheringState) {
    }

    /**
     * Each gathered candidate is sent at once from the library's thread, not through the executor.
     */
    @Override
    public void onIceCandidate(RTCIceCandidate rtcIceCandidate) {
        sendCandidate(rtcIceCandidate);
    }

    @Override
    public void onIceCandidateError(RTCPeerConnectionIceErrorEvent rtcPeerConnectionIceErrorEvent) {
    }

    @Override
    public void onIceCandidatesRemoved(RTCIceCandidate[] rtcIceCandidates) {
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(RTCDataChannel rtcDataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RTCRtpReceiver rtcRtpReceiver, MediaStream[] mediaStreams) {
    }

    @Override
    public void onRemoveTrack(RTCRtpReceiver rtcRtpReceiver) {
    }

    @Override
    public void onTrack(RTCRtpTransceiver rtcRtpTransceiver) {

    }
}
