/*
 * Wraps a request callback so that its onSuccess and onFailure run on the session's single-thread
 * executor, not the messenger's thread. This keeps reply handling ordered with the rest of the
 * session's work. A null listener is allowed and the reply is then dropped, which is how trickle
 * requests are sent.
 */
package cn.wildfirechat.call;

import cn.wildfirechat.engine.RequestCallback;

class CallbackForwarder implements RequestCallback {
    final CallSessionImpl session;
    final RequestCallback listener;

    CallbackForwarder(CallSessionImpl session, RequestCallback listener) {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String str) {
        session.executor.execute(() -> {
            if (listener != null) {
                listener.onSuccess(str);
            }
        });
    }

    @Override
    public void onFailure(int errCode) {
        session.executor.execute(() -> {
            if (listener != null) {
                listener.onFailure(errCode);
            }
        });
    }
}
