// Stand-in for the IM server SDK's OutputMessageData: a message as it reaches a user.
package cn.wildfirechat.pojos;

/**
 * Holds the four values given to its constructor; they are fixed, with no setters.
 */
public class OutputMessageData {
    private final String sender;
    private final Conversation conv;
    private final MessagePayload payload;
    private final long messageId;

    public OutputMessageData(String sender, Conversation conv, MessagePayload payload, long messageId) {
        this.sender = sender;
        this.conv = conv;
        this.payload = payload;
        this.messageId = messageId;
    }

    public String getSender() {
        return sender;
    }

    public Conversation getConv() {
        return conv;
    }

    public MessagePayload getPayload() {
        return payload;
    }

    public long getMessageId() {
        return messageId;
    }
}
