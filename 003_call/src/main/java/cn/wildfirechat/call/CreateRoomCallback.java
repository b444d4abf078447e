/*
 * Completes room creation on the caller side. session_id and handle_id from the reply are stored
 * before sendInvite, so the invite and the later joinRoom use this room. A parse error or a failed
 * request ends the call with a media error.
 */
package cn.wildfirechat.call;

import cn.wildfirechat.CallEndReason;
import cn.wildfirechat.engine.RequestCallback;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class CreateRoomCallback implements RequestCallback {
    final CallSessionImpl session;

    CreateRoomCallback(CallSessionImpl session) {
        this.session = session;
    }

    @Override
    public void onSuccess(String str) {
        try {
            JSONObject createRoomRet = (JSONObject) new JSONParser().parse(str);
            session.sessionId = (long) createRoomRet.get("session_id");
            session.handleId = (long) createRoomRet.get("handle_id");
            session.sendInvite();
        } catch (ParseException e) {
            session.endWithReason(CallEndReason.kWFAVCallEndReasonMediaError);
        }
    }

    @Override
    public void onFailure(int errCode) {
        session.endWithReason(CallEndReason.kWFAVCallEndReasonMediaError);
    }
}
