/*
 * Client whose ID is always "YF"; its USB strings come unchanged from ClientBase.
 */
package com.dorvodex.carkit.customer.app;

public class YFClient  extends ClientBase {

    @Override
    public String clientID() {
        return "YF";
    }
}
