// Stand-in for the IM client SDK's ChatManager. No IM server stands behind it, so the server's
// clock is this one's and their delta is zero.
package cn.wildfirechat.remote;

public class ChatManager {
    private static final ChatManager INSTANCE = new ChatManager();

    public static ChatManager Instance() {
        return INSTANCE;
    }

    public long getServerDeltaTime() {
        return 0;
    }
}
