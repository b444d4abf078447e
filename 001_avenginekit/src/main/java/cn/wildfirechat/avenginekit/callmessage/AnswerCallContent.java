/*
 * Carries an answer-call message with a text content, an on/off flag and a duration, and converts
 * it both to a MessagePayload and to an Android Parcel. encode puts content in payload.content,
 * the flag as the ASCII digit "1" or "0" in binaryContent, and the duration as JSON under key "u"
 * in extra. decode reads the same three places back. The Parcel constructor reads the fields in
 * the exact order writeToParcel writes them, after the superclass part.
 */
package cn.wildfirechat.avenginekit.callmessage;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

import org.json.JSONException;
import org.json.JSONObject;

@ContentTag(type = 401, flag = PersistFlag.No_Persist)
public class AnswerCallContent extends MessageContent {
    private String content;
    private boolean enabled;
    private long duration;

    public AnswerCallContent(String content, boolean enabled, long duration) {
        this.content = content;
        this.enabled = enabled;
        this.duration = duration;
    }

    public AnswerCallContent() {
    }

    /**
     * Must read in writeToParcel's order: superclass data, content, the flag as one byte where any
     * nonzero byte means true, then duration.
     */
    protected AnswerCallContent(Parcel in) {
        super(in);
        this.content = in.readString();
        this.enabled = in.readByte() != 0;
        this.duration = in.readLong();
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
        // The flag is sent as text, not as a raw byte. True becomes the bytes of "1", which decode
        // turns back into true with Integer.parseInt.
        payload.binaryContent = (enabled ? "1" : "0").getBytes();
        
        try {
            JSONObject objWrite = new JSONObject();
            // If building the JSON throws, the payload is still returned, only without the
            // duration in extra.
            objWrite.put("u", duration);
            
            // duration goes into extra as JSON
            payload.extra = objWrite.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        this.content = payload.content;
        try {
            // Any integer above zero counts as enabled: "1" gives true, and "0" or "-3" give
            // false. A null binaryContent or non-numeric text throws, and the catch turns that
            // into false.
            int v = Integer.parseInt(new String(payload.binaryContent));
            enabled = v > 0;
        } catch (Exception e) {
            e.printStackTrace();
            enabled = false;
        }

        try {
            // Without extra, duration keeps its current value. With extra but no "u" key, optLong
            // yields 0.
            if (payload.extra != null) {
                JSONObject objRead = new JSONObject(payload.extra);
                duration = objRead.optLong("u");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getContent() {
        return content;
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
        dest.writeString(this.content);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeLong(this.duration);
    }

    public long getDuration() {
        return duration;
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
