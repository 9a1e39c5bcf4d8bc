package apis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jp.zensazo.analyze.container.loader.FileDocumentLoader;

/**
 * Stand-in for the APIS search server, which can't be had here. It serves the documents of a file
 * in FileDocumentLoader's format and answers APISDocumentLoader's two POST requests:
 * {@code <entryPoint>/document} (the ids of the documents whose date lies within from..to and
 * whose attributes equal the other form fields, at most limit) and
 * {@code <entryPoint>/documentByDocumentId} (the fetchAttribute attributes of each documentId).
 *
 * Usage: APISStubServer [documents file] [port, 8089 if left out]
 */
public class APISStubServer {
    private Map<String, Map<String, String>> docs = new LinkedHashMap<String, Map<String, String>>();
    private HttpServer server;

    public APISStubServer(String file, int port) throws IOException {
        Properties props = new Properties();
        props.setProperty(FileDocumentLoader.class.getName() + ".filename", file);
        FileDocumentLoader loader = new FileDocumentLoader();
        loader.initializeLoader(props, null);
        List<Map<String, String>> buf = new ArrayList<Map<String, String>>();
        while (loader.hasMore()) {
            loader.fetchDocument(256, buf);
        }
        loader.finalizeLoader();
        for (Map<String, String> doc : buf) {
            docs.put(doc.get("documentid"), doc);
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        APISStubServer s = new APISStubServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("APIS stand-in: http://localhost:" + s.getPort() + "/apis (" + s.docs.size() + " documents)");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = field.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><documents>");
        if (ex.getRequestURI().getPath().endsWith("/documentByDocumentId")) {
            for (String id : form.get("documentId").split("\t")) {
                Map<String, String> doc = docs.get(id);
                if (doc == null) {
                    continue;
                }
                xml.append("<document><attributes>");
                for (String name : form.get("fetchAttribute").split(",")) {
                    if (doc.get(name) != null) {
                        xml.append("<attribute name=\"").append(escape(name)).append("\">")
                            .append(escape(doc.get(name))).append("</attribute>");
                    }
                }
                xml.append("</attributes></document>");
            }
        } else {
            int limit = Integer.parseInt(form.remove("limit"));
            String from = form.remove("from");
            String to = form.remove("to");
            form.remove("fetchAttribute");
            // Dates compare as text; "to" takes in every date that begins with it.
            for (Map<String, String> doc : docs.values()) {
                String date = doc.get("date");
                if (limit > 0 && date.compareTo(from) >= 0
                        && date.substring(0, Math.min(date.length(), to.length())).compareTo(to) <= 0
                        && doc.entrySet().containsAll(form.entrySet())) {
                    xml.append("<document><documentId>").append(escape(doc.get("documentid")))
                        .append("</documentId></document>");
                    limit--;
                }
            }
        }
        byte[] body = xml.append("</documents>").toString().getBytes(StandardCharsets.UTF_8);

        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("deflate")) {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                out.write(body);
            }
            body = deflated.toByteArray();
            ex.getResponseHeaders().set("Content-encoding", "deflate");
        }
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
