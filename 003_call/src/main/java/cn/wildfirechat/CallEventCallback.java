/*
 * Receives a session's events: state changes, participants joining, connecting and leaving with a
 * reason, and the call's end.
 */
package cn.wildfirechat;

public interface CallEventCallback {
    void onCallStateUpdated(CallSession session, CallState state);

    void onParticipantJoined(CallSession session, String userId);

    void onParticipantConnected(CallSession session, String userId);

    void onParticipantLeft(CallSession session, String userId, CallEndReason reason);

    void onCallEnd(CallSession session, CallEndReason reason);
}
