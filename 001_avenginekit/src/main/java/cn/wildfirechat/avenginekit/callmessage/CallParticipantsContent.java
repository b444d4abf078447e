/*
 * Carries a room id, a list of call participant statuses and a video-muted flag. encode turns each
 * ParticipantStatus into a JSON object with userId, acceptTime, joinTime and videoMuted, and
 * collects these under "existParticipants". It stores the whole JSON, with the top-level
 * videoMuted, as binaryContent bytes, while the room id goes to payload.content. decode rebuilds a
 * fresh list from that array. Parceling keeps the list through writeList/readList, placed between
 * content and the flag, and both sides must keep that order.
 */
package cn.wildfirechat.avenginekit.callmessage;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.AddParticipantsMessageContent;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;
import cn.wildfirechat.message.notification.NotificationMessageContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ContentTag(type = 407, flag = PersistFlag.No_Persist)
public class CallParticipantsContent extends NotificationMessageContent {
    private String content;
    /**
     * The message's own flag, separate from each participant's videoMuted.
     */
    private boolean videoMuted;
    
    private List<AddParticipantsMessageContent.ParticipantStatus> participants;

    public CallParticipantsContent() {
    }

    /**
     * roomId is kept in the content field, so getContent returns it and encode sends it as
     * payload.content.
     */
    public CallParticipantsContent(String roomId, List<AddParticipantsMessageContent.ParticipantStatus> participants, boolean videoMuted) {
        this.content = roomId;
        this.videoMuted = videoMuted;
        this.participants = participants;
    }

    protected CallParticipantsContent(Parcel in) {
        super(in);
        this.content = in.readString();
        participants = new ArrayList<>();
        // The list is created empty first because readList fills an existing list. The
        // ParticipantStatus class loader lets readList rebuild the elements.
        in.readList(participants, AddParticipantsMessageContent.ParticipantStatus.class.getClassLoader());
        this.videoMuted = in.readByte() != 0;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<AddParticipantsMessageContent.ParticipantStatus> getParticipants() {
        return participants;
    }

    public void setParticipants(List<AddParticipantsMessageContent.ParticipantStatus> participants) {
        this.participants = participants;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public void setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = content;
        try {
            JSONObject objWrite = new JSONObject();
            // encode writes the "participants" key only as an empty array, and decode never reads
            // it. The actual list travels under "existParticipants".
            objWrite.put("participants", new JSONArray());
            objWrite.put("videoMuted", videoMuted);

            JSONArray c = new JSONArray();
            // For one participant the array holds, for example,
            // {"userId":"u1","acceptTime":100,"joinTime":120,"videoMuted":false}.
            for (AddParticipantsMessageContent.ParticipantStatus participant : participants) {
                JSONObject p = new JSONObject();
                p.put("userId", participant.userId);
                p.put("acceptTime", participant.acceptTime);
                p.put("joinTime", participant.joinTime);
                p.put("videoMuted", participant.videoMuted);
                c.put(p);
            }
            objWrite.put("existParticipants", c);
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
                // optBoolean gives false when the key is absent.
                this.videoMuted = objRead.optBoolean("videoMuted");
                // getJSONArray throws if "existParticipants" is missing. participants then keeps
                // its previous value, because the new list is only created after this call.
                JSONArray c = objRead.getJSONArray("existParticipants");
                this.participants = new ArrayList<>();
                for (int i = 0; i < c.length(); i++) {
                    JSONObject p = c.getJSONObject(i);
                    // userId, acceptTime and joinTime are required. If one is missing, the
                    // exception ends the loop, and the list holds only the entries before that
                    // one. videoMuted falls back to false.
                    AddParticipantsMessageContent.ParticipantStatus participant = new AddParticipantsMessageContent.ParticipantStatus(p.getString("userId"), p.getLong("acceptTime"), p.getLong("joinTime"), p.optBoolean("videoMuted"));
                    participants.add(participant);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @Override
    public String formatNotification(Message message) {
        // This content produces no notification text, so callers receive null.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.content);
        dest.writeList(participants);
        dest.writeByte(this.videoMuted ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<CallParticipantsContent> CREATOR = new Parcelable.Creator<CallParticipantsContent>() {
        @Override
        public CallParticipantsContent createFromParcel(Parcel source) {
            return new CallParticipantsContent(source);
        }

        @Override
        public CallParticipantsContent[] newArray(int size) {
            return new CallParticipantsContent[size];
        }
    };
}
