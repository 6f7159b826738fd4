/*
 * STAND-IN, not the real thing: a small working replacement of the Svn Gateway add-on's REST
 * service, which runs inside a Jira server that can't be had here. Written from the calls of
 * SvnPluginProClient alone. It keeps in memory what it is sent, per key, and prints one line per
 * request. Its data file (a properties file) names the keys it knows, and stands in for Jira's
 * issue store with one "issue.ABC-12=Status" line per issue.
 *
 * Start: java stubs/SvnGatewayStub.java PORT DATAFILE
 * then point SvnFeeder at it with: -s http://localhost:PORT/rest/1
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SvnGatewayStub implements HttpHandler {

    /**
     * One commit as the gateway keeps it; each path is "TYPE /path".
     */
    public record Commit(int rev, String author, String date, String message, List<String> paths) {
    }

    /**
     * What the gateway holds for one key.
     */
    public static class Repo {
        public volatile int dbRev;
        public String label;
        public String viewer;
        public final List<Commit> commits = new ArrayList<>();
    }

    public final Map<String, Repo> repos = new LinkedHashMap<>();
    public final Map<String, String> issues = new HashMap<>();
    private final HttpServer server;

    /**
     * Loads the data file and starts serving on localhost; port 0 takes a free port.
     */
    public SvnGatewayStub(int port, String dataFile) throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(in);
        }
        for (String key : data.getProperty("keys", "").split(",")) {
            if (!key.isBlank()) {
                repos.put(key.trim(), new Repo());
            }
        }
        for (String name : data.stringPropertyNames()) {
            if (name.startsWith("issue.")) {
                issues.put(name.substring("issue.".length()), data.getProperty(name));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null) ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode((kv.length > 1) ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String key = query.get("key");
        Repo repo = repos.get(key);
        String reply;
        String note = "";
        int code = 200;
        try {
            if (repo == null) {
                code = 404;
                reply = "<error>Unknown key: " + key + "</error>";
            } else if (exchange.getRequestURI().getPath().endsWith("/jiracheck")) {
                String issue = query.get("issue");
                String status = issues.get(issue);
                reply = (status == null) ? "{\"exists\":false}"
                        : "{\"exists\":true,\"currentKey\":\"" + json(issue) + "\",\"status\":\"" + json(status) + "\"}";
            } else {
                String method = exchange.getRequestMethod();
                if ("POST".equals(method)) {
                    Commit commit = readCommit(exchange.getRequestBody().readAllBytes());
                    repo.commits.add(commit);
                    repo.dbRev = commit.rev();
                    note = "kept " + commit;
                } else if ("PUT".equals(method)) {
                    if (query.containsKey("revno")) {
                        repo.dbRev = Integer.parseInt(query.get("revno"));
                        note = "db_rev set to " + repo.dbRev;
                    }
                    if (query.containsKey("repoLabel") || query.containsKey("repoViewer")) {
                        repo.label = query.get("repoLabel");
                        repo.viewer = query.get("repoViewer");
                        note = "label " + repo.label + ", viewer " + repo.viewer;
                    }
                } else if ("DELETE".equals(method)) {
                    repo.commits.clear();
                    repo.dbRev = 0;
                    note = "all commits deleted";
                }
                reply = "<rest db_rev=\"" + repo.dbRev + "\"/>";
            }
        } catch (Exception ex) {
            code = 400;
            reply = "<error>" + ex.getMessage() + "</error>";
        }
        System.out.println(exchange.getRequestMethod() + " key=" + key + ": " + note + " -> " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Commit readCommit(byte[] xml) throws Exception {
        Element main = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        List<String> paths = new ArrayList<>();
        NodeList pathNodes = main.getElementsByTagName("path");
        for (int i = 0; i < pathNodes.getLength(); i++) {
            Element path = (Element) pathNodes.item(i);
            paths.add(path.getAttribute("type") + " " + path.getTextContent());
        }
        return new Commit(Integer.parseInt(main.getAttribute("rev")), text(main, "author"), text(main, "date"),
                text(main, "message"), paths);
    }

    private static String text(Element main, String name) {
        return main.getElementsByTagName(name).item(0).getTextContent();
    }

    private static String json(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        SvnGatewayStub stub = new SvnGatewayStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("Svn Gateway stand-in on http://localhost:" + stub.getPort() + "/rest/1, keys "
                + stub.repos.keySet() + ", issues " + stub.issues);
    }
}
