// Stand-in for the wristband SDK's com.yc.peddemo.sdk.ICallback (results, see ICallbackStatus).
package com.yc.peddemo.sdk;

public interface ICallback {
    void OnResult(boolean isSuc, int type);
}
