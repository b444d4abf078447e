// Stand-in for the IM server SDK's MessagePayload: a message's type, content and Base64 data.
package cn.wildfirechat.pojos;

public class MessagePayload {
    private int type;
    private String content;
    private String base64edData;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getBase64edData() {
        return base64edData;
    }

    public void setBase64edData(String base64edData) {
        this.base64edData = base64edData;
    }
}
