package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA device-id SDK (not available here): where its answer goes.
 */
public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
