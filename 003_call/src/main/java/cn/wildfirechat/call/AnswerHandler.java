/*
 * Handles the reply to the configure request that sendOffer sends. The reply is parsed as JSON,
 * and if it holds a jsep object, its sdp text becomes the peer connection's remote description.
 * Replies without jsep are ignored, parse errors are only printed, and onFailure does nothing.
 */
package cn.wildfirechat.call;

import cn.wildfirechat.engine.RequestCallback;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class AnswerHandler implements RequestCallback {
    final CallSessionImpl session;

    AnswerHandler(CallSessionImpl session) {
        this.session = session;
    }

    @Override
    public void onSuccess(String str) {
        try {
            JSONObject answer = (JSONObject) new JSONParser().parse(str);
            if (answer.containsKey("jsep")) {
                JSONObject jsep = (JSONObject) answer.get("jsep");
                // Only the sdp field of jsep is read, and the type is always ANSWER whatever jsep
                // itself says.
                RTCSessionDescription description = new RTCSessionDescription(RTCSdpType.ANSWER, (String) jsep.get("sdp"));
                session.peerConnection.setRemoteDescription(description, new SetRemoteDescriptionObserver(this));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int errCode) {
    }
}
