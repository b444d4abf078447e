/*
 * Once a description is set as local, sends that same description to the server through sendOffer.
 * Failures are only logged. The session's own onSuccess uses it for descriptions it creates.
 */
package cn.wildfirechat.call;

import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

class SetLocalDescriptionObserver implements SetSessionDescriptionObserver {
    final CallSessionImpl session;
    final RTCSessionDescription description;

    SetLocalDescriptionObserver(CallSessionImpl session, RTCSessionDescription description) {
        this.session = session;
        this.description = description;
    }

    @Override
    public void onSuccess() {
        session.sendOffer(description);
    }

    @Override
    public void onFailure(String s) {
        CallSessionImpl.LOG.info("setLocalDescription error here {}", s);
    }
}
