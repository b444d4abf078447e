/*
 * Holds a call-modify message with the same two fields as the answer message, text and answered,
 * under its own content tag. The flag goes into MessagePayload.binaryContent as the ASCII digit
 * "1" or "0", and decode parses it back. A Parcel carries the superclass state, then text, then
 * one byte for the flag. CREATOR rebuilds instances from Parcels through the protected
 * constructor.
 */
package cn.wildfirechat.avenginekit.call;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 404, flag = PersistFlag.No_Persist)
public class ModifyCallContent extends MessageContent {
    private String text;
    private boolean answered;

    public ModifyCallContent(String text, boolean answered) {
        this.text = text;
        this.answered = answered;
    }

    public ModifyCallContent() {
    }

    /**
     * This read order has to stay in step with writeToParcel, because Parcel values carry no field
     * names.
     */
    protected ModifyCallContent(Parcel in) {
        super(in);
        this.text = in.readString();
        this.answered = in.readByte() != 0;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = new MessagePayload();
        payload.content = this.text;
        // Example: answered true gives the one-byte array for "1"; false gives the array for "0".
        payload.binaryContent = ((answered?1:0) + "").getBytes();
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        this.text = payload.content;
        // A null binaryContent throws inside the try, as does text such as "true"; either way
        // answered falls back to false. The value "0" or any negative number also gives false.
        try {
            int value = Integer.parseInt(new String(payload.binaryContent));
            this.answered = value > 0;
        } catch (Exception e) {
            e.printStackTrace();
            this.answered = false;
        }
    }

    public String getText() {
        return this.text;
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
        // The superclass writes first because the Parcel constructor calls super(in) before
        // reading these fields.
        super.writeToParcel(dest, flags);
        dest.writeString(this.text);
        dest.writeByte(this.answered ? (byte) 1 : (byte) 0);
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
