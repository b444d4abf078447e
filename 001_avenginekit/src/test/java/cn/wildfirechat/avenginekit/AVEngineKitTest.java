/*
 * Checks that the SDP helpers in AVEngineKit hand back the very same string when the codec is
 * missing from the section they edit. It also checks that a video start bitrate adds an a=fmtp
 * line right after the codec's rtpmap line.
 */
package cn.wildfirechat.avenginekit;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.wildfirechat.stubs.webrtc.StubPeerConnection;

import org.junit.Test;

public class AVEngineKitTest {
    static final String SDP = StubPeerConnection.MEDIA_SDP;

    @Test
    public void preferCodecLeavesAnSdpWithoutTheCodecInThatSection() {
        // assertSame rather than assertEquals: the unchanged path must return the input object
        // itself, not a rebuilt copy.
        assertSame(SDP, AVEngineKit.preferCodec(SDP, "VP9", false));
        assertSame("opus is no video codec", SDP, AVEngineKit.preferCodec(SDP, "opus", false));
        String audioOnly = "v=0\r\nm=audio 9 RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n";
        assertSame(audioOnly, AVEngineKit.preferCodec(audioOnly, "H264", false));
    }

    @Test
    public void videoStartBitrateAddsAnFmtpLine() {
        String sdp = AVEngineKit.setStartBitrate("VP8", true, SDP, 300);
        assertTrue(sdp, sdp.contains("a=rtpmap:96 VP8/90000\r\na=fmtp:96 x-google-start-bitrate=300\r\na=rtpmap:100"));
        assertSame(SDP, AVEngineKit.setStartBitrate("VP9", true, SDP, 300));
    }
}
