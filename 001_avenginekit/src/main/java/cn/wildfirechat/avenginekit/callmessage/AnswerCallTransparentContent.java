/*
 * Reuses all of AnswerCallContent's encoding, decoding and parceling under a different ContentTag
 * type and persist flag, and changes only the digest text.
 */
package cn.wildfirechat.avenginekit.callmessage;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * Only the tag and the digest differ from the parent. The payload layout is the same, so the
 * inherited decode reads either class's payload.
 */
@ContentTag(type = 405, flag = PersistFlag.Transparent)
public class AnswerCallTransparentContent extends AnswerCallContent {
    public AnswerCallTransparentContent(String content, boolean enabled, long duration) {
        super(content, enabled, duration);
    }

    public AnswerCallTransparentContent() {
    }

    protected AnswerCallTransparentContent(Parcel in) {
        super(in);
    }

    @Override
    public MessagePayload encode() {
        return super.encode();
    }

    @Override
    public String digest(Message message) {
        return "Answer Call T";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * A separate CREATOR is needed so that unparceling rebuilds this subclass instead of an
     * AnswerCallContent. The parcel layout itself is the parent's.
     */
    public static final Parcelable.Creator<AnswerCallTransparentContent> CREATOR = new Parcelable.Creator<AnswerCallTransparentContent>() {
        @Override
        public AnswerCallTransparentContent createFromParcel(Parcel source) {
            return new AnswerCallTransparentContent(source);
        }

        @Override
        public AnswerCallTransparentContent[] newArray(int size) {
            return new AnswerCallTransparentContent[size];
        }
    };

}
