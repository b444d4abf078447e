/*
 * Fires once, 60 seconds after the call becomes Incoming or Outgoing. If the call is still in one
 * of those states when the executor runs the task, it ends with Timeout. Any later state means it
 * was answered, and nothing happens.
 */
package cn.wildfirechat.call;

import cn.wildfirechat.CallEndReason;
import cn.wildfirechat.CallState;

import java.util.TimerTask;

class WaitingTimeoutTask extends TimerTask {

    final CallSessionImpl session;

    WaitingTimeoutTask(CallSessionImpl session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session.state == CallState.kWFAVEngineStateIdle) {
            return;
        }
        session.executor.execute(() -> {

            // Checked again because the state can change between the timer firing and this task
            // running.
            if (session.state == CallState.kWFAVEngineStateIncomming || session.state == CallState.kWFAVEngineStateOutgoing) {
                session.endWithReason(CallEndReason.kWFAVCallEndReasonTimeout);
            }
        });
    }
}
