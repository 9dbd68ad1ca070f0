/*
 * Each reply from /statuses/ here is form-encoded id and source fields (see the reply built in
 * status), whereas the Weibo API answers a posted status with a JSON or XML status object.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the app talks to and that can't be had here: its own backend
 * (api.greetings.example:8087), the ad server (www.adserver.example), the Weibo API
 * (api.weibo.example, for the SDK stand-in in stubs/src) and the download hosts of the upgrade
 * and the recommended apps. It listens on 127.0.0.1 at ports 8087 and 80; stubs/hosts sends the
 * host names there. Every reply is computed from the request and the data files in stubs/data.
 * Tests start it in-process with {@link #get()}; {@link #main} runs it alone.
 */
public final class StandInServer {
    public static final int PAGE_SIZE = 10;
    public static final int USERS_PER_PAGE = 200;

    private static StandInServer instance;

    /** Subject rows: id, name, flag, orderNo, lastUpdateTime, contentLastUpdateTime. */
    private final List<String[]> subjects = new ArrayList<>();
    /** Blessing rows: id, subjectId, has image, content. */
    private final List<String[]> blessings = new ArrayList<>();
    private final List<String[]> users = new ArrayList<>();
    private final List<String[]> ads = new ArrayList<>();
    private String tags;
    private final byte[] image;
    private String[] version;
    private String splashFlag;
    private String[] adConfig;
    private int adIndex;

    /** What the server was told: suggestions, Weibo posts, ad clicks. */
    public final List<String> advice = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    public final List<Long> adClicks = Collections.synchronizedList(new ArrayList<Long>());
    /** When set, replies are sent chunked, without a length, as dynamic pages often are. */
    public volatile boolean chunked;

    private final File data;

    private StandInServer(File data) throws IOException {
        this.data = data;
        image = Files.readAllBytes(new File(data, "image.png").toPath());
        reset();
    }

    /** Reloads the data files and forgets what the server was told. */
    public synchronized void reset() throws IOException {
        subjects.clear();
        subjects.addAll(rows(new File(data, "subjects.txt")));
        blessings.clear();
        blessings.addAll(rows(new File(data, "blessings.txt")));
        users.clear();
        users.addAll(rows(new File(data, "users.txt")));
        List<String[]> adRows = rows(new File(data, "ads.txt"));
        adConfig = adRows.remove(0);
        ads.clear();
        ads.addAll(adRows);
        adIndex = 0;
        version = rows(new File(data, "version.txt")).get(0);
        splashFlag = rows(new File(data, "splash.txt")).get(0)[0];
        tags = new String(Files.readAllBytes(new File(data, "tags.txt").toPath()), StandardCharsets.UTF_8).trim();
        advice.clear();
        posts.clear();
        adClicks.clear();
        chunked = false;
    }

