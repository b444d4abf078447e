package cn.wildfirechat.call;

import cn.wildfirechat.CallSession;

/**
 * Told when a call ends, so that its owner can forget it.
 */
public interface CallLifecycleListener {
    void onCallEnded(CallSession session);
}
