/*
 * Carries a call-modification message made of text content and an on/off flag. encode stores
 * content in payload.content and the flag as the ASCII digit "1" or "0" in binaryContent, and
 * decode parses that digit back. Parceling stores the flag as one byte after the superclass data
 * and content.
 */
package cn.wildfirechat.avenginekit.callmessage;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 404, flag = PersistFlag.No_Persist)
public class ModifyCallContent extends MessageContent {
    private String content;
    private boolean enabled;

    public ModifyCallContent(String content, boolean enabled) {
        this.content = content;
        this.enabled = enabled;
    }

    public ModifyCallContent() {
    }

    /**
     * Read order must match writeToParcel: superclass data, content, then the flag byte, where any
     * nonzero byte means true.
     */
    protected ModifyCallContent(Parcel in) {
        super(in);
        this.content = in.readString();
        this.enabled = in.readByte() != 0;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = content;
        // encode only ever writes "1" or "0", but decode accepts any integer text.
        payload.binaryContent = (enabled ? "1" : "0").getBytes();
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        this.content = payload.content;
        try {
            // Any value above zero counts as enabled: "1" gives true, "0" gives false, and "5"
            // would also give true. A null binaryContent or non-numeric text throws, and the catch
            // logs it and sets the flag to false.
            int v = Integer.parseInt(new String(payload.binaryContent));
            enabled = v > 0;
        } catch (Exception e) {
            e.printStackTrace();
            enabled = false;
        }

    }

    public String getContent() {
        return content;
    }

    @Override
    public String digest(Message message) {
        return "Modify Call";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.content);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<ModifyCallContent> CREATOR = new Parcelable.Creator<ModifyCallContent>() {
        @Override
        public ModifyCallContent createFromParcel(Parcel source) {
            return new ModifyCallContent(source);
        }

        @Override
        public ModifyCallContent[] newArray(int size) {
            return new ModifyCallContent[size];
        }
    };
}
