package cn.wildfirechat;

import dev.onvoid.webrtc.RTCIceServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AVEngineKit {
    /**
     * The ICE servers that every new peer connection is configured with.
     */
    public static final List<RTCIceServer> iceServers = new CopyOnWriteArrayList<>();
}
