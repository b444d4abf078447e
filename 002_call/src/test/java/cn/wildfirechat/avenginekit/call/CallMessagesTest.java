/*
 * Round-trips AnswerCallContent, ModifyCallContent and SignalContent through encode and decode and
 * through a Parcel, checking that the text, the answered flag and the data bytes survive. Answered
 * is written as binaryContent "1". Any other binary, or none, decodes to false even when the
 * object held true.
 */
package cn.wildfirechat.avenginekit.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.core.MessagePayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallMessagesTest {
    /**
     * The position is rewound to 0 before reading. The class check proves the creator rebuilds the
     * same type.
     */
    static <T extends Parcelable> T parcel(T content, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        content.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        assertSame(content.getClass(), copy.getClass());
        return copy;
    }

    @Test
    public void answerCallCarriesAnswered() {
        MessagePayload payload = new AnswerCallContent("room", true).encode();
        assertEquals("1", new String(payload.binaryContent));
        AnswerCallContent received = new AnswerCallContent();
        received.decode(payload);
        assertEquals("room", received.getText());
        assertTrue(received.getAnswered());
        AnswerCallContent copy = parcel(new AnswerCallContent("room", true), AnswerCallContent.CREATOR);
        assertEquals("room", copy.getText());
        assertTrue(copy.getAnswered());
    }

    @Test
    public void answeredIsFalseForBadBinaryContent() {
        // Each object starts with answered true, so a decode that left the flag alone would fail:
        // null, "x" and "0" must all give false.
        for (byte[] binary : new byte[][]{null, "x".getBytes(), "0".getBytes()}) {
            MessagePayload payload = new MessagePayload();
            payload.binaryContent = binary;
            AnswerCallContent answer = new AnswerCallContent("room", true);
            answer.decode(payload);
            assertFalse(answer.getAnswered());
            ModifyCallContent modify = new ModifyCallContent("room", true);
            modify.decode(payload);
            assertFalse(modify.getAnswered());
        }
    }

    @Test
    public void modifyCallCarriesAnswered() {
        ModifyCallContent received = new ModifyCallContent();
        received.decode(new ModifyCallContent("room", true).encode());
        assertEquals("room", received.getText());
        assertTrue(received.getAnswered());
        ModifyCallContent copy = parcel(new ModifyCallContent("room", true), ModifyCallContent.CREATOR);
        assertEquals("room", copy.getText());
        assertTrue(copy.getAnswered());
    }

    @Test
    public void signalCarriesItsData() {
        SignalContent sent = new SignalContent("room");
        sent.setData(new byte[]{1, 2});
        SignalContent received = new SignalContent();
        received.decode(sent.encode());
        assertEquals("room", received.getText());
        assertArrayEquals(new byte[]{1, 2}, received.getData());
        SignalContent copy = parcel(sent, SignalContent.CREATOR);
        assertEquals("room", copy.getText());
        assertArrayEquals(new byte[]{1, 2}, copy.getData());
        // A SignalContent with no data set parcels its data as null rather than as an empty array.
        assertNull(parcel(new SignalContent("room"), SignalContent.CREATOR).getData());
    }
}
