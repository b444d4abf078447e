// Stand-in for a native remote video track of the Android WebRTC engine: it keeps its enabled flag
// and its sinks without native code.
package cn.wildfirechat.stubs.webrtc;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public class StubVideoTrack extends VideoTrack {
    public final List<VideoSink> sinks = new ArrayList<>();
    private boolean enabled = true;

    public StubVideoTrack() {
        super(1L);
    }

    @Override
    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    @Override
    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
