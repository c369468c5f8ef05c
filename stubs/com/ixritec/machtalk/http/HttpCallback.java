// Stand-in for the device-cloud SDK's request callback. onFailed gets the error as JSON text,
// {"code":"...","msg":"..."}; both run on the SDK's worker thread.
package com.ixritec.machtalk.http;

public interface HttpCallback<T> {
    void onSuccess(T data);

    void onFailed(String error);
}
