// Stand-in for the Huawei tasks library (HMS is not available here).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
