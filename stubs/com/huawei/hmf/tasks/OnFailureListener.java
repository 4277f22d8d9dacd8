// Stand-in for the Huawei tasks library (HMS is not available here).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
