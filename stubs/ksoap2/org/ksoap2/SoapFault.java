// Stand-in for ksoap2's SoapFault (ksoap2 is served by no registry here): a SOAP 1.1 Fault reply, which the envelope
// puts in bodyIn in place of the body object.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
