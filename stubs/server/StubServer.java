// Stub server: a stand-in for three outside servers the app talks to, so that it runs on this machine alone:
//   - the magazine server  http://www.magazine.example/ (iphone/iphone_interface.php?action=..., images, apk,
//     /empty: an empty answer)
//   - the NetEase microblog server  https://api.t.163.com/ (oauth2 and the ConstUrl paths)
//   - the Baidu page  http://www.baidu.com/
// Its answers are computed from a data file (format at the top of stubs/server/data.txt); the NetEase codes,
// tokens and posts and the feedback messages are kept in memory. JDK only, run without a build step:
//   java stubs/server/StubServer.java stubs/server/data.txt [keystore.jks]
// It binds 127.0.0.1:80 (http: magazine host and www.baidu.com, told apart by the Host header) and, when a
// keystore is given (password "changeit"), 127.0.0.1:443 (https: api.t.163.com). The ports can be changed with
// the environment variables STUB_HTTP_PORT and STUB_HTTPS_PORT. stubs/server/start.sh makes the keystore.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String BASE = "http://www.magazine.example";
    static final String UID = "10001";

    record Article(String id, String date, String type, String classId, String image, String title,
                   List<String[]> content) {}

    // the data file
    static final Map<String, String> classes = new HashMap<>();
    static final List<Article> articles = new ArrayList<>(); // newest first
    static final Map<String, Article> byId = new HashMap<>();
    static final List<String[]> focus = new ArrayList<>(), apps = new ArrayList<>();
    static final List<String> sizes = new ArrayList<>();
    static String adLink = "";
    static String[] update;

    // kept in memory
    static final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    static final Set<String> codes = ConcurrentHashMap.newKeySet();
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final List<Map<String, Object>> posts = new ArrayList<>(); // newest first

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java stubs/server/StubServer.java DATAFILE [KEYSTORE.jks]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        load(Path.of(args[0]));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port("STUB_HTTP_PORT", 80)), 0);
        http.createContext("/", ex -> handle(ex, false));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        if (args.length > 1) {
            char[] pw = "changeit".toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(args[1]), pw), pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port("STUB_HTTPS_PORT", 443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", ex -> handle(ex, true));
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        System.out.println("stub server ready");
    }

    static int port(String env, int def) {
        String v = System.getenv(env);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    static void load(Path file) throws IOException {
        Map<String, Integer> fields = Map.of("class", 3, "article", 7, "content", 4,
                "focus", 6, "size", 2, "ad", 2, "app", 4, "update", 4);
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String kind = line.split("\\|", 2)[0];
            String[] f = line.split("\\|", fields.getOrDefault(kind, 1));
            if (!fields.containsKey(kind) || f.length != fields.get(kind))
                throw new IllegalArgumentException("bad data line: " + line);
            switch (kind) {
                case "class" -> classes.put(f[1], f[2]);
                case "article" -> {
                    Article a = new Article(f[1], f[2], f[3], f[4], f[5], f[6], new ArrayList<>());
                    articles.add(a);
                    byId.put(a.id(), a);
                }
                case "content" -> byId.get(f[1]).content().add(new String[] {f[2], f[3]});
                case "focus" -> focus.add(f);
                case "size" -> sizes.add(f[1]);
                case "ad" -> adLink = f[1];
                case "app" -> apps.add(f);
                case "update" -> update = f;
            }
        }
        articles.sort(Comparator.comparing(Article::date).reversed()); // stable: file order within a day
    }

    static void handle(HttpExchange ex, boolean https) {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            // The Baidu host gets the same fixed page for every path and query, unlike the real
            // site, which serves search results.
            if (https) netease(ex, path, p);
            else if (host.equals("www.baidu.com")) send(ex, 200, html("百度一下", "<p>baidu stand-in</p>"));
            else magazine(ex, path, p);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, json(obj("isSuccess", false)));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // query and form body, split at '&' (so "&&" works too), UTF-8 url-decoded
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String s : List.of(String.valueOf(ex.getRequestURI().getRawQuery()), body)) {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        }
        return p;
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- magazine host

    static void magazine(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        Matcher image = Pattern.compile("/images/([\\w-]+)\\.png").matcher(path);
        Matcher page = Pattern.compile("/article/(\\w+)\\.html").matcher(path);
        if (path.equals("/iphone/iphone_interface.php")) action(ex, p);
        else if (image.matches()) send(ex, 200, "image/png", png(image.group(1)));
        else if (path.equals("/download/gq.apk"))
            send(ex, 200, "application/vnd.android.package-archive",
                    ("stub apk " + update[1] + "\n").repeat(512).getBytes(StandardCharsets.UTF_8));
        else if (path.equals("/netease/callback")) send(ex, 200, html("NetEase", "<p>authorized</p>"));
        else if (path.equals("/ad.html")) send(ex, 200, html("广告", "<p>advertisement stand-in</p>"));
        else if (path.equals("/empty")) send(ex, 200, "text/plain", new byte[0]); // an empty answer
        else if (page.matches() && byId.containsKey(page.group(1))) {
            Article a = byId.get(page.group(1));
            StringBuilder b = new StringBuilder("<h1>" + esc(a.title()) + "</h1>");
            for (String[] c : a.content()) b.append("<img src=\"").append(img(c[0])).append("\"><p>").append(esc(c[1])).append("</p>");
            send(ex, 200, html(a.title(), b.toString()));
        } else send(ex, 404, html("404", "<p>not found</p>"));
    }

    static void action(HttpExchange ex, Map<String, String> p) throws IOException {
        String action = String.valueOf(p.get("action"));
        switch (action) {
            case "bookCover_android" -> send(ex, 200, json(covers("cover_")));
            case "advertisement_android" -> {
                Map<String, Object> m = covers("ad_");
                m.put("link", adLink);
                send(ex, 200, json(m));
            }
            case "hotArticles" -> {
                int count = num(p.get("count"), focus.size());
                List<Object> list = new ArrayList<>();
                for (String[] f : focus.subList(0, Math.max(0, Math.min(count, focus.size()))))
                    list.add(obj("id", f[1], "type", f[2], "title", f[5], "imageUrl", img(f[3]), "adUrl", f[4]));
                send(ex, 200, json(obj("isSuccess", true, "articles", list)));
            }
            case "articles" -> {
                Map<String, List<Object>> days = new LinkedHashMap<>(); // newest date first
                for (Article a : list(String.valueOf(num(p.get("classID"), 0))))
                    days.computeIfAbsent(a.date(), d -> new ArrayList<>()).add(item(a));
                List<String> dates = new ArrayList<>(days.keySet());
                int dayCount = Math.max(1, num(p.get("dayCount"), 1));
                int pages = Math.max(1, (dates.size() + dayCount - 1) / dayCount);
                int from = Math.min(dates.size(), Math.max(0, (num(p.get("pageIndex"), 1) - 1) * dayCount));
                List<Object> dated = new ArrayList<>();
                for (String d : dates.subList(from, Math.min(dates.size(), from + dayCount)))
                    dated.add(obj("date", d, "articles", days.get(d)));
                send(ex, 200, json(obj("isSuccess", true, "pagesCount", pages, "articles", obj("articlesDated", dated))));
            }
            case "article" -> {
                Article a = byId.get(p.get("id"));
                if (a == null) {
                    send(ex, 200, json(obj("isSuccess", false)));
                    break;
                }
                Map<String, Object> m = item(a);
                m.put("url", BASE + "/article/" + a.id() + ".html");
                List<Object> content = new ArrayList<>();
                for (String[] c : a.content()) content.add(obj("imageUrl", img(c[0]), "text", c[1]));
                m.put("content", content);
                List<Article> l = list("1".equals(p.get("location")) ? "0" : a.classId());
                int i = l.indexOf(a);
                neighbour(m, "next", i > 0 ? l.get(i - 1) : null);
                neighbour(m, "last", i + 1 < l.size() ? l.get(i + 1) : null);
                send(ex, 200, json(obj("isSuccess", true, "article", m)));
            }
            case "recommands_android" -> {
                List<Object> list = new ArrayList<>();
                for (String[] a : apps) list.add(obj("name", a[1], "imageURL", img(a[2]), "url", a[3]));
                send(ex, 200, json(list));
            }
            case "update_android" ->
                    send(ex, 200, json(obj("isSuccess", true, "version", update[1], "url", update[2], "description", update[3])));
            case "feedback" -> {
                if (ex.getRequestMethod().equals("POST")) {
                    feedback.add(String.valueOf(p.get("message")));
                    send(ex, 200, html("意见反馈", "<p>谢谢您的意见！</p><p>messages kept: " + feedback.size() + "</p>"));
                } else {
                    send(ex, 200, html("意见反馈", "<form method=\"post\" action=\"/iphone/iphone_interface.php?action=feedback\">"
                            + "<textarea name=\"message\" rows=\"6\"></textarea><br><input type=\"submit\" value=\"提交\"></form>"));
                }
            }
            default -> send(ex, 200, json(obj("isSuccess", false)));
        }
    }

    static Map<String, Object> covers(String prefix) {
        Map<String, Object> m = obj("isSuccess", true);
        for (String s : sizes) m.put("bookCover_" + s, img(prefix + s));
        return m;
    }

    static List<Article> list(String classId) {
        List<Article> l = new ArrayList<>();
        for (Article a : articles) if (classId.equals("0") || a.classId().equals(classId)) l.add(a);
        return l;
    }

    static Map<String, Object> item(Article a) {
        return obj("id", a.id(), "type", a.type(), "title", a.title(), "imageUrl", img(a.image()),
                "classes", obj("id", a.classId(), "name", classes.getOrDefault(a.classId(), "")));
    }

    static void neighbour(Map<String, Object> m, String side, Article n) {
        m.put("is" + side, n == null ? 0 : 1);
        if (n == null) return;
        m.put(side + "id", n.id());
        m.put(side + "type", n.type());
        m.put(side + "title", n.title());
    }

    static int num(String s, int def) {
        try {
            return (int) Float.parseFloat(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    static String img(String name) {
        return BASE + "/images/" + name + ".png";
    }

    // a solid PNG, WxH from the name (else 120x90), colour from the name
    static byte[] png(String name) throws IOException {
        Matcher m = Pattern.compile("(\\d{1,4})x(\\d{1,4})").matcher(name);
        int w = 120, h = 90;
        if (m.find()) {
            w = Math.max(1, Integer.parseInt(m.group(1)));
            h = Math.max(1, Integer.parseInt(m.group(2)));
        }
        int c = name.hashCode();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(64 + (c & 0x7f), 64 + (c >> 8 & 0x7f), 64 + (c >> 16 & 0x7f)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- NetEase host

    static void netease(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        switch (path) {
            // An OAuth2 server signs the user in and checks client_id before issuing a code. This
            // one redirects at once with a fresh code for any caller that gives redirect_uri.
            case "/oauth2/authorize" -> {
                String r = p.get("redirect_uri");
                if (r == null) {
                    send(ex, 400, json(obj("error", "redirect_uri missing")));
                    return;
                }
                // no_uid=1 (a test's switch): the token answer for this code leaves out "uid"
                String code = (p.containsKey("no_uid") ? "nouid" : "") + UUID.randomUUID().toString().replace("-", "");
                codes.add(code);
                String to = r + (r.contains("?") ? "&" : "?") + "code=" + code;
                send(ex, 200, "<html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0;url="
                        + esc(to) + "\"></head><body><p>NetEase stand-in: authorized</p><a href=\"" + esc(to)
                        + "\">continue</a></body></html>");
            }
            case "/oauth2/access_token" -> {
                // Only the code is checked, and it can be used once. Client credentials and
                // redirect_uri, which OAuth2 servers check on this call, are not looked at.
                if (p.get("code") == null || !codes.remove(p.get("code"))) {
                    send(ex, 400, json(obj("error", "invalid_grant")));
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                // expires_in says 3600, but tokens stay valid until the server stops, and no path
                // here accepts the refresh token.
                Map<String, Object> answer = obj("uid", UID, "access_token", token,
                        "refresh_token", UUID.randomUUID().toString().replace("-", ""), "expires_in", "3600");
                if (p.get("code").startsWith("nouid")) answer.remove("uid");
                send(ex, 200, json(answer));
            }
            case "/account/verify_credentials.json", "/statuses/update.json",
                    "/statuses/home_timeline.json", "/statuses/public_timeline.json" -> {
                // Any token issued earlier works for all four paths. The real API's per-call
                // rules, such as rate limits or scopes, are not imitated.
                if (p.get("access_token") == null || !tokens.contains(p.get("access_token"))) {
                    send(ex, 401, json(obj("error", "unauthorized")));
                    return;
                }
                synchronized (posts) {
                    if (path.startsWith("/account/")) send(ex, 200, json(obj("id", UID, "screen_name", "stub_user")));
                    else if (!path.equals("/statuses/update.json")) send(ex, 200, json(posts));
                    else if (p.get("status") == null || p.get("status").isEmpty())
                        send(ex, 400, json(obj("error", "status missing")));
                    else {
                        Map<String, Object> post = obj("id", String.valueOf(posts.size() + 1), "text", p.get("status"));
                        posts.add(0, post);
                        send(ex, 200, json(post));
                    }
                }
            }
            default -> send(ex, 404, json(obj("error", "not found")));
        }
    }

    // ---- output

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // JSON; every character outside printable ASCII is written as \\uXXXX, so the answer reads the same
    // whatever charset the reader assumes
    static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            List<String> l = new ArrayList<>();
            m.forEach((k, v) -> l.add(json(k) + ":" + json(v)));
            return "{" + String.join(",", l) + "}";
        }
        if (o instanceof List<?> list) {
            List<String> l = new ArrayList<>();
            for (Object v : list) l.add(json(v));
            return "[" + String.join(",", l) + "]";
        }
        if (!(o instanceof String s)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String html(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8",
                text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
