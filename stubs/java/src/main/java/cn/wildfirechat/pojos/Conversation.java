// Stand-in for the IM server SDK's Conversation: type 0 is one-to-one, with the other user as
// target; other types have the group as target.
package cn.wildfirechat.pojos;

public class Conversation {
    private int type;
    private String target;

    public Conversation(int type, String target) {
        this.type = type;
        this.target = target;
    }

    public int getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
