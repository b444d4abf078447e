/*
 * Fires once, 5 seconds after the call enters Connecting. If the call is still Incoming, Outgoing
 * or Connecting, it ends with Timeout. If it is Connected with no remote participants, it ends
 * with a remote network error. Otherwise the timer is only stopped.
 */
package cn.wildfirechat.call;

import cn.wildfirechat.CallEndReason;
import cn.wildfirechat.CallState;

import java.util.TimerTask;

class ConnectingTimeoutTask extends TimerTask {

    final CallSessionImpl session;

    ConnectingTimeoutTask(CallSessionImpl session) {
        this.session = session;
    }

    @Override
    public void run() {
        // Checked on the timer thread so nothing is posted after release has shut the executor
        // down.
        if (session.state == CallState.kWFAVEngineStateIdle) {
            session.stopConnectingTimer();
            return;
        }
        session.executor.execute(() -> {
            if (session.state == CallState.kWFAVEngineStateIncomming || session.state == CallState.kWFAVEngineStateOutgoing || session.state == CallState.kWFAVEngineStateConnecting) {
                session.endWithReason(CallEndReason.kWFAVCallEndReasonTimeout);
            } else if (session.state == CallState.kWFAVEngineStateConnected) {
                if (session.participants.isEmpty()) {
                    session.endWithReason(CallEndReason.kWFAVCallEndReasonRemoteNetworkError);
                } else {
                    session.stopConnectingTimer();
                }
            } else {
                session.stopConnectingTimer();
            }
        });
    }
}
