package com.huawei.hmf.tasks;

/**
 * Stand-in for Huawei's task library (not available here), as the first commit's OAID callbacks implement it.
 */
public interface OnFailureListener {
}
