/*
 * Checked exception that carries only a message, with no cause.
 */
package com.ti.eps.networkmanager.businesslogic;

public class DiscoverCradlesException extends Exception {

    public DiscoverCradlesException(String message) {
        super(message);
    }
}
