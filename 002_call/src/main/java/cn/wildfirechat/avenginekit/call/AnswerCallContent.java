/*
 * Holds a call-answer message made of a text string and an answered flag. encode and decode turn
 * it into a MessagePayload and back. writeToParcel and the Parcel constructor, reached through
 * CREATOR, carry it across Android Parcels. In a payload the flag travels in binaryContent as the
 * digit "1" or "0"; in a Parcel it is a single byte.
 */
package cn.wildfirechat.avenginekit.call;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 401, flag = PersistFlag.No_Persist)
public class AnswerCallContent extends MessageContent {
    private String text;
    private boolean answered;

    public AnswerCallContent(String text, boolean answered) {
        this.text = text;
        this.answered = answered;
    }

    public AnswerCallContent() {
    }

    /**
     * Superclass state is read first, then text, then the flag, matching the order writeToParcel
     * writes them; reading these out of order would misalign the Parcel.
     */
    protected AnswerCallContent(Parcel in) {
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
        // true becomes the string "1" and false becomes "0", turned into bytes with the platform
        // default charset.
        payload.binaryContent = ((answered?1:0) + "").getBytes();
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        this.text = payload.content;
        // Any failure, such as a null binaryContent or non-numeric bytes, is caught and leaves
        // answered false; any positive number, for example "2", counts as true.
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
        return "Answer Call";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.text);
        // The constructor reads this byte back and treats any non-zero value as true.
        dest.writeByte(this.answered ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<AnswerCallContent> CREATOR = new Parcelable.Creator<AnswerCallContent>() {
        @Override
        public AnswerCallContent createFromParcel(Parcel source) {
            return new AnswerCallContent(source);
        }

        @Override
        public AnswerCallContent[] newArray(int size) {
            return new AnswerCallContent[size];
        }
    };
}
