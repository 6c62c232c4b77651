/*
 * Stands for the LanleLio web service: the SOAP service (LanleLioService.asmx), the video upload
 * (lanlelio/rspro/uv) and the overlay GeoJSON (the WFS URLs of layers.cfg). A small working
 * replacement used by the tests and the start example, serving HTTPS on a free loopback port
 * with the self-signed certificate in stubs/server/lanlelio.p12 (for 127.0.0.1 and localhost),
 * and the overlays also over plain HTTP on another port, as layers.cfg names them.
 */
package com.lanlelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class LanleLioServer {

    public static final String SOAP_PATH = "/DesktopModules/LanleLioModule/LanleLioService.asmx";
    public static final String UPLOAD_PATH = "/lanlelio/rspro/uv";
    public static final String OVERLAY_PATH = "/geoserver/ows";
    public static final String NAMESPACE = "http://www.soapnamespace.example";
    /** The server's key and self-signed certificate; a client trusts it as its trust store. */
    public static final String KEYSTORE = "stubs/server/lanlelio.p12", KEYSTORE_PASSWORD = "lanlelio";

    /** One AddVideoToJournal call that was accepted. */
    public static class JournalEntry {
        public final int portalID;
        public final String username, videoID, KML, KMLfilename, summary;

        JournalEntry(int portalID, String username, String videoID, String KML, String KMLfilename, String summary) {
            this.portalID = portalID;
            this.username = username;
            this.videoID = videoID;
            this.KML = KML;
            this.KMLfilename = KMLfilename;
            this.summary = summary;
        }
    }

    private final File geoJsonDir;
    private final Map<String, String> users = new ConcurrentHashMap<String, String>();
    private final Map<String, String> youTubeUsers = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
    private final List<JournalEntry> journal = Collections.synchronizedList(new ArrayList<JournalEntry>());
    private int lastID;
    private HttpsServer server;
    private HttpServer overlays;

    /** @param geoJsonDir where each overlay's GeoJSON lies, as typeName + ".json" */
    public LanleLioServer(File geoJsonDir) {
        this.geoJsonDir = geoJsonDir;
    }

    /** A LanleLio user of a portal (ValidateUserRS, upload, AddVideoToJournal). */
    public void addUser(int portalID, String username, String password) {
        users.put(portalID + "\n" + username, password);
    }

    /** A YouTube user (ValidateUserYT). */
    public void addYouTubeUser(String username, String password) {
        youTubeUsers.put(username, password);
    }

    /** Starts serving HTTPS on 127.0.0.1 at a free port; returns getHost(). */
    public String start() throws IOException {
        SSLContext tls;
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        HttpHandler handler = exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        };
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        overlays = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        overlays.createContext(OVERLAY_PATH, handler);
        overlays.start();
        return getHost();
    }

    /** The "host:port" of the plain HTTP overlays, for the URLs of layers.cfg. */
    public String getOverlayHost() {
        return "127.0.0.1:" + overlays.getAddress().getPort();
    }

    /** The "host:port" authority the app's Config.getHost() is to give. */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        overlays.stop(0);
    }

    /** The bytes stored by an upload under its id, or null. */
    public byte[] getUpload(String videoID) {
        return uploads.get(videoID);
    }

    public List<JournalEntry> getJournal() {
        synchronized (journal) {
            return new ArrayList<JournalEntry>(journal);
        }
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals(SOAP_PATH) && method.equals("POST")) {
            soap(exchange);
        } else if (path.equals(UPLOAD_PATH) && method.equals("POST")) {
            upload(exchange);
        } else if (path.equals(OVERLAY_PATH) && method.equals("GET")) {
            overlay(exchange);
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    // SOAP 1.1, document/literal as an ASMX service: the operation is the Body's first element,
    // its parameters are child elements; the answer's <op>Result holds an ErrType.
    private void soap(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element body = (Element) doc.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
            Element op = firstElement(body);
            String name = op.getLocalName();
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            if (action == null || !action.replace("\"", "").equals(NAMESPACE + "/" + name)) {
                throw new IllegalArgumentException("Server did not recognize the value of HTTP Header SOAPAction: " + action);
            }
            String result;
            if (name.equals("HelloWorld")) {
                result = "Hello World";
            } else if (name.equals("ValidateUserRS")) {
                result = errType(isUser(users, Integer.parseInt(param(op, "portalID")) + "\n", param(op, "username"), param(op, "password")) ? "OK" : "INVALID_USER");
            } else if (name.equals("ValidateUserYT")) {
                result = errType(isUser(youTubeUsers, "", param(op, "username"), param(op, "password")) ? "OK" : "INVALID_USER");
            } else if (name.equals("AddVideoToJournal")) {
                int portalID = Integer.parseInt(param(op, "portalID"));
                String videoID = param(op, "videoID");
                if (!isUser(users, portalID + "\n", param(op, "username"), param(op, "password"))) {
                    result = errType("INVALID_USER");
                } else if (!uploads.containsKey(videoID)) {
                    result = errType("INVALID_VIDEO");
                } else {
                    journal.add(new JournalEntry(portalID, unhex(param(op, "username")), videoID,
                            param(op, "KML"), param(op, "KMLfilename"), param(op, "summary")));
                    result = errType("OK");
                }
            } else {
                throw new IllegalArgumentException("Unknown operation " + name);
            }
            answer = "<" + name + "Response xmlns=\"" + NAMESPACE + "\"><" + name + "Result>" + result
                    + "</" + name + "Result></" + name + "Response>";
        } catch (Exception e) {
            answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + e.toString().replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault>";
            status = 500;
        }
        sendEnvelope(exchange, status, answer);
    }

    private static String errType(String word) {
        return "<ErrType>" + word + "</ErrType>";
    }

    private void sendEnvelope(HttpExchange exchange, int status, String content) throws IOException {
        send(exchange, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + content + "</soap:Body></soap:Envelope>");
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        throw new IllegalArgumentException("No element in " + parent.getNodeName());
    }

    private static String param(Element op, String name) {
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) return n.getTextContent();
        }
        throw new IllegalArgumentException("Missing parameter " + name);
    }

    // Username and password come hex-encoded (Formats.ToHex of the string's bytes).
    private static boolean isUser(Map<String, String> known, String prefix, String usernameHex, String passwordHex) {
        String username = unhex(usernameHex);
        String password = username == null ? null : known.get(prefix + username);
        return password != null && password.equals(unhex(passwordHex));
    }

    private static String unhex(String hex) {
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return hex.length() % 2 == 0 ? new String(bytes, StandardCharsets.UTF_8) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // multipart/form-data with un, pwd (hex) and p text parts and the binaryFile part; answers
    // the new id, or a negative number, which the app reads as a failed upload.
    private void upload(HttpExchange exchange) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> parts = m.find() ? multipart(exchange.getRequestBody().readAllBytes(), m.group(1))
                : new HashMap<String, byte[]>();
        String answer;
        if (!parts.containsKey("un") || !parts.containsKey("pwd") || !parts.containsKey("p")
                || !text(parts.get("p")).matches("-?\\d+")
                || !isUser(users, Integer.parseInt(text(parts.get("p"))) + "\n", text(parts.get("un")), text(parts.get("pwd")))) {
            answer = "-1";
        } else if (!parts.containsKey("binaryFile")) {
            answer = "-2";
        } else {
            synchronized (this) {
                answer = String.valueOf(++lastID);
            }
            uploads.put(answer, parts.get("binaryFile"));
        }
        send(exchange, 200, "text/plain", answer);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = s.indexOf(delimiter);
        while (pos >= 0 && !s.startsWith("--", pos + delimiter.length())) {
            int start = s.indexOf("\r\n", pos) + 2;
            int end = s.indexOf("\r\n" + delimiter, start);
            int headEnd = s.indexOf("\r\n\r\n", start);
            if (end < 0 || headEnd < 0 || headEnd > end) break;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(s.substring(start, headEnd));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, end));
            pos = end + 2;
        }
        return parts;
    }

    // WFS GetFeature: the typeName's GeoJSON, only the features whose properties equal every
    // PropertyIsEqualTo of the OGC filter.
    private void overlay(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Query parameter names are matched case-sensitively here, so only an exact "typeName"
            // or "filter" is found. The OGC key-value encoding treats parameter names as
            // case-insensitive, so a WFS server would also accept "TYPENAME" or "FILTER".
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        File file = new File(geoJsonDir, query.get("typeName") + ".json");
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Unknown typeName");
            return;
        }
        Map<String, String> equal = new HashMap<String, String>();
        if (query.containsKey("filter")) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document filter = factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(query.get("filter").getBytes(StandardCharsets.UTF_8)));
            // Every PropertyIsEqualTo in the filter counts as one more condition that must hold,
            // wherever it sits, even inside Or or Not. Any other Filter Encoding operator, such as
            // PropertyIsLike or BBOX, is ignored. A WFS server applies And, Or and Not as written
            // and evaluates the other operators too.
            NodeList terms = filter.getElementsByTagNameNS("*", "PropertyIsEqualTo");
            for (int i = 0; i < terms.getLength(); i++) {
                Element term = (Element) terms.item(i);
                equal.put(term.getElementsByTagNameNS("*", "PropertyName").item(0).getTextContent(),
                        term.getElementsByTagNameNS("*", "Literal").item(0).getTextContent());
            }
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray features = json.getJSONArray("features");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < features.length(); i++) {
            JSONObject properties = features.getJSONObject(i).optJSONObject("properties");
            boolean match = true;
            for (Map.Entry<String, String> e : equal.entrySet()) {
                match &= properties != null && properties.has(e.getKey())
                        && String.valueOf(properties.get(e.getKey())).equals(e.getValue());
            }
            if (match) kept.put(features.get(i));
        }
        json.put("features", kept);
        // The answer is always GeoJSON of the stored file, whatever outputFormat the query names,
        // and any other query parameter is ignored. A WFS server without outputFormat answers in
        // GML.
        send(exchange, 200, "application/json", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
