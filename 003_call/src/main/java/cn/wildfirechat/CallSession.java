package cn.wildfirechat;

import cn.wildfirechat.pojos.Conversation;

import dev.onvoid.webrtc.media.video.JavaVideoCapture;

import java.util.Collection;

/**
 * A call, outgoing or incoming, as its owner sees it.
 */
public interface CallSession {
    boolean isAdvanceEngine();

    boolean isAudioOnly();

    void setEventCallback(CallEventCallback eventCallback);

    /**
     * The device that captured audio is taken from; a new one takes effect at once.
     */
    void setAudioDevice(AudioDevice audioDevice);

    /**
     * The capture that a video call publishes, set before the call connects.
     */
    void setVideoCapture(JavaVideoCapture capture);

    String getCallId();

    /**
     * The other users in the call.
     */
    Collection<String> getParticipants();

    void answer(boolean audioOnly);

    void endCall();

    Conversation getConversation();
}
