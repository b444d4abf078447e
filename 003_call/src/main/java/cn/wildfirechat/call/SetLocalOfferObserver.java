/*
 * Step of the offer chain begun in createPeerConnection. Once the offer is set as local, it is
 * sent with sendOffer through the owning observer's session. Failures are only logged.
 */
package cn.wildfirechat.call;

import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

class SetLocalOfferObserver implements SetSessionDescriptionObserver {

    final RTCSessionDescription description;
    final CreateOfferObserver owner;

    SetLocalOfferObserver(CreateOfferObserver owner, RTCSessionDescription description) {
        this.owner = owner;
        this.description = description;
    }

    @Override
    public void onSuccess() {
        owner.session.sendOffer(description);
    }

    @Override
    public void onFailure(String s) {
        CallSessionImpl.LOG.info("error here {}", s);
    }
}
