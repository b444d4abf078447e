package cn.wildfirechat.call;

import cn.wildfirechat.AudioDevice;

import org.json.simple.JSONArray;

/**
 * One remote user of a session. This engine only publishes, so a participant subscribes to
 * nothing: it keeps what the room says of the user.
 */
public class Participant {
    final CallSessionImpl session;
    final long sessionId;
    final String uid;
    AudioDevice audioDevice;
    /**
     * Whether the room lists the user.
     */
    boolean present;
    /**
     * The streams the user publishes, or null when it publishes none.
     */
    JSONArray streams;

    Participant(CallSessionImpl session, AudioDevice audioDevice, long sessionId, String uid) {
        this.session = session;
        this.audioDevice = audioDevice;
        this.sessionId = sessionId;
        this.uid = uid;
    }

    void setPresent(boolean present) {
        this.present = present;
    }

    void updateStreams(JSONArray streams) {
        this.present = true;
        this.streams = streams;
    }

    void setAudioDevice(AudioDevice audioDevice) {
        this.audioDevice = audioDevice;
    }

    void close() {
        streams = null;
    }
}
