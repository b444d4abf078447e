/*
 * Drives one WebRTC peer connection to a single remote user inside a call session and reports its
 * progress through PeerConnectionEvents. Incoming signaling JSON goes through
 * handleSignalingMessage. It queues messages until the client is Connecting or Connected, and
 * after that turns them into remote SDP or ICE candidate calls. SdpObserverImpl rewrites and
 * applies local descriptions and drains the queue in step with negotiation. PeerConnectionObserver
 * forwards ICE, stream and connection changes, updating both this client's state and the shared
 * session state. Work is posted to the shared executor, and two Timers guard setup time and poll
 * audio stats once connected.
 */
package cn.wildfirechat.avenginekit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import cn.wildfirechat.remote.ChatManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class PeerConnectionClient {
    public static final String LOCAL_MEDIA_STREAM_ID = "ARDAMSv0";
    public static final String LOCAL_AUDIO_TRACK_ID = "ARDAMSa0";
    public static final String VIDEO_MEDIA_TYPE = "video";
    private static final String TAG = "PCRTCClient";
    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String VIDEO_CODEC_H264 = "H264";
    private static final String H264_BASELINE_PROFILE = "H264 Baseline";
    private static final String H264_HIGH_PROFILE = "H264 High";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    private static final String FLEXFEC_FIELD_TRIAL = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
    private static final String INTEL_VP8_FIELD_TRIAL = "WebRTC-IntelVP8/Enabled/";
    private static final String H264_HIGH_PROFILE_FIELD_TRIAL = "WebRTC-H264HighProfile/Enabled/";
    private static final String AUDIO_MINIMIZE_RESAMPLING_FIELD_TRIAL = "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
    private static final String VIDEO_FRAME_EMIT_FIELD_TRIAL = "VideoFrameEmit/Enabled/";
    private static final String MAX_AVERAGE_BITRATE_KEY = "maxaveragebitrate";
    private static final String GOOG_ECHO_CANCELLATION_KEY = "googEchoCancellation";
    private static final String GOOG_AUTO_GAIN_CONTROL_KEY = "googAutoGainControl";
    private static final String GOOG_HIGHPASS_FILTER_KEY = "googHighpassFilter";
    private static final String GOOG_NOISE_SUPPRESSION_KEY = "googNoiseSuppression";
    private static final String LEVEL_CONTROL_KEY = "levelControl";
    private static final String DTLS_SRTP_KEY_AGREEMENT_KEY = "DtlsSrtpKeyAgreement";
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;
    /**
     * Executor supplied with the session; WebRTC callbacks, timer ticks and several public calls
     * post their work to it rather than acting on the calling thread.
     */
    private ExecutorService executor;
    private final PeerConnectionObserver pcObserver = new PeerConnectionObserver();
    private final SdpObserverImpl sdpObserver = new SdpObserverImpl();
    /**
     * Handles getStats results only while the session is Connected and has a callback: it scans
     * the values of the last report in the array and passes each audioOutputLevel, parsed as an
     * int, to didReportAudioVolume for targetId. A null or empty array reports nothing.
     */
    final StatsObserver statsObserver = new StatsObserver() {
        public void onComplete(StatsReport[] reports) {
            if (callSession != null && callSession.state == AVEngineKit.CallState.Connected && callSession.callback != null) {
                if (reports != null && reports.length > 0) {
                    StatsReport.Value[] values = reports[reports.length - 1].values;
                    for (StatsReport.Value value : values) {
                        if ("audioOutputLevel".equals(value.name)) {
                            int level = Integer.parseInt(value.value);
                            callSession.callback.didReportAudioVolume(targetId, level);
                        }
                    }
                }
            }
        }
    };

    /**
     * Set from outside through setPeerConnection; most methods do nothing while it is null, and
     * closePeerConnection nulls it again.
     */
    private PeerConnection peerConnection;
    /**
     * Set only by reportError once an error has been delivered; after that SDP handling, candidate
     * changes and stats requests are skipped.
     */
    private boolean closed;
    /**
     * First local description produced; a second create success is reported as an error rather
     * than replacing it, and onSetSuccess sends this stored copy out.
     */
    private SessionDescription localSdp;
    /**
     * Signaling messages held until the client is Connecting or Connected; offers and answers go
     * to the front so a drain meets them first.
     */
    private List<JSONObject> queuedRemoteCandidates = new ArrayList<>();
    /**
     * Listener for this peer; closePeerConnection nulls it, which silences every later callback
     * that checks it.
     */
    private PeerConnectionEvents events;


    /**
     * True after createOffer, false after createAnswer; decides which incoming SDP type is
     * accepted and what onSetSuccess does next.
     */
    public boolean initiator;
    public AVEngineKit.CallSession callSession;
    /**
     * Remote track, container and scaling type are kept so the renderer can be built whichever of
     * the track and the container arrives first.
     */
    VideoTrack remoteVideoTrack;
    ViewGroup videoContainer;
    RendererCommon.ScalingType scalingType;
    SurfaceViewRenderer remoteRenderer;
    public String targetId;
    /**
     * This peer's own state, kept apart from callSession.state; it controls queueing and the
     * timeout checks, while ICE CONNECTED writes both.
     */
    public AVEngineKit.CallState state;
    public long callStartTime;
    public long lastSignalTime;
    public boolean videoMuted;
    public boolean audience;
    private Timer timeoutTimer;
    private Timer statsTimer;

    private class SdpObserverImpl implements SdpObserver {
        private SdpObserverImpl() {
        }

        /**
         * Rewrites the SDP to prefer H264, stores it, then applies it as the local description on
         * the executor; onSetSuccess later sends out the stored copy.
         */
        public void onCreateSuccess(final SessionDescription origSdp) {
            if (localSdp != null) {
                reportError("Multiple SDP create.");
            } else {
                String sdpDescription = origSdp.description;
                sdpDescription = AVEngineKit.preferCodec(sdpDescription, VIDEO_CODEC_H264, false);
                final SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);
                localSdp = sdp;
                executor.execute(new Runnable() {
                    public void run() {
                        // Skipped when the connection is closed or gone, so a late create result
                        // is not applied.
                        if (peerConnection != null && !closed) {
                            Log.d(TAG, "Set local SDP from " + sdp.type);
                            peerConnection.setLocalDescription(sdpObserver, sdp);
                        }

                    }
                });
            }
        }

        /**
         * Called after either description is applied. For the caller, no remote description yet
         * means its offer was applied, so it is sent out; once the remote answer is present the
         * remaining queue is drained. For the callee, a local description means its answer was
         * applied, so it is sent and the queue drained; otherwise only the remote offer was
         * applied and the answer is still pending.
         */
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                public void run() {
                    if (peerConnection != null && !closed) {
                        if (initiator) {
                            if (peerConnection.getRemoteDescription() == null) {
                                Log.d(TAG, "Local SDP set succesfully");
                                events.onLocalDescription(peerConnection, localSdp);
                            } else {
                                Log.d(TAG, "Remote SDP set succesfully");
                                drainQueuedCandidates();
                            }
                        } else if (peerConnection.getLocalDescription() != null) {
                            Log.d(TAG, "Local SDP set succesfully");
                            events.onLocalDescription(peerConnection, localSdp);
                            drainQueuedCandidates();
                        } else {
                            Log.d(TAG, "Remote SDP set succesfully");
                        }
                    }

                }
            });
        }

        public void onCreateFailure(final String error) {
            reportError("createSDP error: " + error);
        }

        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }

    class PeerConnectionObserver implements PeerConnection.Observer {
        private PeerConnectionObserver() {
        }

        /**
         * Locally gathered candidates go to the listener on the executor, tagged with this peer
         * connection.
         */
        public void onIceCandidate(final IceCandidate candidate) {
            executor.execute(() -> {
                if (events != null) {
                    events.onIceCandidate2(peerConnection, candidate);
                }

            });
        }

        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            executor.execute(() -> {
                if (events != null) {
                    events.onIceCandidatesRemoved2(peerConnection, candidates);
                }

            });
        }

        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG, "SignalingState: " + newState);
        }

        /**
         * CONNECTED marks both this client and the whole session Connected and starts the stats
         * timer before notifying; FAILED ends the call for this target with MediaError;
         * DISCONNECTED only logs.
         */
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(() -> {
                if (events != null) {
                    Log.d(TAG, "IceConnectionState: " + newState);
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        state = callSession.state = AVEngineKit.CallState.Connected;
                        startStats();
                        events.onConnected(peerConnection, targetId);
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        Log.e(TAG, "ICE connection disconnect.");
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        Log.e(TAG, "ICE connection failed.");
                        callSession.endCall(targetId, AVEngineKit.CallEndReason.MediaError);
                    }
                }

            });
        }

        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log.d(TAG, "IceGatheringState: " + newState);
        }

        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        /**
         * Accepts a stream with at most one audio and one video track and reports anything larger
         * as an error. With one video track it enables it, keeps it for rendering and notifies the
         * listener.
         */
        public void onAddStream(final MediaStream stream) {
            executor.execute(() -> {
                if (peerConnection != null && !closed) {
                    if (stream.audioTracks.size() <= 1 && stream.videoTracks.size() <= 1) {
                        if (stream.videoTracks.size() == 1) {
                            remoteVideoTrack = stream.videoTracks.get(0);
                            remoteVideoTrack.setEnabled(true);
                            if (videoContainer != null) {
                                // Views are made and added on the main thread.
                                new Handler(Looper.getMainLooper()).post(() -> setVideoView(videoContainer, scalingType));
                            }
                            events.onRemoteVideoTrackAdded(peerConnection, remoteVideoTrack);
                        }

                    } else {
                        reportError("Weird-looking stream: " + stream);
                    }
                }

            });
        }

        /**
         * Notifies with the track being dropped, then forgets it; the renderer is left as it is.
         */
        public void onRemoveStream(final MediaStream stream) {
            executor.execute(() -> {
                if (events != null) {
                    events.onRemoteVideoTrackRemoved(peerConnection, remoteVideoTrack);
                }
                remoteVideoTrack = null;
            });
        }

        public void onDataChannel(final DataChannel dc) {
            Log.d(TAG, "New Data channel " + dc.label());
        }

        public void onRenegotiationNeeded() {

        }

        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    /**
     * Of these callbacks, this class calls local description, gathered and removed candidates,
     * connected, remote track added and removed, closed and error.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(PeerConnection peerConnection, SessionDescription sdp);

        void onIceCandidate2(PeerConnection peerConnection, IceCandidate candidate);

        void onIceCandidatesRemoved2(PeerConnection peerConnection, IceCandidate[] candidates);

        void onConnected(PeerConnection peerConnection, String userId);

        void onPeerConnectionDisconnected(PeerConnection peerConnection);

        void onRemoteVideoTrackAdded(PeerConnection peerConnection, VideoTrack videoTrack);

        void onRemoteVideoTrackRemoved(PeerConnection peerConnection, VideoTrack videoTrack);

        void onLocalVideoTrackReady(VideoTrack videoTrack);

        void onChannelReady();

        void onPeerConnectionClosed(PeerConnection peerConnection);

        void onPeerConnectionStatsReady(PeerConnection peerConnection, StatsReport[] reports);

        void onError(String userId, String error);

        void onMuteStateChanged(boolean isMute);
    }

    public static class PeerConnectionParameters {
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean hwCodecAcceleration;
        public final boolean captureToTexture;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAec;
        public final boolean disableBuiltInAgc;
        public final boolean disableBuiltInNs;
        public final boolean disableWebRtcAgcAndHpf;
        public final boolean enableLevelControl;
        private final DataChannelParameters dataChannelParameters;

        /**
         * Same as the full constructor with no data channel parameters.
         */
        public PeerConnectionParameters(boolean loopback, boolean tracing, int videoWidth, int videoHeight, int videoFps, int videoStartBitrate, String videoCodec, boolean hwCodecAcceleration, boolean captureToTexture, int audioStartBitrate, String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES, boolean disableBuiltInAec, boolean disableBuiltInAgc, boolean disableBuiltInNs, boolean disableWebRtcAgcAndHpf, boolean enableLevelControl) {
            this(loopback, tracing, videoWidth, videoHeight, videoFps, videoStartBitrate, videoCodec, hwCodecAcceleration, captureToTexture, audioStartBitrate, audioCodec, noAudioProcessing, aecDump, useOpenSLES, disableBuiltInAec, disableBuiltInAgc, disableBuiltInNs, disableWebRtcAgcAndHpf, enableLevelControl, null);
        }

        public PeerConnectionParameters(boolean loopback, boolean tracing, int videoWidth, int videoHeight, int videoFps, int videoStartBitrate, String videoCodec, boolean hwCodecAcceleration, boolean captureToTexture, int audioStartBitrate, String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES, boolean disableBuiltInAec, boolean disableBuiltInAgc, boolean disableBuiltInNs, boolean disableWebRtcAgcAndHpf, boolean enableLevelControl, DataChannelParameters dataChannelParameters) {
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.hwCodecAcceleration = hwCodecAcceleration;
            this.captureToTexture = captureToTexture;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            // disableBuiltInAec, disableBuiltInAgc, disableBuiltInNs and enableLevelControl are
            // stored as true whatever is passed in; the other fields keep their arguments.
            this.disableBuiltInAec = true;
            this.disableBuiltInAgc = true;
            this.disableBuiltInNs = true;
            this.disableWebRtcAgcAndHpf = disableWebRtcAgcAndHpf;
            this.enableLevelControl = true;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /**
     * Data channel settings held by PeerConnectionParameters; null when the shorter constructor is
     * used.
     */
    static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits, String protocol, boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * Registers itself in the session's clients under targetId as soon as it is built, so the
     * session can reach it before any peer connection is set.
     */
    public PeerConnectionClient(String targetId, PeerConnectionEvents events, ExecutorService executor, AVEngineKit.CallSession callSession) {
        this.targetId = targetId;
        this.events = events;
        this.executor = executor;
        this.callSession = callSession;
        callSession.clients.put(targetId, this);
    }

    /**
     * Closes and drops the peer connection, swallowing any exception from close, tells the
     * listener, stops both timers, and clears the listener last so a second call does not notify
     * again.
     */
    private void closePeerConnection() {
        if (peerConnection != null) {
            try {
                peerConnection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            peerConnection = null;
        }
        Log.d(TAG, "Closing peer connection done.");
        // peerConnection is already null at this point whenever it was set. events is null after
        // an earlier close.
        if (events != null) {
            events.onPeerConnectionClosed(peerConnection);
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        events = null;
    }

    /**
     * Replays queued messages through handleSignalingMessage, which must see Connecting or
     * Connected to act rather than queue them again. Example: [answer, c1, c2] handles the answer,
     * removes it and keeps [c1, c2]; the caller's onSetSuccess then handles both candidates and
     * clears the list.
     */
    private void drainQueuedCandidates() {
        if (queuedRemoteCandidates != null) {
            Log.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (JSONObject json : queuedRemoteCandidates) {
                String type = json.optString("type");
                handleSignalingMessage(json);
                // an offer or answer is handled alone; the rest stays queued until the remote SDP is set
                if (type.equals("answer") || type.equals("offer")) {
                    queuedRemoteCandidates.remove(json);
                    return;
                }
            }
            // Reached only when no offer or answer was met, so every replayed message has been
            // handled.
            queuedRemoteCandidates.clear();
        }
    }

    /**
     * Logs at once but delivers on the executor, and only the first error reaches the listener:
     * closed becomes true after it, and nothing is sent once the listener is gone.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + targetId + " " + errorMessage);
        executor.execute(() -> {
            if (!closed && events != null) {
                events.onError(targetId, errorMessage);
                closed = true;
            }
        });
    }

    /**
     * Replaces any pending setup timer with one firing after delay ms; on firing it does nothing
     * in Idle, Connected or Connecting, and otherwise reports Timeout, which also marks the client
     * closed.
     */
    private void scheduleTimeout(long delay) {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            public void run() {
                executor.submit(() -> {
                    if (state == AVEngineKit.CallState.Idle) {
                        return;
                    }
                    if (state != AVEngineKit.CallState.Connected && state != AVEngineKit.CallState.Connecting) {
                        reportError("Timeout");
                    }
                });
            }
        }, delay);
    }

    /**
     * Asks for stats once a second while the session is Connected; statsObserver reports the volume.
     * Any earlier timer is replaced.
     */
    private void startStats() {
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        statsTimer = new Timer();
        statsTimer.schedule(new TimerTask() {
            public void run() {
                executor.execute(() -> {
                    if (peerConnection != null && !closed && callSession.state == AVEngineKit.CallState.Connected) {
                        peerConnection.getStats(statsObserver, null);
                    }
                });
            }
        }, 0, 1000);
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public PeerConnectionObserver getPcObserver() {
        return pcObserver;
    }

    public SdpObserverImpl getSdpObserver() {
        return sdpObserver;
    }

    /**
     * A second call finds the connection and listener already null, so only the timers are touched
     * again.
     */
    public void close() {
        closePeerConnection();
    }

    /**
     * Marks this side as initiator before asking WebRTC for an offer; the result arrives in
     * SdpObserverImpl.onCreateSuccess.
     */
    public void createOffer(MediaConstraints constraints) {
        if (peerConnection != null && !closed) {
            Log.d(TAG, "PC Create OFFER");
            initiator = true;
            peerConnection.createOffer(sdpObserver, constraints);
        }
    }

    /**
     * Marks this side as answerer; handleSignalingMessage calls this right after applying a remote
     * offer.
     */
    public void createAnswer(MediaConstraints constraints) {
        if (peerConnection != null && !closed) {
            Log.d(TAG, "PC create ANSWER");
            initiator = false;
            peerConnection.createAnswer(sdpObserver, constraints);
        }
    }

    /**
     * Runs on the executor and drops the candidate once closed or without a peer connection.
     */
    public void addRemoteIceCandidate(IceCandidate candidate) {
        executor.execute(() -> {
            if (peerConnection != null && !closed) {
                peerConnection.addIceCandidate(candidate);
            }

        });
    }

    /**
     * Replays queued messages first so any still-held candidates are added before the removal is
     * applied.
     */
    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        executor.execute(() -> {
            if (peerConnection != null && !closed) {
                drainQueuedCandidates();
                peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /**
     * Rewrites the remote SDP in order: iSAC preferred if asked, H264 preferred if asked, then an
     * Opus start bitrate when positive; zero or less leaves the bitrate alone. Completion arrives
     * in onSetSuccess.
     */
    public void setRemoteDescription(SessionDescription sdp, boolean useIsac, boolean useH264, int audioStartBitrate) {
        if (peerConnection != null && !closed) {
            String sdpDescription = sdp.description;
            if (useIsac) {
                sdpDescription = AVEngineKit.preferCodec(sdpDescription, AUDIO_CODEC_ISAC, true);
            }

            if (useH264) {
                sdpDescription = AVEngineKit.preferCodec(sdpDescription, VIDEO_CODEC_H264, false);
            }

            if (audioStartBitrate > 0) {
                sdpDescription = AVEngineKit.setStartBitrate(AUDIO_CODEC_OPUS, false, sdpDescription, audioStartBitrate);
            }

            Log.d(TAG, "Set remote SDP.");
            SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpDescription);
            peerConnection.setRemoteDescription(sdpObserver, sdpRemote);
        }
    }

    /**
     * Moves the remote renderer into containerViewGroup, first detaching it from any earlier
     * parent, since an Android view cannot have two parents. With a null container it is only
     * detached. Container and scaling type are stored either way, so onAddStream can attach the
     * view once the track arrives; must run on the main thread.
     */
    public void setVideoView(ViewGroup containerViewGroup, RendererCommon.ScalingType scalingType) {
        // The renderer is made once both the remote video track and a container are known.
        if (remoteRenderer == null && remoteVideoTrack != null && containerViewGroup != null) {
            remoteRenderer = new SurfaceViewRenderer(containerViewGroup.getContext());
            remoteRenderer.init(EglBase.create().getEglBaseContext(), null);
            remoteRenderer.setScalingType(scalingType);
            remoteVideoTrack.addSink(remoteRenderer);
        }
        if (remoteRenderer != null) {
            ViewGroup parent = (ViewGroup) remoteRenderer.getParent();
            if (parent != null) {
                parent.removeView(remoteRenderer);
            }
        }

        if (containerViewGroup != null && remoteRenderer != null) {
            remoteRenderer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            containerViewGroup.addView(remoteRenderer);
        }

        this.videoContainer = containerViewGroup;
        this.scalingType = scalingType;
    }

    /**
     * Maps the JSON keys id, label and candidate to the sdpMid, m-line index and candidate line;
     * any missing key throws JSONException.
     */
    IceCandidate parseIceCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    /**
     * Before the client is Connecting or Connected every message is queued, with offers and
     * answers put first. After that, candidates are added, removal lists are parsed and removed,
     * an answer is applied only by the initiator and an offer only by the callee, who answers at
     * once. Other types are ignored; a JSON error prints and drops the message, so one bad entry
     * drops a whole removal list.
     */
    public void handleSignalingMessage(JSONObject json) {
        String type = json.optString("type");
        if (state != AVEngineKit.CallState.Connected && state != AVEngineKit.CallState.Connecting) {
            if (!type.equals("answer") && !type.equals("offer")) {
                queuedRemoteCandidates.add(json);
            } else {
                queuedRemoteCandidates.add(0, json);
            }

        } else {
            try {
                IceCandidate candidate;
                if (type.equals("candidate")) {
                    candidate = parseIceCandidate(json);
                    addRemoteIceCandidate(candidate);
                } else if (type.equals("remove-candidates")) {
                    JSONArray candidateArray = json.getJSONArray("candidates");
                    IceCandidate[] candidates = new IceCandidate[candidateArray.length()];

                    for (int i = 0; i < candidateArray.length(); i++) {
                        candidates[i] = parseIceCandidate(candidateArray.getJSONObject(i));
                    }

                    removeRemoteIceCandidates(candidates);
                } else if (type.equals("answer")) {
                    if (initiator) {
                        // Remote SDP here always prefers H264, never iSAC, and uses the session's
                        // Opus start bitrate.
                        SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
                        setRemoteDescription(sdp, false, true, callSession.peerConnectionParameters.audioStartBitrate);
                    }
                } else if (type.equals("offer")) {
                    if (!initiator) {
                        SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
                        setRemoteDescription(sdp, false, true, callSession.peerConnectionParameters.audioStartBitrate);
                        createAnswer(callSession.sdpMediaConstraints);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Entering Outgoing arms the setup timeout for what is left of the 60 s window. Example: a
     * call started 15 s ago with zero server delta gives 60000 − 15000 = 45000 ms; once the window
     * is used up, a full 60000 ms is used instead.
     */
    public void setCallState(AVEngineKit.CallState callState) {
        this.state = callState;
        if (callState == AVEngineKit.CallState.Outgoing) {
            long duration = 60000L - (System.currentTimeMillis() - callStartTime + ChatManager.Instance().getServerDeltaTime());
            if (duration <= 0) {
                duration = 60 * 1000L;
            }
            scheduleTimeout(duration);
        }
    }

    /**
     * Stores the start time and, unless it is 0, arms the same 60 s timeout as setCallState,
     * whatever the current state.
     */
    public void setCallStartTime(long callStartTime) {
        this.callStartTime = callStartTime;

        if (callStartTime == 0) {
            return;
        }

        long duration = 60000L - (System.currentTimeMillis() - callStartTime + ChatManager.Instance().getServerDeltaTime());
        if (duration <= 0) {
            duration = 60 * 1000L;
        }
        scheduleTimeout(duration);
    }

    /**
     * State is set to Connecting before draining so queued messages are acted on instead of queued
     * again; any pending setup timer is then replaced by a 10 s connecting check.
     */
    public void startConnecting() {
        state = AVEngineKit.CallState.Connecting;
        drainQueuedCandidates();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        timeoutTimer = new Timer();
        // After 10 s, the check acts if state has not reached Connected or Idle. The caller ends
        // the whole session, and the callee reports an error for this peer only.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                executor.submit(() -> {
                    // Nothing happens once the peer connection is gone, as after close.
                    if (peerConnection == null) {
                        return;
                    }
                    if (state == AVEngineKit.CallState.Idle) {
                        return;
                    }
                    if (state != AVEngineKit.CallState.Connected) {
                        if (initiator) {
                            AVEngineKit.Instance().getCurrentSession().endCall(AVEngineKit.CallEndReason.MediaError);
                        } else {
                            reportError("ConnectingTimeout");
                        }
                    }
                });
            }
        }, 10 * 1000);
    }
}
