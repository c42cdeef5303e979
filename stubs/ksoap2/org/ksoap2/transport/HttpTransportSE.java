// Stand-in for ksoap2's HttpTransportSE (ksoap2 is served by no registry here): posts the envelope with its
// SOAPAction over HttpURLConnection and parses the reply into the envelope; like ksoap2 it also parses an XML reply
// sent with HTTP 500 (a SOAP fault).
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            conn.setRequestProperty("SOAPAction", soapAction);
            OutputStream out = conn.getOutputStream();
            XmlSerializer xml = new KXmlSerializer();
            xml.setOutput(out, "UTF-8");
            envelope.write(xml);
            out.close();
            int status = conn.getResponseCode();
            boolean fault = status == HttpURLConnection.HTTP_INTERNAL_ERROR && String.valueOf(conn.getContentType()).contains("xml");
            if (status != HttpURLConnection.HTTP_OK && !fault) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = fault ? conn.getErrorStream() : conn.getInputStream();
            XmlPullParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            envelope.parse(parser);
            in.close();
        } finally {
            conn.disconnect();
        }
    }
}
