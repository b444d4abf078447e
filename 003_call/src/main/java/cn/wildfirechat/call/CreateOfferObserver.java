/*
 * Receives the offer made in createPeerConnection and sets it as the local description;
 * SetLocalOfferObserver then sends it. A failure to create it is only logged, and the call then
 * waits for the connecting timer to end it.
 */
package cn.wildfirechat.call;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.RTCSessionDescription;

class CreateOfferObserver implements CreateSessionDescriptionObserver {
    final CallSessionImpl session;

    CreateOfferObserver(CallSessionImpl session) {
        this.session = session;
    }

    @Override
    public void onSuccess(RTCSessionDescription rtcSessionDescription) {
        // set local description
        System.out.println("createOffer onSuccess");
        session.peerConnection.setLocalDescription(rtcSessionDescription, new SetLocalOfferObserver(this, rtcSessionDescription));
    }

    @Override
    public void onFailure(String s) {
        CallSessionImpl.LOG.info("createOffer error here {}", s);
    }
}
