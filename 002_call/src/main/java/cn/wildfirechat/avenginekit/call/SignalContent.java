/*
 * Carries call signalling as a text string plus an optional raw byte array. encode and decode pass
 * both to and from MessagePayload content and binaryContent without changing them. A Parcel stores
 * the superclass state, then text, then the bytes, and the protected constructor reads them back
 * in that order.
 */
package cn.wildfirechat.avenginekit.call;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 403, flag = PersistFlag.Transparent)
public class SignalContent extends MessageContent {
    private String text;
    private byte[] data;

    /**
     * data stays null here; setData attaches bytes before encoding.
     */
    public SignalContent(String text) {
        this.text = text;
    }

    public SignalContent() {
    }

    protected SignalContent(Parcel in) {
        super(in);
        this.text = in.readString();
        // createByteArray returns null when a null array was written, so a missing data survives a
        // Parcel round trip.
        this.data = in.createByteArray();
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = new MessagePayload();
        payload.content = this.text;
        // The array reference is handed over directly, so later changes to data's contents appear
        // in the payload.
        payload.binaryContent = this.data;
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        this.text = payload.content;
        // binaryContent may be null, in which case getData returns null.
        this.data = payload.binaryContent;
    }

    public String getText() {
        return this.text;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public String digest(Message message) {
        return "Signal";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.text);
        dest.writeByteArray(this.data);
    }

    public static final Parcelable.Creator<SignalContent> CREATOR = new Parcelable.Creator<SignalContent>() {
        @Override
        public SignalContent createFromParcel(Parcel source) {
            return new SignalContent(source);
        }

        @Override
        public SignalContent[] newArray(int size) {
            return new SignalContent[size];
        }
    };
}
