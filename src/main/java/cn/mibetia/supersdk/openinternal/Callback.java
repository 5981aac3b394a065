/*
 * RegisterApi calls exactly one of these two methods per request, on the UI thread.
 */
package cn.mibetia.supersdk.openinternal;

/**
 * Set by the game in SdkManager; tells it the outcome of an SDK request.
 */
public interface Callback {

    void onSuccess(Response response);

    void onFail(int errorCode, String msg);
}
