/*
 * Reply handler for the periodic keepalive. Success needs no action, while any failure ends the
 * call with a media error.
 */
package cn.wildfirechat.call;

import cn.wildfirechat.CallEndReason;
import cn.wildfirechat.engine.RequestCallback;

class KeepaliveCallback implements RequestCallback {
    final CallSessionImpl session;

    KeepaliveCallback(CallSessionImpl session) {
        this.session = session;
    }

    @Override
    public void onSuccess(String str) {

    }

    @Override
    public void onFailure(int errCode) {
        session.endWithReason(CallEndReason.kWFAVCallEndReasonMediaError);
    }
}
