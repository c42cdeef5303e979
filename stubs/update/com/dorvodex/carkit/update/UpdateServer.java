// Stand-in for the update web service at the fixed address in WebserviceServer (not reachable here): answers
// findVersion, findCammerVersion and downLoadSuccess on loopback from a versions file (anything else with a SOAP fault),
// serves the files that file names and the app's ping, and points the app at itself.
package com.dorvodex.carkit.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {
    public static final String URL_PROPERTY = "carkit.update.url";
    public static final String PING_PROPERTY = "carkit.ping.url";
    /**
     * Lines "type client version path description", oldest first; the last line of a type and client is its newest.
     * A path is answered as a URL on this server, which serves it from the versions file's folder.
     */
    public static final File DEFAULT_VERSIONS = new File("stubs/update/versions.txt");
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** What downLoadSuccess reported: {userID of the header, device_info, soft_info}. */
    public final List<String[]> downloads = new CopyOnWriteArrayList<String[]>();
    private final File versions;
    private HttpServer server;
    private String base;

    public UpdateServer(File versions) {
        this.versions = versions;
    }

    /** Starts on 127.0.0.1 at a free port and sets carkit.update.url and carkit.ping.url to it. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/portal/services/Service", this::handle);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String url = base + "/portal/services/Service";
        System.setProperty(URL_PROPERTY, url);
        System.setProperty(PING_PROPERTY, base + "/");
        return url;
    }

    /** Stops; the setting keeps pointing at this machine. */
    public void stop() {
        server.stop(0);
    }

    /** GET / answers the ping; any other path is a file beside the versions file, or 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(versions.getAbsoluteFile().getParentFile(), path);
        boolean ping = path.equals("/");
        byte[] body = !ping && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        exchange.sendResponseHeaders(ping || body != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = HttpURLConnection.HTTP_OK;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            XmlPullParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(exchange.getRequestBody(), null);
            Document doc = new Document();
            doc.parse(parser);
            Element envelope = doc.getRootElement();
            String user = text(envelope.getElement(ENV, "Header").getElement(null, "systemID").getElement(null, "userID"));
            Element call = firstElement(envelope.getElement(ENV, "Body"));
            Map<String, String> args = new HashMap<String, String>();
            for (int i = 0; i < call.getChildCount(); i++) {
                if (call.getType(i) == Node.ELEMENT) {
                    args.put(call.getElement(i).getName(), text(call.getElement(i)));
                }
            }
            String result = answer(call.getName(), user, args);
            XmlSerializer xml = new KXmlSerializer();
            xml.setOutput(reply, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.setPrefix("soap", ENV);
            xml.setPrefix("ns", call.getNamespace());
            xml.startTag(ENV, "Envelope").startTag(ENV, "Body").startTag(call.getNamespace(), call.getName() + "Response");
            xml.startTag("", "return").text(result).endTag("", "return");
            xml.endDocument();
        } catch (Exception e) {
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            reply.reset();
            String text = String.valueOf(e).replace("&", "&amp;").replace("<", "&lt;");
            reply.write(("<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><soap:Fault><faultcode>soap:Server</faultcode>"
                    + "<faultstring>" + text + "</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        exchange.sendResponseHeaders(status, reply.size());
        exchange.getResponseBody().write(reply.toByteArray());
        exchange.close();
    }

    private String answer(String method, String user, Map<String, String> args) throws Exception {
        if (method.equals("downLoadSuccess")) {
            downloads.add(new String[]{user, args.get("device_info"), args.get("soft_info")});
            return "1";
        }
        String type = method.equals("findVersion") ? args.get("type_code")
                : method.equals("findCammerVersion") ? args.get("camera_type") : null;
        if (type == null) {
            throw new IllegalArgumentException("unknown method " + method);
        }
        String[] newest = null;
        for (String line : Files.readAllLines(versions.toPath(), StandardCharsets.UTF_8)) {
            String[] v = line.trim().split("\\s+", 5);
            if (v.length == 5 && !v[0].startsWith("#") && v[0].equals(type) && v[1].equals(args.get("client_id"))) {
                newest = v;
            }
        }
        if (newest == null || newest[2].equals(args.get("old_version"))) {
            return "0";
        }
        return new JSONObject().put("version", newest[2]).put("version_url", base + newest[3])
                .put("description", newest[4]).toString();
    }

    private static Element firstElement(Element parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT) {
                return parent.getElement(i);
            }
        }
        throw new IllegalArgumentException("empty " + parent.getName());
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
