// Stand-in for the IM client SDK's MessagePayload: what a message content travels as.
package cn.wildfirechat.message.core;

public class MessagePayload {
    public String content;
    public byte[] binaryContent;
    public String extra;
    public String pushData;
}
