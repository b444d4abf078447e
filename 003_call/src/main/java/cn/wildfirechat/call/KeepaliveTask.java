/*
 * Runs every 20 seconds on the timer thread. Once the call is Idle it cancels its own timer,
 * otherwise it posts keepalive to the session executor.
 */
package cn.wildfirechat.call;

import cn.wildfirechat.CallState;

import java.util.TimerTask;

class KeepaliveTask extends TimerTask {
    final CallSessionImpl session;

    KeepaliveTask(CallSessionImpl session) {
        this.session = session;
    }
    
    @Override
    public void run() {
        if (session.state == CallState.kWFAVEngineStateIdle) {
            session.stopKeepalive();
            return;
        }

        session.executor.execute(session::keepalive);
    }
}
