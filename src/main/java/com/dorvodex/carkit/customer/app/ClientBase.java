/*
 * Base for client identities: each subclass supplies its own ID string, while all of them share
 * the three fixed USB key strings returned by the CarDVUsb accessors.
 */
package com.dorvodex.carkit.customer.app;

public abstract class ClientBase {

    private static final String CARDV_USB_SU = "cardv_usb_su";
    private static final String CARDV_USB_SA = "cardv_usb_sa";
    private static final String CARDV_USB_SD = "cardv_usb_sd";

    public abstract String clientID();

    public String CarDVUsbSU() {
        return CARDV_USB_SU;
    }

    public String CarDVUsbSA() {
        return CARDV_USB_SA;
    }

    public String CarDVUsbSD() {
        return CARDV_USB_SD;
    }

}
