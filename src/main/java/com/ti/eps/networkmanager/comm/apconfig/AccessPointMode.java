/*
 * Sent and parsed as the upper-case constant name, unlike the lower-cased message keywords.
 */
package com.ti.eps.networkmanager.comm.apconfig;

/**
 * CRADLES serves the listed cradles; in AUTO_DISCOVER the access point announces new cradles.
 */
public enum AccessPointMode {
    CRADLES, AUTO_DISCOVER
}
