/*
 * Round-trips each call message type through encode and decode and through a Parcel, and checks
 * that content, flags, duration, end reason, participants and binary survive. Decode is also fed
 * broken payloads built by payload. Those tests show decode keeps earlier values when a field is
 * missing or unparseable, resets some fields to defaults, and maps unknown end-reason ordinals to
 * UnKnown.
 */
package cn.wildfirechat.avenginekit.callmessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.avenginekit.AVEngineKit.CallEndReason;
import cn.wildfirechat.message.AddParticipantsMessageContent.ParticipantStatus;
import cn.wildfirechat.message.core.MessagePayload;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallMessagesTest {
    /**
     * The position is reset to 0 so reading starts where writing began. The class check proves a
     * subclass's CREATOR rebuilds the subclass, not its parent.
     */
    static <T extends Parcelable> T parcel(T content, Parcelable.Creator<? extends T> creator) {
        Parcel parcel = Parcel.obtain();
        content.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        assertSame(content.getClass(), copy.getClass());
        return copy;
    }

    /**
     * Builds a payload with content "room" and the given binary text and extra, keeping null as
     * null, so decode can be fed crafted or broken input.
     */
    static MessagePayload payload(String binary, String extra) {
        MessagePayload payload = new MessagePayload();
        payload.content = "room";
        payload.binaryContent = binary == null ? null : binary.getBytes();
        payload.extra = extra;
        return payload;
    }

    @Test
    public void answerCallCarriesEnabledAndDuration() {
        // Both classes encode enabled as binaryContent "1" and are decoded by a plain
        // AnswerCallContent. The duration, 42, is read from the extra's u field, as the error
        // paths show.
        for (AnswerCallContent sent : Arrays.asList(new AnswerCallContent("room", true, 42), new AnswerCallTransparentContent("room", true, 42))) {
            MessagePayload payload = sent.encode();
            assertEquals("1", new String(payload.binaryContent));
            AnswerCallContent received = new AnswerCallContent();
            received.decode(payload);
            assertEquals("room", received.getContent());
            assertTrue(received.getEnabled());
            assertEquals(42, received.getDuration());

            // The creator must match the runtime class, or the class check in parcel fails.
            AnswerCallContent copy = parcel(sent, sent instanceof AnswerCallTransparentContent ? AnswerCallTransparentContent.CREATOR : AnswerCallContent.CREATOR);
            assertEquals("room", copy.getContent());
            assertTrue(copy.getEnabled());
            assertEquals(42, copy.getDuration());
        }
    }

    @Test
    public void answerCallDecodeErrorPaths() {
        AnswerCallContent content = new AnswerCallContent("room", true, 42);
        // With no binaryContent, enabled becomes false; with no extra, the duration stays 42.
        content.decode(payload(null, null));
        assertFalse("no binaryContent reads as disabled", content.getEnabled());
        assertEquals("no extra keeps the duration", 42, content.getDuration());
        // Any binary other than "1" disables. A JSON extra without u sets the duration to 0.
        content.decode(payload("x", "{}"));
        assertFalse(content.getEnabled());
        assertEquals("extra without u reads as 0", 0, content.getDuration());
        content.decode(payload("1", "{\"u\":5}"));
        // u:5 first sets 5; an extra that is not JSON then leaves 5, while "0" still disables.
        content.decode(payload("0", "not json"));
        assertEquals("bad extra keeps the duration", 5, content.getDuration());
    }

    @Test
    public void byeCarriesReasonAndDuration() {
        CallByeContent sent = new CallByeContent("room", CallEndReason.RemoteHangup, 42);
        MessagePayload payload = sent.encode();
        // pushData carries the same text as binaryContent.
        assertEquals(new String(payload.binaryContent), payload.pushData);
        CallByeContent received = new CallByeContent();
        received.decode(payload);
        assertEquals("room", received.getContent());
        assertEquals(CallEndReason.RemoteHangup, received.getEndReason());
        assertEquals(42, received.getDuration());

        CallByeContent copy = parcel(sent, CallByeContent.CREATOR);
        assertEquals(CallEndReason.RemoteHangup, copy.getEndReason());
        assertEquals(42, copy.getDuration());
    }

    @Test
    public void byeDecodeErrorPaths() {
        CallByeContent content = new CallByeContent("room", CallEndReason.Timeout, 42);
        // Without binaryContent the reason and duration stay unchanged.
        content.decode(payload(null, null));
        assertEquals("no binaryContent keeps the reason", CallEndReason.Timeout, content.getEndReason());
        // Unparseable JSON also leaves the reason alone.
        content.decode(payload("{", null));
        assertEquals(CallEndReason.Timeout, content.getEndReason());
        // 99 is past the eight CallEndReason values, so reason() yields UnKnown, and the missing u
        // sets the duration to 0.
        content.decode(payload("{\"r\":99}", null));
        assertEquals("an unknown ordinal", CallEndReason.UnKnown, content.getEndReason());
        assertEquals(0, content.getDuration());
        // Ordinal 7 is RemoteNetworkError, the eighth and last value.
        content.decode(payload("{\"r\":7,\"u\":3}", null));
        assertEquals(CallEndReason.RemoteNetworkError, content.getEndReason());
    }

    @Test
    public void participantsCarryTheirStatus() {
        // The arguments are userId, acceptTime, joinTime and videoMuted, as the assertions read
        // them back.
        List<ParticipantStatus> list = Arrays.asList(new ParticipantStatus("a", 1, 2, true), new ParticipantStatus("b", 3, 4, false));
        CallParticipantsContent sent = new CallParticipantsContent("room", list, true);
        CallParticipantsContent received = new CallParticipantsContent();
        received.decode(sent.encode());
        // The same checks apply to the JSON round trip and to the parcel copy.
        for (CallParticipantsContent content : Arrays.asList(received, parcel(sent, CallParticipantsContent.CREATOR))) {
            assertEquals("room", content.getContent());
            assertTrue(content.isVideoMuted());
            assertEquals(2, content.getParticipants().size());
            ParticipantStatus a = content.getParticipants().get(0);
            assertEquals("a", a.userId);
            assertEquals(1, a.acceptTime);
            assertEquals(2, a.joinTime);
            assertTrue(a.videoMuted);
            assertEquals("b", content.getParticipants().get(1).userId);
        }
        // A null argument gives a null digest.
        assertNull(received.digest(null));
    }

    @Test
    public void participantsDecodeErrorPaths() {
        CallParticipantsContent content = new CallParticipantsContent();
        // The second entry has no userId, so reading stops there: "c" is dropped, and the missing
        // videoMuted reads as false.
        content.decode(payload("{\"existParticipants\":[{\"userId\":\"a\",\"acceptTime\":1,\"joinTime\":2},{\"acceptTime\":1,\"joinTime\":2},{\"userId\":\"c\",\"acceptTime\":1,\"joinTime\":2}]}", null));
        assertEquals("an entry without userId stops the list", 1, content.getParticipants().size());
        assertFalse(content.getParticipants().get(0).videoMuted);
        // JSON without existParticipants still sets videoMuted but keeps the earlier list.
        content.decode(payload("{\"videoMuted\":true}", null));
        assertTrue(content.isVideoMuted());
        assertEquals("no existParticipants keeps the list", 1, content.getParticipants().size());
    }

    @Test
    public void signalCarriesItsBinary() {
        CallSignalContent sent = new CallSignalContent("room");
        sent.setBinary(new byte[]{1, 2});
        CallSignalContent received = new CallSignalContent();
        received.decode(sent.encode());
        assertEquals("room", received.getContent());
        assertArrayEquals(new byte[]{1, 2}, received.getBinary());
        assertArrayEquals(new byte[]{1, 2}, parcel(sent, CallSignalContent.CREATOR).getBinary());
        // A null binary survives parceling as null.
        assertNull(parcel(new CallSignalContent("room"), CallSignalContent.CREATOR).getBinary());
    }

    @Test
    public void modifyCallCarriesEnabled() {
        ModifyCallContent received = new ModifyCallContent();
        received.decode(new ModifyCallContent("room", true).encode());
        assertEquals("room", received.getContent());
        assertTrue(received.getEnabled());
        assertTrue(parcel(new ModifyCallContent("room", true), ModifyCallContent.CREATOR).getEnabled());
        // "-1" is not "1", so enabled is false. A null binary then resets a true flag to false.
        received.decode(payload("-1", null));
        assertFalse(received.getEnabled());
        received.setEnabled(true);
        received.decode(payload(null, null));
        assertFalse(received.getEnabled());
    }
}
