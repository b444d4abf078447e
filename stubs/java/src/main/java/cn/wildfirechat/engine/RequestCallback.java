// Stand-in for the IM server SDK's RequestCallback: the reply to a media-server request.
package cn.wildfirechat.engine;

public interface RequestCallback {
    void onSuccess(String reply);

    void onFailure(int errorCode);
}
