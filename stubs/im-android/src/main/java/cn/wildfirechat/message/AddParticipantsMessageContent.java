// Stand-in for the IM client SDK's AddParticipantsMessageContent: only its ParticipantStatus, one
// participant of a call with its times and video state, which CallParticipantsContent lists.
package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

public class AddParticipantsMessageContent {
    public static class ParticipantStatus implements Parcelable {
        public String userId;
        public long acceptTime;
        public long joinTime;
        public boolean videoMuted;

        public ParticipantStatus(String userId, long acceptTime, long joinTime, boolean videoMuted) {
            this.userId = userId;
            this.acceptTime = acceptTime;
            this.joinTime = joinTime;
            this.videoMuted = videoMuted;
        }

        protected ParticipantStatus(Parcel in) {
            this(in.readString(), in.readLong(), in.readLong(), in.readByte() != 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(userId);
            dest.writeLong(acceptTime);
            dest.writeLong(joinTime);
            dest.writeByte(videoMuted ? (byte) 1 : (byte) 0);
        }

        public static final Creator<ParticipantStatus> CREATOR = new Creator<ParticipantStatus>() {
            @Override
            public ParticipantStatus createFromParcel(Parcel source) {
                return new ParticipantStatus(source);
            }

            @Override
            public ParticipantStatus[] newArray(int size) {
                return new ParticipantStatus[size];
            }
        };
    }
}
