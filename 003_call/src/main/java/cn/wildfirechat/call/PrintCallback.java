/*
 * Reply handler for the leave request. It prints the reply text to standard output and ignores
 * failures.
 */
package cn.wildfirechat.call;

import cn.wildfirechat.engine.RequestCallback;

class PrintCallback implements RequestCallback {

    final CallSessionImpl session;

    PrintCallback(CallSessionImpl session) {
        this.session = session;
    }

    @Override
    public void onSuccess(String str) {
        System.out.println(str);
    }

    @Override
    public void onFailure(int errCode) {

    }
}
