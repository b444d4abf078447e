// Stand-in for the IM server SDK's MessageSender: how a call reaches the messenger and, through it,
// the media server.
package cn.wildfirechat.engine;

import cn.wildfirechat.pojos.Conversation;
import cn.wildfirechat.pojos.MessagePayload;

public interface MessageSender {
    /**
     * Sends a message into the conversation and returns its id, above 0 on success.
     */
    long send(Conversation conversation, MessagePayload payload);

    /**
     * Sends a request to the media server for the call; the reply goes to the callback.
     */
    void send(String userId, String sessionUuid, String command, long sessionId, String callId, String content, boolean retry, RequestCallback callback);
}
