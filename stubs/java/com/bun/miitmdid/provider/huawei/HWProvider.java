package com.bun.miitmdid.provider.huawei;

/**
 * Stand-in for the MSA device-id SDK (not available here): its provider for Huawei phones.
 */
public class HWProvider {
}
