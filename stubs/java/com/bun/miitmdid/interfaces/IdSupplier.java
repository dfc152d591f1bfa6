package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA device-id SDK (not available here): the ids it found.
 */
public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
