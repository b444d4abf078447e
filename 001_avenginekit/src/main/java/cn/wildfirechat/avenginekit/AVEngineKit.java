package cn.wildfirechat.avenginekit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.MediaConstraints;

/**
 * The call engine: one per process, holding the call in progress and the SDP rules that every
 * peer connection applies.
 */
public class AVEngineKit {
    private static final AVEngineKit INSTANCE = new AVEngineKit();
    private CallSession currentSession;

    public static AVEngineKit Instance() {
        return INSTANCE;
    }

    /**
     * The call in progress, or null once it has ended.
     */
    public CallSession getCurrentSession() {
        return currentSession;
    }

    public enum CallState {
        Idle,
        Outgoing,
        Connecting,
        Connected
    }

    /**
     * The ordinal travels as "r" in the bye message, so the order is that of every other end.
     */
    public enum CallEndReason {
        UnKnown,
        SignalError,
        Hangup,
        MediaError,
        RemoteHangup,
        Timeout,
        AllLeft,
        RemoteNetworkError;

        public static CallEndReason reason(int value) {
            return value >= 0 && value < values().length ? values()[value] : UnKnown;
        }
    }

    public interface CallSessionCallback {
        void didReportAudioVolume(String userId, int volume);
    }

    /**
     * One call with a PeerConnectionClient per target. It becomes the current call when it is made.
     */
    public static class CallSession {
        public CallState state = CallState.Idle;
        public CallSessionCallback callback;
        public PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
        public MediaConstraints sdpMediaConstraints;
        final Map<String, PeerConnectionClient> clients = new ConcurrentHashMap<>();

        public CallSession(CallSessionCallback callback, PeerConnectionClient.PeerConnectionParameters peerConnectionParameters, MediaConstraints sdpMediaConstraints) {
            this.callback = callback;
            this.peerConnectionParameters = peerConnectionParameters;
            this.sdpMediaConstraints = sdpMediaConstraints;
            INSTANCE.currentSession = this;
        }

        /**
         * Closes the peer of this user, and ends the call when no peer is left.
         */
        public void endCall(String userId, CallEndReason reason) {
            PeerConnectionClient client = clients.remove(userId);
            if (client != null) {
                client.close();
            }
            if (clients.isEmpty()) {
                endCall(reason);
            }
        }

        public void endCall(CallEndReason reason) {
            for (PeerConnectionClient client : clients.values()) {
                client.close();
            }
            clients.clear();
            state = CallState.Idle;
            if (INSTANCE.currentSession == this) {
                INSTANCE.currentSession = null;
            }
        }
    }

    private static Pattern rtpmap(String codec) {
        return Pattern.compile("a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Moves the payload types of the codec to the front of the m=audio or m=video line. An SDP
     * without that line or codec comes back unchanged.
     */
    public static String preferCodec(String sdp, String codec, boolean isAudio) {
        List<String> lines = new ArrayList<>(Arrays.asList(sdp.split("\r\n")));
        Pattern pattern = rtpmap(codec);
        int mLine = -1;
        List<String> preferred = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("m=")) {
                if (mLine >= 0) {
                    break;
                }
                if (line.startsWith(isAudio ? "m=audio " : "m=video ")) {
                    mLine = i;
                }
            } else if (mLine >= 0) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    preferred.add(matcher.group(1));
                }
            }
        }
        if (preferred.isEmpty()) {
            return sdp;
        }
        String[] parts = lines.get(mLine).split(" ");
        List<String> mParts = new ArrayList<>(Arrays.asList(parts).subList(0, 3));
        mParts.addAll(preferred);
        for (int i = 3; i < parts.length; i++) {
            if (!preferred.contains(parts[i])) {
                mParts.add(parts[i]);
            }
        }
        lines.set(mLine, String.join(" ", mParts));
        return String.join("\r\n", lines) + "\r\n";
    }

    /**
     * Sets the start bitrate of the codec in its a=fmtp line, adding the line where the codec has
     * none: x-google-start-bitrate in kbps for video, maxaveragebitrate in bps for audio.
     */
    public static String setStartBitrate(String codec, boolean isVideoCodec, String sdp, int bitrateKbps) {
        List<String> lines = new ArrayList<>(Arrays.asList(sdp.split("\r\n")));
        Pattern pattern = rtpmap(codec);
        for (int i = 0; i < lines.size(); i++) {
            Matcher matcher = pattern.matcher(lines.get(i));
            if (!matcher.matches()) {
                continue;
            }
            String fmtp = "a=fmtp:" + matcher.group(1) + " ";
            String param = isVideoCodec ? "x-google-start-bitrate=" + bitrateKbps : "maxaveragebitrate=" + bitrateKbps * 1000;
            int fmtpLine = -1;
            for (int j = 0; j < lines.size(); j++) {
                if (lines.get(j).startsWith(fmtp)) {
                    fmtpLine = j;
                }
            }
            if (fmtpLine >= 0) {
                lines.set(fmtpLine, lines.get(fmtpLine) + "; " + param);
            } else {
                lines.add(i + 1, fmtp + param);
            }
            return String.join("\r\n", lines) + "\r\n";
        }
        return sdp;
    }
}
