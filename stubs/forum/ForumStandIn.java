/*
 * Stand-in for the forum's servers, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers the calls of the app (login, notification counts and lists, a forum's folders,
 * photo uploads by REST and SOAP, push tokens) from its own state, seeded from seed.txt beside
 * this file. Notification times in the seed are minutes before the stand-in starts, so they stay
 * within the app's 7-day window. It prints a line for each call it serves. Not the app's code.
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class ForumStandIn {
    private static final DateTimeFormatter DTMIN = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public static class User {
        public String id, name, password, token, serviceToken, expires, deviceToken;
    }

    public static class Notification {
        public String user, type, id, from, title, messageId, community;
        public LocalDateTime time;
    }

    public static class Discussion {
        public String id, folder, title, text;
        public byte[] photo;
        public final List<Discussion> messages = new ArrayList<>();
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final Map<String, Map<String, String>> forums = new LinkedHashMap<>();
    public final Map<String, Discussion> discussions = new LinkedHashMap<>();
    private int nextId = 100;
    private final HttpServer server;

    public ForumStandIn() throws IOException {
        LocalDateTime start = LocalDateTime.now();
        try (BufferedReader seed = new BufferedReader(new InputStreamReader(
                ForumStandIn.class.getResourceAsStream("seed.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = seed.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f[0].equals("user")) {
                    User user = new User();
                    user.id = f[1];
                    user.name = f[2];
                    user.password = f[3];
                    users.put(user.id, user);
                } else if (f[0].equals("notification")) {
                    Notification n = new Notification();
                    n.user = f[1];
                    n.type = f[2];
                    n.id = f[3];
                    n.time = start.minusMinutes(Long.parseLong(f[4]));
                    n.from = f[5];
                    n.title = f[6];
                    n.messageId = f[7];
                    n.community = f[8];
                    notifications.add(n);
                } else if (f[0].equals("folder")) {
                    forums.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], f[3]);
                } else if (f[0].equals("discussion")) {
                    Discussion d = new Discussion();
                    d.id = f[1];
                    d.folder = f[2];
                    d.title = f[3];
                    discussions.put(d.id, d);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The root that the app's two server addresses point at. */
    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().toLowerCase();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            if (path.endsWith("/restffzservice/login")) answer = login(q);
            else if (path.endsWith("/service/ntf.ashx")) answer = notifications(q);
            else if (path.endsWith("/restforumservice/forumauth")) answer = folders(q);
            else if (path.endsWith("/restforumservice/discussioneaddconfoto")) answer = newDiscussion(q, body);
            else if (path.endsWith("/forumservice.asmx")) answer = soap(body);
            else if (path.endsWith("/service/push.ashx")) answer = push(q);
            else throw new IllegalArgumentException("no such call");
        } catch (SecurityException e) {
            status = 403;
            answer = e.getMessage();
        } catch (Exception e) {
            status = path.endsWith(".asmx") ? 500 : 404;
            answer = path.endsWith(".asmx") ? fault(e.getMessage()) : e.getMessage();
        }
        System.out.println("forum stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String login(Map<String, String> q) {
        for (User user : users.values()) {
            if (user.name.equals(q.get("usr")) && user.password.equals(q.get("pwd"))) {
                user.token = UUID.randomUUID().toString();
                user.serviceToken = UUID.randomUUID().toString();
                user.expires = LocalDateTime.now().plusDays(30).format(DateTimeFormatter.ofPattern("yyMMdd"));
                return "{\"IDUtente\":\"" + user.id + "\",\"token\":\"" + user.token
                        + "\",\"servicetoken\":\"" + user.serviceToken + "\",\"DateExipred\":\"" + user.expires
                        + "\",\"UrlAvatar\":\"" + root() + "avatar/" + user.id + ".jpg\",\"ffzaac\":\"" + user.token + "\"}";
            }
        }
        return "{\"IDUtente\":\"0\"}";
    }

    /** a=5: counts by type 0 to 4; a=3 and a=4: the rows; both of what is newer than dtmin. */
    private String notifications(Map<String, String> q) {
        User user = users.get(q.get("idu"));
        if (user == null || user.serviceToken == null || !user.serviceToken.equals(q.get("tk"))
                || !user.expires.equals(q.get("tku"))) {
            throw new SecurityException("wrong token");
        }
        String dtmin = (q.getOrDefault("dtmin", "") + "00000000000000").substring(0, 14);
        LocalDateTime since = LocalDateTime.parse(dtmin, DTMIN);
        List<Notification> found = new ArrayList<>();
        for (Notification n : notifications) {
            if (n.user.equals(user.id) && n.time.isAfter(since)) found.add(n);
        }
        found.sort((a, b) -> b.time.compareTo(a.time));
        if ("5".equals(q.get("a"))) {
            int[] count = new int[5];
            for (Notification n : found) {
                int type = Integer.parseInt(n.type);
                if (type < 5) count[type]++;
            }
            return "({\"ntf0\":" + count[0] + ",\"ntf1\":" + count[1] + ",\"ntf2\":" + count[2]
                    + ",\"ntf3\":" + count[3] + ",\"ntf4\":" + count[4] + "})";
        }
        StringBuilder rows = new StringBuilder("[");
        for (Notification n : found) {
            if (rows.length() > 1) rows.append(',');
            rows.append("{\"Tipo\":\"").append(n.type).append("\",\"ID\":\"").append(n.id)
                    .append("\",\"Stato\":\"0\",\"Data\":\"").append(n.time.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")))
                    .append("\",\"Agg\":\"").append(n.from).append("\",\"Titolo\":\"").append(n.title)
                    .append("\",\"IDM\":\"").append(n.messageId).append("\",\"IDCOMUNITA\":\"").append(n.community).append("\"}");
        }
        return rows.append("]").toString();
    }

    private User session(String id, String token) {
        User user = users.get(id);
        if (user == null || user.token == null || !user.token.equals(token)) throw new SecurityException("wrong token");
        return user;
    }

    private String folders(Map<String, String> q) {
        session(q.get("IDU_AUTH"), q.get("token"));
        Map<String, String> folders = forums.get(q.get("f"));
        if (folders == null) throw new IllegalArgumentException("no such forum");
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, String> folder : folders.entrySet()) {
            list.append(folder.getKey()).append('#').append(folder.getValue()).append('#');
        }
        return "<string xmlns=\"http://tempuri.org/\">" + list + "</string>";
    }

    private boolean folderExists(String id) {
        for (Map<String, String> folders : forums.values()) {
            if (folders.containsKey(id)) return true;
        }
        return false;
    }

    private Discussion post(String folder, String title, String text, String photo) {
        Discussion d = new Discussion();
        d.id = String.valueOf(nextId++);
        d.folder = folder;
        d.title = title;
        d.text = text;
        d.photo = Base64.getMimeDecoder().decode(photo);
        return d;
    }

    private String newDiscussion(Map<String, String> q, String photo) {
        session(q.get("idu_auth"), q.get("token"));
        if (!folderExists(q.get("idc"))) throw new IllegalArgumentException("no such folder");
        Discussion d = post(q.get("idc"), q.get("Titolo"), q.get("Testo"), photo);
        discussions.put(d.id, d);
        return d.id;
    }

    /** SOAP 1.1: MessaggioAddConFoto adds a message with its photo to a discussion. */
    private String soap(String request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
        Element method = (Element) document.getElementsByTagNameNS(SOAP_ENV, "Body").item(0).getFirstChild();
        if (!method.getLocalName().equals("MessaggioAddConFoto")) throw new IllegalArgumentException("no such method");
        Map<String, String> p = new HashMap<>();
        for (org.w3c.dom.Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
            p.put(n.getLocalName(), n.getTextContent());
        }
        session(p.get("IDU_AUTH"), p.get("auth_token"));
        Discussion discussion = discussions.get(p.get("IDDISCUSSIONE"));
        if (discussion == null) throw new IllegalArgumentException("no such discussion");
        Discussion message = post(discussion.id, p.get("Titolo"), p.get("Testo"), p.get("allegato"));
        discussion.messages.add(message);
        String ns = method.getNamespaceURI();
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
                + "<MessaggioAddConFotoResponse xmlns=\"" + ns + "\"><MessaggioAddConFotoResult>" + message.id
                + "</MessaggioAddConFotoResult></MessaggioAddConFotoResponse></soap:Body></soap:Envelope>";
    }

    private static String fault(String reason) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
                + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + reason
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    private String push(Map<String, String> q) {
        User user = users.get(q.get("idu"));
        if (user == null || !user.password.equals(q.get("pw"))) throw new SecurityException("wrong password");
        user.deviceToken = q.get("dtoken");
        return "OK";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
