/*
 * Passes the join_pub reply to handleJoinResponse; a failed request ends the call with a media
 * error.
 */
package cn.wildfirechat.call;

import cn.wildfirechat.CallEndReason;
import cn.wildfirechat.engine.RequestCallback;

class JoinRoomCallback implements RequestCallback{
    final CallSessionImpl session;
    JoinRoomCallback(CallSessionImpl session){
        this.session = session;
    }

    @Override
    public void onSuccess(String str){
        session.handleJoinResponse(str);
    }

    @Override
    public void onFailure(int errCode){
        session.endWithReason(CallEndReason.kWFAVCallEndReasonMediaError);
    }
}
