/*
 * Receives the result of applying the server's answer in AnswerHandler. Success needs nothing
 * more, since ICE state changes then move the call on, and a failure is only logged.
 */
package cn.wildfirechat.call;

import dev.onvoid.webrtc.SetSessionDescriptionObserver;

class SetRemoteDescriptionObserver implements SetSessionDescriptionObserver {
    final AnswerHandler owner;

    SetRemoteDescriptionObserver(AnswerHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        // do nothing
    }

    @Override
    public void onFailure(String errorMessage) {
        CallSessionImpl.LOG.info("setRemoteDescription error here {}", errorMessage);
    }
}
