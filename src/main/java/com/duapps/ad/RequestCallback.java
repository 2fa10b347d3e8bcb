package com.duapps.ad;

/**
 * T is the result type; category is reported with both success and error.
 */
public interface RequestCallback<T> {
    /** 加载成功 */
    public void onSuccess(int category, T result);

    /**
     * 加载失败
     * 
     * @param category
     * @param error
     */
    public void onError(int category, String error);

    /**
     * Called as the request starts, before onSuccess or onError.
     */
    public void onFinish();
}
