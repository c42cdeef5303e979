// Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is served by no registry here): writes the SOAP 1.1
// envelope (header elements, method, parameters) and reads the reply body into a SoapObject, or a Fault into a
// SoapFault, as ksoap2 does.
package org.ksoap2.serialization;

import org.ksoap2.SoapFault;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public Element[] headerOut;
    public Object bodyOut;
    public Object bodyIn;
    public boolean dotNet;

    /**
     * The version argument is ignored, so the envelope is always SOAP 1.1; ksoap2 keeps the
     * version and picks the SOAP 1.1 or 1.2 envelope namespace from it.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        // Only the first property is returned; ksoap2 returns a Vector of all properties when the
        // reply body has more than one.
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public void write(XmlSerializer xml) throws IOException {
        SoapObject body = (SoapObject) bodyOut;
        String ns = dotNet ? body.namespace : "";
        xml.startDocument("UTF-8", null);
        xml.setPrefix("v", ENV);
        xml.startTag(ENV, "Envelope").startTag(ENV, "Header");
        if (headerOut != null) {
            for (Element e : headerOut) {
                e.write(xml);
            }
        }
        xml.endTag(ENV, "Header").startTag(ENV, "Body");
        xml.setPrefix("n0", body.namespace);
        xml.startTag(body.namespace, body.name);
        for (int i = 0; i < body.names.size(); i++) {
            xml.startTag(ns, body.names.get(i));
            if (body.values.get(i) != null) {
                xml.text(body.values.get(i).toString());
            }
            xml.endTag(ns, body.names.get(i));
        }
        xml.endTag(body.namespace, body.name).endTag(ENV, "Body").endTag(ENV, "Envelope");
        xml.endDocument();
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Document doc = new Document();
        doc.parse(parser);
        Element body = doc.getRootElement().getElement(ENV, "Body");
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getType(i) == Node.ELEMENT) {
                Element e = body.getElement(i);
                bodyIn = ENV.equals(e.getNamespace()) && e.getName().equals("Fault") ? fault(e) : read(e);
                return;
            }
        }
    }

    // elements with child elements become SoapObjects, the others their text
    private static SoapObject read(Element e) {
        SoapObject object = new SoapObject(e.getNamespace(), e.getName());
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.getType(i) == Node.ELEMENT) {
                Element child = e.getElement(i);
                // A text-only child becomes a plain String here; ksoap2 gives it as a
                // SoapPrimitive, whose toString returns the same text.
                object.addProperty(child.getName(), hasElements(child) ? read(child) : text(child));
            }
        }
        return object;
    }

    private static SoapFault fault(Element e) {
        int code = e.indexOf(null, "faultcode", 0), string = e.indexOf(null, "faultstring", 0);
        return new SoapFault(code < 0 ? null : text(e.getElement(code)), string < 0 ? null : text(e.getElement(string)));
    }

    private static boolean hasElements(Element e) {
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.getType(i) == Node.ELEMENT) {
                return true;
            }
        }
        return false;
    }

    private static String text(Element e) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.isText(i)) {
                text.append(e.getText(i));
            }
        }
        return text.toString();
    }
}
