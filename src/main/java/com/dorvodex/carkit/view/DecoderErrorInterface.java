/*
 * A callback contract with one method for reporting a decoder error.
 */
package com.dorvodex.carkit.view;

public interface DecoderErrorInterface {
    public void senDecoderError();
}