    private static List<String[]> rows(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    /** Starts the server once per JVM, from the data in stubs/data, and returns it. */
    public static synchronized StandInServer get() throws IOException {
        if (instance == null) {
            instance = new StandInServer(new File("stubs/data"));
            ExecutorService pool = Executors.newCachedThreadPool();
            for (int port : new int[] { 8087, 80 }) {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                http.createContext("/", instance::handle);
                http.setExecutor(pool);
                http.start();
            }
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        get();
        System.out.println("stand-in server on 127.0.0.1:8087 and 127.0.0.1:80");
    }

    /** Adds a list subject with one blessing, changed after every other subject. */
    public synchronized void addSubject(int id, String name, int blessingId, String content) {
        long time = latestUpdate();
        subjects.add(new String[] { "" + id, name, "0", "" + (subjects.size() + 1), "" + (time + 1000), "" + (time + 1000) });
        blessings.add(new String[] { "" + blessingId, "" + id, "0", content });
    }

    public synchronized void setVersion(String number, String desc) {
        version = new String[] { number, desc };
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            Map<String, String> q = query(raw);
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            Reply reply;
            synchronized (this) {
                reply = route(ex, path, raw, q, host);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(reply.status, chunked ? 0 : reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        } catch (RuntimeException e) {
            byte[] msg = e.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, msg.length);
            ex.getResponseBody().write(msg);
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String path, String raw, Map<String, String> q, String host)
            throws IOException {
        if (path.equals("/t/loadStartPicture.jhtml")) {
            return xml("<loading><icon_uri>" + host + "/splash/1.png</icon_uri><flag>" + splashFlag
                    + "</flag></loading>");
        }
        if (path.equals("/t/findPushSubjectList/1.jhtml")) {
            return subjectList(Long.parseLong(q.get("lastUpdateTime")), host);
        }
        if (path.equals("/t/findSubjectContentList.jhtml")) {
            return blessPage(q.get("subjectId"), Integer.parseInt(q.get("minId")), host);
        }
        if (path.equals("/t/findSearchTagsList.jhtml")) {
            return new Reply(200, "text/plain; charset=UTF-8", tags.getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("/t/findSearchList.jhtml")) {
            return search(q.get("key"), Integer.parseInt(q.get("minId")), Integer.parseInt(q.get("flag")), host);
        }
        if (path.equals("/t/findVersion.jhtml")) {
            return xml("<version><number>" + version[0] + "</number><desc>" + version[1] + "</desc><url>"
                    + host + "/apk/aizhufu.apk</url></version>");
        }
        if (path.equals("/t/adviceContent.jhtml")) {
            advice.add(q.get("content") + "|" + q.get("tel"));
            return text("ok");
        }
        if (path.equals("/t/weiboFriendList.jhtml") || path.equals("/t/weiboFollowList.jhtml")) {
            return userPage(q, path.contains("Friend") ? 4 : 5);
        }
        if (path.startsWith("/engine/android/")) {
            return ad(URLDecoder.decode(raw.substring(raw.indexOf('=') + 1), "UTF-8"));
        }
        if (path.equals("/oauth/access_token")) {
            Map<String, String> form = query(body(ex));
            for (String[] u : users) {
                if (u[0].equals(form.get("username")) && u[1].equals(form.get("password"))) {
                    return text("oauth_token=" + token(u, "tk") + "&oauth_token_secret=" + token(u, "ts")
                            + "&user_id=" + u[2] + "&screen_name=" + URLEncoder.encode(u[3], "UTF-8"));
                }
            }
            return new Reply(401, "text/plain", "refused".getBytes());
        }
        if (path.startsWith("/statuses/")) {
            return status(ex, path);
        }
        if (path.matches("/splash/1\\.png|/icons/\\d+\\.png")) {
            return png();
        }
        Matcher img = Pattern.compile("/img/(small/)?(\\d+)\\.png").matcher(path);
        if (img.matches() && blessing(img.group(2)) != null && blessing(img.group(2))[2].equals("1")) {
            return png();
        }
        if (path.endsWith(".apk")) {
            return new Reply(200, "application/vnd.android.package-archive",
                    ("stand-in package " + path).getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(404, "text/plain", "not found".getBytes());
    }

    private Reply subjectList(long after, String host) {
        StringBuilder sb = new StringBuilder("<subjects>");
        sb.append("<sys_date_time>").append(latestUpdate()).append("</sys_date_time>");
        for (String[] s : subjects) {
            if (Long.parseLong(s[4]) > after) {
                sb.append("<subject><id>").append(s[0]).append("</id><name>").append(s[1])
                        .append("</name><icon_uri>").append(host).append("/icons/").append(s[0])
                        .append(".png</icon_uri><flag>").append(s[2]).append("</flag><updateFlag>0</updateFlag>")
                        .append("<isShow>1</isShow><lastUpdateTime>").append(s[4]).append("</lastUpdateTime>")
                        .append("<contentLastUpdateTime>").append(s[5]).append("</contentLastUpdateTime><orderNo>")
                        .append(s[3]).append("</orderNo><total_count>").append(inSubject(s[0]).size())
                        .append("</total_count></subject>");
            }
        }
        return xml(sb.append("</subjects>").toString());
    }

    /** The newest lastUpdateTime of all subjects: the list's sys_date_time. */
    private long latestUpdate() {
        long time = 0;
        for (String[] s : subjects) {
            time = Math.max(time, Long.parseLong(s[4]));
        }
        return time;
    }

    private List<String[]> inSubject(String subjectId) {
        List<String[]> rows = new ArrayList<>();
        for (String[] b : blessings) {
            if (b[1].equals(subjectId)) {
                rows.add(b);
            }
        }
        rows.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
        return rows;
    }

    private String[] blessing(String id) {
        for (String[] b : blessings) {
            if (b[0].equals(id)) {
                return b;
            }
        }
        return null;
    }

    private Reply blessPage(String subjectId, int minId, String host) {
        List<String[]> rows = inSubject(subjectId);
        String contentTime = "0";
        for (String[] s : subjects) {
            if (s[0].equals(subjectId)) {
                contentTime = s[5];
            }
        }
        StringBuilder sb = new StringBuilder("<blesses><total_count>" + rows.size() + "</total_count><sys_date_time>"
                + contentTime + "</sys_date_time>");
        int n = 0;
        for (String[] b : rows) {
            if ((minId <= 0 || Integer.parseInt(b[0]) < minId) && n++ < PAGE_SIZE) {
                sb.append(blessXml(b, host, true));
            }
        }
        return xml(sb.append("</blesses>").toString());
    }

    private static String blessXml(String[] b, String host, boolean parent) {
        return "<bless><id>" + b[0] + "</id><content>" + b[3] + "</content>"
                + (b[2].equals("1") ? "<icon_uri>" + host + "/img/small/" + b[0] + ".png</icon_uri>" : "")
                + (parent ? "<parent_id>" + b[1] + "</parent_id>" : "") + "</bless>";
    }

    /** flag 0: the page below minId (all from the top for 0); flag 1: the page just above minId. */
    private Reply search(String key, int minId, int flag, String host) {
        List<String[]> hits = new ArrayList<>();
        for (String[] b : blessings) {
            if (b[3].contains(key)) {
                hits.add(b);
            }
        }
        hits.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
        List<String[]> page = new ArrayList<>();
        for (String[] b : hits) {
            int id = Integer.parseInt(b[0]);
            if (flag == 0 && (minId <= 0 || id < minId)) {
                page.add(b);
            } else if (flag == 1 && id > minId) {
                page.add(b);
            }
        }
        if (flag == 1) {
            page = page.subList(Math.max(0, page.size() - PAGE_SIZE), page.size());
        } else {
            page = page.subList(0, Math.min(PAGE_SIZE, page.size()));
        }
        StringBuilder sb = new StringBuilder("<r><total_count>" + hits.size() + "</total_count>");
        for (String[] b : page) {
            sb.append(blessXml(b, host, false));
        }
        return xml(sb.append("</r>").toString());
    }

    private static String token(String[] user, String prefix) {
        return prefix + Long.toHexString(user[0].hashCode() * 31L + user[2].hashCode());
    }

    private String[] userOf(String token) {
        for (String[] u : users) {
            if (token(u, "tk").equals(token)) {
                return u;
            }
        }
        return null;
    }

    private Reply userPage(Map<String, String> q, int column) {
        String[] user = userOf(q.get("token"));
        if (user == null || !token(user, "ts").equals(q.get("tokenSecret"))) {
            return new Reply(401, "text/plain", "refused".getBytes());
        }
        int total = Integer.parseInt(user[column]);
        int page = Integer.parseInt(q.get("pageNo"));
        StringBuilder sb = new StringBuilder("<users><total>" + total + "</total>");
        String label = column == 4 ? "好友" : "粉丝";
        for (int i = (page - 1) * USERS_PER_PAGE + 1; i <= Math.min(total, page * USERS_PER_PAGE); i++) {
            sb.append("<u><i>").append(Long.parseLong(user[2]) * 1000 + column * 10000000L + i)
                    .append("</i><n>").append(label).append(i).append("</n></u>");
        }
        return xml(sb.append("</users>").toString());
    }

    private Reply ad(String json) {
        Matcher action = Pattern.compile("\"actionId\":(\\d+)").matcher(json);
        int actionId = action.find() ? Integer.parseInt(action.group(1)) : 0;
        if (actionId == 1) {
            return text("{\"textColor\":\"" + adConfig[0] + "\",\"backgroundColor\":\"" + adConfig[1]
                    + "\",\"refresh\":" + adConfig[2] + "}");
        }
        if (actionId == 2) {
            String[] ad = ads.get(adIndex++ % ads.size());
            return text("{\"text\":\"" + ad[0] + "\",\"bidId\":" + ((adIndex - 1) % ads.size() + 1)
                    + ",\"targetUrl\":\"" + ad[1] + "\"}");
        }
        if (actionId == 3) {
            Matcher bid = Pattern.compile("\"bidId\":(\\d+)").matcher(json);
            adClicks.add(bid.find() ? Long.parseLong(bid.group(1)) : 0L);
            return text("{\"recorded\":true}");
        }
        return new Reply(400, "text/plain", "unknown action".getBytes());
    }

    private Reply status(HttpExchange ex, String path) throws IOException {
        Matcher auth = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(
                String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        String[] user = auth.find() ? userOf(auth.group(1)) : null;
        if (user == null) {
            return new Reply(401, "text/plain", "refused".getBytes());
        }
        String body = body(ex);
        String post;
        if (path.equals("/statuses/upload")) {
            Matcher m = Pattern.compile("name=\"status\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
            int imageStart = body.indexOf("\r\n\r\n", body.indexOf("name=\"pic\"")) + 4;
            int imageBytes = body.lastIndexOf("\r\n--") - imageStart;
            post = (m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : "") + "|image:" + imageBytes;
        } else {
            post = query(body).get("status") + "|";
        }
        posts.add(user[3] + "|" + post);
        return text("id=" + posts.size() + "&source=" + URLEncoder.encode("爱祝福", "UTF-8"));
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static Reply xml(String doc) {
        return new Reply(200, "text/xml; charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + doc).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String text) {
        return new Reply(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private Reply png() {
        return new Reply(200, "image/png", image);
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
