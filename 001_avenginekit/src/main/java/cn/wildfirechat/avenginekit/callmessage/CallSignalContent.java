/*
 * Carries call signaling as an opaque text content plus an optional byte array. Both are copied
 * unchanged between the object, a MessagePayload (content and binaryContent) and a Parcel, and
 * neither is parsed here.
 */
package cn.wildfirechat.avenginekit.callmessage;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 403, flag = PersistFlag.Transparent)
public class CallSignalContent extends MessageContent {
    private String content;
    /**
     * Only the Parcel constructor and decode set this field. After the String constructor,
     * setBinary must be called before encode, or binaryContent is sent as null.
     */
    private byte[] binary;

    public CallSignalContent(String content) {
        this.content = content;
    }

    public CallSignalContent() {
    }

    protected CallSignalContent(Parcel in) {
        super(in);
        this.content = in.readString();
        // Reads content and then the byte array, matching writeToParcel's order.
        this.binary = in.createByteArray();
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = content;
        payload.binaryContent = binary;
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        this.content = payload.content;
        // The payload's array is kept by reference, not copied, and getBinary hands out that same
        // array. A change made through either reference shows in both.
        this.binary = payload.binaryContent;
    }

    public byte[] getBinary() {
        return binary;
    }

    public void setBinary(byte[] binary) {
        this.binary = binary;
    }

    public String getContent() {
        return content;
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
        dest.writeString(this.content);
        dest.writeByteArray(this.binary);
    }

    public static final Parcelable.Creator<CallSignalContent> CREATOR = new Parcelable.Creator<CallSignalContent>() {
        @Override
        public CallSignalContent createFromParcel(Parcel source) {
            return new CallSignalContent(source);
        }

        @Override
        public CallSignalContent[] newArray(int size) {
            return new CallSignalContent[size];
        }
    };
}
