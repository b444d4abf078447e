// Stand-in for the IM client SDK's MessageContent: the base of every message content, which turns
// itself into a MessagePayload and back and travels through a Parcel.
package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.core.MessagePayload;

public abstract class MessageContent implements Parcelable {
    public MessageContent() {
    }

    protected MessageContent(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public MessagePayload encode() {
        return new MessagePayload();
    }

    public abstract void decode(MessagePayload payload);

    public abstract String digest(Message message);
}
