/*
 * Factory contract that returns a client of the ClientBase subtype named by the given Class.
 */
package com.dorvodex.carkit.customer.app;

public abstract class ClientBaseFactory {
    public abstract  <T extends  ClientBase> T createClient(Class<T> c);
}
