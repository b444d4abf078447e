/*
 * Carries the end-of-call message: text content, an end reason and a duration. encode packs the
 * reason and the duration into one JSON object, with keys "r" (the enum ordinal) and "u". It puts
 * that string in pushData and, as bytes, in binaryContent. decode reads only binaryContent.
 * Parceling writes the reason's ordinal as an int and rebuilds it through CallEndReason.reason.
 */
package cn.wildfirechat.avenginekit.callmessage;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.avenginekit.AVEngineKit;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个消息用于发送方告知接收方，结束正在进行的(语音/视频)通话
 */
@ContentTag(type = 402, flag = PersistFlag.No_Persist)
public class CallByeContent extends MessageContent {
    private String content;
    /**
     * Starts as UnKnown, so an object built by the no-arg constructor, or decoded without
     * binaryContent, still has a reason.
     */
    private AVEngineKit.CallEndReason endReason = AVEngineKit.CallEndReason.UnKnown;
    private long duration;

    public CallByeContent(String content, AVEngineKit.CallEndReason endReason, long duration) {
        this.content = content;
        this.endReason = endReason;
        this.duration = duration;
    }

    public CallByeContent() {
    }

    /**
     * Reads in writeToParcel's order: superclass data, content, reason ordinal, duration.
     */
    protected CallByeContent(Parcel in) {
        super(in);
        this.content = in.readString();
        endReason = AVEngineKit.CallEndReason.reason(in.readInt());
        this.duration = in.readLong();
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = content;

        try {
            JSONObject objWrite = new JSONObject();
            // The ordinal depends on the enum's declaration order. Reordering CallEndReason
            // changes the numbers exchanged through both payloads and parcels.
            objWrite.put("r", endReason.ordinal());
            objWrite.put("u", duration);

            payload.pushData = objWrite.toString();
            payload.binaryContent = objWrite.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        this.content = payload.content;
        try {
            if (payload.binaryContent != null) {
                JSONObject objRead = new JSONObject(new String(payload.binaryContent));
                // A missing "r" passes 0 to CallEndReason.reason, and a missing "u" gives a
                // duration of 0. Malformed JSON is only logged and leaves the earlier values in
                // place.
                endReason = AVEngineKit.CallEndReason.reason(objRead.optInt("r", 0));
                duration = objRead.optLong("u");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getContent() {
        return content;
    }

    public AVEngineKit.CallEndReason getEndReason() {
        return endReason;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String digest(Message message) {
        return "Bye";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.content);
        dest.writeInt(endReason.ordinal());
        dest.writeLong(this.duration);
    }

    public static final Parcelable.Creator<CallByeContent> CREATOR = new Parcelable.Creator<CallByeContent>() {
        @Override
        public CallByeContent createFromParcel(Parcel source) {
            return new CallByeContent(source);
        }

        @Override
        public CallByeContent[] newArray(int size) {
            return new CallByeContent[size];
        }
    };
}
