/*
 * Creates a client of the requested class through its no-argument constructor, printing the error
 * and returning null on failure.
 */
package com.dorvodex.carkit.customer.app;

public class ClientFactory extends ClientBaseFactory {

    @Override
    public <T extends ClientBase> T createClient(Class<T> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
