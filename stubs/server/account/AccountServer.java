// Stand-in for the maker's account, SSO, VIP, connected-PDF, invite, withdraw and update servers:
// one small HTTP server on loopback that answers what the app posts, with state kept in memory.
package server.account;

import server.Loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Paths are matched by their ending, which is the app's path setting of the same name
 * (url_loginfirst_path and the others in res/raw/config_core). VIP answers unpaid unless a test
 * grants it ({@link #grantVip}); sign-in knows only the accounts signed up here; a phone sign-up is
 * confirmed with the code that {@link #lastSmsCode()} gives; a withdrawal needs a reward that a
 * test gives ({@link #addReward}). Every request is noted in {@link #requests()}.
 * The app's settings point at {@link #baseUrl()}.
 */
public class AccountServer {
    /** Path endings; each matches the setting of the same name in the app's settings file. */
    public static final String LOGIN_FIRST = "sso/login/first";
    public static final String LOGIN_SECOND = "sso/login/second";
    public static final String LOGIN_THIRD = "sso/login/third";
    public static final String REGISTER = "sso/register";
    public static final String REGISTER_VERIFY = "sso/register/verify";
    public static final String VIP_RIGHTS = "api/vip/rights";
    public static final String UPLOAD = "api/upload";
    public static final String APK_VERSION = "api/apk/version";
    public static final String MINE_MENU = "api/menu/mine";

    static class User {
        String userId, username, password, nickname, email = "", tel = "", token;
        boolean verified;
        String cpdfToken;
        String vipExpireTime;
        long reward;
    }

    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, User> tgts = new HashMap<String, User>();
    private final Map<String, User> tickets = new HashMap<String, User>();
    private final Map<String, List<JSONObject>> withdrawals = new HashMap<String, List<JSONObject>>();
    private final List<String> requests = new ArrayList<String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Random random = new Random();
    private int nextUserId = 100000001;
    private String lastSmsCode;
    private int latestVersionCode;
    private int forceUpdate = 1;
    private String downloadUrl = "";

    /**
     * Starts on the given ports of 127.0.0.1, all answering alike (the settings give the app API,
     * sign-on and web services ports of their own); port 0 takes a free one.
     */
    public static AccountServer start(int... ports) throws IOException {
        Loopback.take();
        AccountServer server = new AccountServer();
        try {
            for (int port : ports) {
                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                http.createContext("/", server.handler);
                http.start();
                server.servers.add(http);
            }
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private final HttpHandler handler = new HttpHandler() {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            serve(ex);
        }
    };

    public void stop() {
        for (HttpServer http : servers) {
            http.stop(0);
        }
        Loopback.give();
    }

    /** The first port; the connected-PDF endpoint map points there. */
    public int port() {
        return servers.get(0).getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The code "sent" by SMS for the last phone sign-up. */
    public synchronized String lastSmsCode() {
        return lastSmsCode;
    }

    /** The requests received so far, as "METHOD /path?query", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** Test-only, like the billing stand-in's: the account (its user name) is a paid VIP until the given time. */
    public synchronized void grantVip(String username, String expireTime) {
        users.get(username).vipExpireTime = expireTime;
    }

    /** Serves the bytes at the path (e.g. "/ad/launch.png", an image that the ad setting names). */
    public synchronized void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /** Test-only: the account (its user name) has earned a reward of so many fen (cents) to withdraw. */
    public synchronized void addReward(String username, long fen) {
        users.get(username).reward += fen;
    }

    /** What the update check answers; forceUpdate 2 forces it, 1 leaves it optional (ForceUpdateType). */
    public synchronized void setLatestVersion(int versionCode, int forceUpdate, String downloadUrl) {
        this.latestVersionCode = versionCode;
        this.forceUpdate = forceUpdate;
        this.downloadUrl = downloadUrl;
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        if (files.containsKey(path)) {
            byte[] bytes = files.get(path);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
            return;
        }
        String reply;
        int status = 200;
        try {
            if (path.endsWith("/" + LOGIN_FIRST)) {
                User u = users.get(p.get("username"));
                if (u == null || !u.verified || !u.password.equals(p.get("password"))) {
                    status = 401;
                    reply = "wrong account or password";
                } else {
                    reply = "TGT-" + randomText(72);
                    tgts.put(reply, u);
                }
            } else if (path.contains("/" + LOGIN_SECOND + "/")) {
                User u = tgts.get(path.substring(path.lastIndexOf('/') + 1));
                if (u == null) {
                    status = 404;
                    reply = "unknown ticket";
                } else if ("GET".equals(ex.getRequestMethod())) {
                    reply = "ok";
                } else {
                    reply = "ST-" + randomText(42);
                    tickets.put(reply, u);
                }
            } else if (path.endsWith("/" + LOGIN_THIRD)) {
                User u = tickets.remove(p.get("ticket"));
                if (u == null) {
                    status = 401;
                    reply = "invalid ticket";
                } else {
                    reply = new JSONObject().put("userId", u.userId).put("nickname", u.nickname).put("email", u.email)
                            .put("tel", u.tel).put("openIdType", "").put("registerFrom", "android").toString();
                }
            } else if (path.endsWith("/wapSiginInfo")) {
                reply = ok("200", new JSONObject().put("signOut", false));
            } else if (path.endsWith("/" + REGISTER)) {
                reply = register(p);
            } else if (path.endsWith("/" + REGISTER_VERIFY)) {
                User u = users.get(p.get("username"));
                if (u != null && p.get("code") != null && p.get("code").equals(lastSmsCode)) {
                    // the confirmed phone account is signed in at once: its ticket-granting ticket comes back
                    u.verified = true;
                    String tgt = "TGT-" + randomText(72);
                    tgts.put(tgt, u);
                    reply = ok("200", new JSONObject().put("tgt", tgt).put("userId", u.userId).put("nickname", u.nickname).put("tel", u.tel));
                } else {
                    reply = fail("400", "wrong code");
                }
            } else if (path.endsWith("/sso/webview/notlogin")) {
                // web pages (wifi part): a page token for a signed-in ticket (url_application_webview_notlogin) ...
                reply = tgts.containsKey(p.get("tgt")) ? ok("200", "WT-" + randomText(24)) : fail("401", "not signed in");
            } else if (path.endsWith("/sso/login") && p.get("service") != null && String.valueOf(p.get("token")).startsWith("WT-")) {
                // ... and the sign-on page (url_sso_login_path) that goes on to the service page with it
                ex.getResponseHeaders().set("Location", p.get("service"));
                status = 302;
                reply = "";
            } else if (path.endsWith("/" + VIP_RIGHTS)) {
                User u = tgts.get(p.get("tgt"));
                if (u == null || !u.userId.equals(p.get("userId"))) {
                    reply = fail("401", "not signed in");
                } else {
                    reply = ok("200", new JSONObject().put("isVip", u.vipExpireTime != null)
                            .put("expire_time", u.vipExpireTime == null ? "" : u.vipExpireTime));
                }
            } else if (path.endsWith("/" + UPLOAD)) {
                reply = ok("200", UUID.randomUUID().toString());
            } else if (path.endsWith("/" + APK_VERSION)) {
                reply = new JSONObject().put("versionCode", latestVersionCode).put("isForceUpdate", forceUpdate)
                        .put("downurl", downloadUrl).put("updateLog", "Fixes and improvements").put("md5Str", "").toString();
            } else if (path.endsWith("/" + MINE_MENU)) {
                reply = "";
            } else if (path.endsWith("/api/getCurrentSize")) {
                reply = new JSONObject().put("ret", 0).put("data", new JSONObject().put("totalSize", 1073741824L).put("currentSize", 0L).toString()).toString();
            } else if (path.endsWith("/api/getOldAndNewData")) {
                User u = byId(p.get("userId"));
                reply = u == null ? fail("1", "not signed in")
                        : ok("0", new JSONObject().put("code", "INV" + u.userId).put("shareNumber", 0).put("payAward", 0).put("shareAward", 0).put("addAward", 0).toString());
            } else if (path.endsWith("/api/MonkeytoAlipayData")) {
                // amounts in fen (cents)
                User u = byId(p.get("userId"));
                JSONArray prices = new JSONArray();
                for (int yuan : new int[]{10, 20, 50}) {
                    prices.put(new JSONObject().put("productId", yuan).put("productName", yuan + "").put("productPrice", yuan * 100).put("productDesc", ""));
                }
                reply = u == null ? fail("1", "not signed in")
                        : ok("0", new JSONObject().put("allowAward", u.reward).put("withdrawPriceList", prices).toString());
            } else if (path.endsWith("/api/beginWithdraw")) {
                reply = withdraw(byId(p.get("userId")), p);
            } else if (path.endsWith("/api/getWithdrawRecordList")) {
                List<JSONObject> list = withdrawals.get(p.get("userId"));
                long total = 0;
                for (JSONObject record : list == null ? new ArrayList<JSONObject>() : list) {
                    total += record.getLong("withdrawPrice");
                }
                reply = ok("0", new JSONObject().put("addUpPrice", total).put("withdrawRecord", new JSONArray(list == null ? new ArrayList<JSONObject>() : list)).toString());
            } else if (path.endsWith("/" + MY_APPS)) {
                reply = myApps(p); // the subscription: the email review block below
            } else if (path.endsWith("/cpdfApi.json")) {
                reply = cpdfConfig();
            } else if (path.startsWith("/cpdf/")) {
                reply = cpdf(path.substring("/cpdf/".length()), p, body(p));
            } else {
                status = 404;
                reply = "not found";
            }
        } catch (JSONException e) {
            status = 500;
            reply = e.getMessage();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
        ex.close();
    }

    private String register(Map<String, String> p) throws JSONException {
        String username = p.get("username");
        if (username == null || users.containsKey(username)) {
            return fail("400", "the account exists");
        }
        User u = new User();
        u.userId = String.valueOf(nextUserId++);
        u.username = username;
        u.password = p.get("password");
        u.nickname = p.get("nickname");
        u.token = UUID.randomUUID().toString();
        users.put(username, u);
        if (username.contains("@")) {
            // The activation mail counts as opened at once.
            u.email = username;
            u.verified = true;
            return ok("200", "activation mail sent");
        }
        u.tel = username;
        lastSmsCode = String.format("%06d", random.nextInt(1000000));
        return ok("200", new JSONObject().put("tel", u.tel).put("password", u.token).put("nickname", u.nickname));
    }

    /** A withdrawal of a price in fen (cents) up to the reward earned, kept as "under review" (state 1). */
    private String withdraw(User u, Map<String, String> p) throws JSONException {
        if (u == null) {
            return fail("1", "not signed in");
        }
        long price = (long) Double.parseDouble(p.get("price"));
        if (price <= 0 || price > u.reward) {
            return fail("1", "balance too low");
        }
        u.reward -= price;
        List<JSONObject> list = withdrawals.computeIfAbsent(u.userId, k -> new ArrayList<JSONObject>());
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        list.add(0, new JSONObject().put("id", list.size() + 1).put("userId", u.userId).put("alipayAccount", p.get("alipayAccount"))
                .put("nickName", p.get("name")).put("createTime", now).put("estimateTime", "3 days").put("withdrawPrice", price)
                .put("serviceCharge", 0).put("state", 1));
        return ok("0", "withdrawal requested");
    }

    /** The endpoint map of the connected-PDF service. */
    private String cpdfConfig() throws JSONException {
        JSONObject urls = new JSONObject();
        for (String key : new String[]{"fcp_users_access_token", "fcp_users", "fcp_users_new_user", "fcp_users_online_state",
                "fcp_forget_password", "fcp_server_option_config", "fcp_messages_polling_config", "fcp_server_client_id"}) {
            urls.put(key, baseUrl() + "/cpdf/" + key);
        }
        // the drive's CMIS repository: the cloud tests' CMIS stand-in (url_cmis's server, context /fcp)
        urls.put("fcp_repository", "http://127.0.0.1:18086/fcp/atom");
        for (String key : REVIEW_KEYS) {
            urls.put(key, baseUrl() + "/cpdf/" + key);
        }
        for (String key : DOCUMENT_KEYS) {
            urls.put(key, baseUrl() + "/cpdf/" + key);
        }
        return new JSONObject().put("cwsConfig", new JSONObject().put("url", "").put("type", 0)).put("url", urls).toString();
    }

    private String cpdf(String key, Map<String, String> p, JSONObject body) throws JSONException {
        if ("fcp_server_client_id".equals(key)) {
            // the app registers itself as a client of the service
            return new JSONObject().put("ret", 0).put("data", new JSONArray().put(new JSONObject()
                    .put("appId", "APP-" + randomText(16)).put("appCheck", randomText(16)))).toString();
        }
        if ("fcp_users_access_token".equals(key)) {
            User u = users.get(body.optString("email"));
            if (u == null || !u.password.equals(body.optString("password"))) {
                return new JSONObject().put("ret", "100001").put("message", "wrong password").toString();
            }
            u.cpdfToken = UUID.randomUUID().toString();
            return new JSONObject().put("ret", "0").put("data", new JSONObject().put("access_token", u.cpdfToken)).toString();
        }
        if ("fcp_users_new_user".equals(key)) {
            if (users.containsKey(body.optString("email"))) {
                return new JSONObject().put("ret", 100005).put("message", "the account exists").toString();
            }
            User u = new User();
            u.userId = String.valueOf(nextUserId++);
            u.username = u.email = body.optString("email");
            u.password = body.optString("password");
            u.nickname = body.optString("name");
            u.verified = true;
            u.cpdfToken = UUID.randomUUID().toString();
            users.put(u.username, u);
            return new JSONObject().put("ret", 0).put("data", new JSONObject().put("access_token", u.cpdfToken)).toString();
        }
        if ("fcp_messages_polling".equals(key) || "fcp_documents_cpdf".equals(key) || "fcp_documents_share_review".equals(key)) {
            return documents(key, p, body); // connected documents and their review sessions: the block below
        }
        if (key.startsWith("fcp_documents_share_review") || key.startsWith("fcp_document_creivew")) {
            return review(key, p, body); // shared review: the block below
        }
        if ("fcp_users".equals(key) && p.get("cUserID") != null) {
            // another user's name and mail, asked without a token (who started a review); none for an unknown id
            User other = byId(p.get("cUserID"));
            return new JSONObject().put("ret", 0).put("data", other == null ? new JSONArray() : new JSONArray().put(new JSONObject()
                    .put("fullname", other.nickname).put("cUserID", other.userId).put("userEmail", other.email))).toString();
        }
        User u = byCpdfToken(p.get("access-token"));
        if (u == null) {
            return new JSONObject().put("ret", 1).put("message", "TOKEN_ERROR").toString();
        }
        if ("fcp_users".equals(key)) {
            return new JSONObject().put("ret", 0).put("data", new JSONArray().put(new JSONObject().put("username", u.nickname)
                    .put("fullname", u.nickname).put("cUserID", u.userId).put("userEmail", u.email))).toString();
        }
        if ("fcp_documents_version_notification".equals(key)) {
            return new JSONObject().put("ret", 0).put("data", new JSONArray()).toString();
        }
        if ("fcp_messages_polling_config".equals(key)) {
            return new JSONObject().put("ret", 0).put("data", new JSONArray().put(new JSONObject().put("minimumPollingTime", 15).put("maxPollingNotResultCount", 1000))).toString();
        }
        return new JSONObject().put("ret", 0).put("message", "ok").put("data", new JSONObject()).toString();
    }

    /* ================================================================================
     * Shared review (the review helper's block): the connected-PDF review endpoints.
     * fcp_documents_share_review_participant: a body {reviewSessionID, isJoin 1|0} joins or leaves
     *   the session; {reviewSessionID, cUserID} without isJoin only asks to take part (ok).
     * fcp_documents_share_review_annot: a body {reviewSessionID, annotName, item[, delFlag]} keeps
     *   the comment (delFlag "1" marks it deleted) and answers its times; a query
     *   ?reviewSessionID&annotName gives it back, or ret 110011 when there is none.
     * fcp_documents_share_review_list: ?reviewSessionID&lastTime gives the comments changed after
     *   lastTime, grouped by user: [{cUserID, notations: [{annotName, updateTime, delFlag}]}].
     * fcp_document_creivew: the attendees page, a plain HTML list of the participants.
     * The token is the access-token parameter, or the text after "access-token=" in the path (the
     * app's plain posts write it there).
     */
    public static final String[] REVIEW_KEYS = {"fcp_documents_share_review_list", "fcp_documents_share_review_annot",
            "fcp_documents_share_review_participant", "fcp_document_creivew"};
    private final Map<String, List<String>> reviewParticipants = new HashMap<String, List<String>>();
    private final Map<String, Map<String, JSONObject>> reviewAnnots = new HashMap<String, Map<String, JSONObject>>();

    /** The users (cUserID) taking part in the review session now. */
    public synchronized List<String> reviewParticipants(String sessionId) {
        List<String> list = reviewParticipants.get(sessionId);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    /** The comment kept in the session under that name (annotName, item, delFlag, cUserID, times), or null. */
    public synchronized JSONObject reviewAnnot(String sessionId, String annotName) {
        Map<String, JSONObject> annots = reviewAnnots.get(sessionId);
        return annots == null ? null : annots.get(annotName);
    }

    private synchronized String review(String key, Map<String, String> p, JSONObject body) throws JSONException {
        String token = p.get("access-token");
        if (token == null && key.contains("access-token=")) {
            token = key.substring(key.indexOf("access-token=") + "access-token=".length());
        }
        User u = byCpdfToken(token);
        if (u == null) {
            return new JSONObject().put("ret", 1).put("message", "TOKEN_ERROR").toString();
        }
        String session = body.has("reviewSessionID") ? body.optString("reviewSessionID") : p.get("reviewSessionID");
        if (key.startsWith("fcp_documents_share_review_participant")) {
            List<String> list = reviewParticipants.computeIfAbsent(session, k -> new ArrayList<String>());
            if (body.has("isJoin")) {
                list.remove(u.userId);
                if (body.optInt("isJoin") == 1) {
                    list.add(u.userId);
                }
            }
            return new JSONObject().put("ret", "0").put("message", "ok").put("data", new JSONArray()).toString();
        }
        if (key.startsWith("fcp_document_creivew")) {
            StringBuilder html = new StringBuilder("<html><body><h1>Attendees</h1><ul>");
            for (String id : reviewParticipants(p.get("sessionId"))) {
                html.append("<li>").append(byId(id).nickname).append("</li>");
            }
            return html.append("</ul></body></html>").toString();
        }
        Map<String, JSONObject> annots = reviewAnnots.get(session);
        if (annots == null) {
            annots = new HashMap<String, JSONObject>();
            reviewAnnots.put(session, annots);
        }
        if (key.startsWith("fcp_documents_share_review_annot")) {
            if (!body.has("annotName")) {
                JSONObject annot = annots.get(p.get("annotName"));
                if (annot == null) {
                    return new JSONObject().put("ret", "110011").put("message", "no such comment").toString();
                }
                return new JSONObject().put("ret", "0").put("data", new JSONArray().put(annot)).toString();
            }
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            JSONObject annot = annots.get(body.getString("annotName"));
            if (annot == null) {
                annot = new JSONObject().put("annotName", body.getString("annotName")).put("createTime", now);
                annots.put(body.getString("annotName"), annot);
            }
            annot.put("item", body.optString("item")).put("delFlag", body.optString("delFlag", "0"))
                    .put("cUserID", u.userId).put("updateTime", now);
            return new JSONObject().put("ret", "0").put("data", new JSONArray().put(new JSONObject()
                    .put("createTime", annot.getString("createTime")).put("updateTime", now))).toString();
        }
        // the list: comments changed after lastTime, by user
        String lastTime = p.get("lastTime") == null ? "" : p.get("lastTime");
        Map<String, JSONArray> byUser = new HashMap<String, JSONArray>();
        for (JSONObject annot : annots.values()) {
            if (annot.getString("updateTime").compareTo(lastTime) > 0) {
                if (!byUser.containsKey(annot.getString("cUserID"))) {
                    byUser.put(annot.getString("cUserID"), new JSONArray());
                }
                byUser.get(annot.getString("cUserID")).put(new JSONObject().put("annotName", annot.getString("annotName"))
                        .put("updateTime", annot.getString("updateTime")).put("delFlag", annot.getString("delFlag")));
            }
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byUser.entrySet()) {
            data.put(new JSONObject().put("cUserID", e.getKey()).put("notations", e.getValue().toString()));
        }
        return new JSONObject().put("ret", "0").put("data", data).toString();
    }
    /* end of the shared review block */

    /* ================================================================================
     * Connected documents and their review sessions (the shared review job's block).
     * fcp_documents_cpdf: a body {cDocID, cVersionID, ...} registers a version of a document that
     *   the engine made connected; the first registration makes the signed-in user its owner.
     * fcp_documents_share_review: ?cDocID gives the document's review sessions
     *   [{reviewSessionID, cUserID (who started it), isAnonymous, shareState (0 running)}].
     * fcp_messages_polling: a body {parameterList: [{type[, token][, reviewSessionID]}]} gives one
     *   entry per type {parameter: {type}, data}: the state of the session for 106, no messages
     *   for the others.
     * fcp_documents_version_notification: no newer version.
     * A session is started on the service's side: {@link #startReview}.
     */
    public static final String[] DOCUMENT_KEYS = {"fcp_documents_cpdf", "fcp_documents_share_review", "fcp_messages_polling",
            "fcp_messages", "fcp_documents_version_notification", "fcp_documents_appe_doc_permission"};
    private final Map<String, String> documentOwners = new HashMap<String, String>();
    private final Map<String, List<String>> documentVersions = new HashMap<String, List<String>>();
    private final Map<String, List<JSONObject>> documentReviews = new HashMap<String, List<JSONObject>>();

    /** The versions (cVersionID) registered for the connected document, oldest first. */
    public synchronized List<String> documentVersions(String cDocID) {
        List<String> list = documentVersions.get(cDocID);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    /**
     * Test-only, as the service's web page does it: the user with the given id (cUserID) starts a
     * review session of the connected document; returns its id, or null when the service has no
     * such document.
     */
    public synchronized String startReview(String cDocID, String initiator) throws JSONException {
        if (!documentOwners.containsKey(cDocID)) {
            return null;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        List<JSONObject> list = documentReviews.computeIfAbsent(cDocID, k -> new ArrayList<JSONObject>());
        list.add(new JSONObject().put("reviewSessionID", session).put("cDocID", cDocID).put("cUserID", initiator)
                .put("isAnonymous", 0).put("shareState", 0));
        return session;
    }

    private synchronized String documents(String key, Map<String, String> p, JSONObject body) throws JSONException {
        if ("fcp_messages_polling".equals(key)) {
            JSONArray data = new JSONArray();
            JSONArray list = body.optJSONArray("parameterList");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject parameter = list.getJSONObject(i);
                JSONArray messages = new JSONArray();
                for (List<JSONObject> reviews : documentReviews.values()) {
                    for (JSONObject review : reviews) {
                        if (parameter.optInt("type") == 106 && review.getString("reviewSessionID").equals(parameter.optString("reviewSessionID"))) {
                            messages.put(new JSONObject().put("reviewSessionID", review.getString("reviewSessionID")).put("shareState", review.getInt("shareState")));
                        }
                    }
                }
                data.put(new JSONObject().put("parameter", new JSONObject().put("type", String.valueOf(parameter.optInt("type")))).put("data", messages));
            }
            return new JSONObject().put("ret", 0).put("data", data).toString();
        }
        User u = byCpdfToken(p.get("access-token"));
        if (u == null) {
            return new JSONObject().put("ret", 1).put("message", "TOKEN_ERROR").toString();
        }
        if ("fcp_documents_cpdf".equals(key)) {
            String doc = body.optString("cDocID");
            if (doc.isEmpty() || body.optString("cVersionID").isEmpty()) {
                return new JSONObject().put("ret", 1).put("message", "no document").toString();
            }
            if (!documentOwners.containsKey(doc)) {
                documentOwners.put(doc, u.userId);
                documentVersions.put(doc, new ArrayList<String>());
            }
            documentVersions.get(doc).add(body.optString("cVersionID"));
            return new JSONObject().put("ret", 0).put("message", "ok").put("data", new JSONArray()).toString();
        }
        List<JSONObject> reviews = documentReviews.get(p.get("cDocID"));
        return new JSONObject().put("ret", 0).put("data", new JSONArray(reviews == null ? new ArrayList<JSONObject>() : reviews)).toString();
    }
    /* end of the connected documents block */

    /* ================================================================================
     * Subscription (the email review helper's block): the app store's "my apps" list
     * (AppConfig.getCloudUrl() + "/api/appstore/app/my?access-token=..."), which IabModule reads.
     * The signed-in account (its connected-PDF token) has the app unsubscribed, unless a test grants
     * the subscription ({@link #grantSubscription}); an unknown token gets an empty list.
     */
    public static final String MY_APPS = "api/appstore/app/my";
    private final Map<String, String> subscriptions = new HashMap<String, String>();

    /** Test-only, like {@link #grantVip}: the account (its user name) subscribes to the app until the given day (yyyy-MM-dd). */
    public synchronized void grantSubscription(String username, String until) {
        subscriptions.put(username, until);
    }

    private String myApps(Map<String, String> p) throws JSONException {
        User u = byCpdfToken(p.get("access-token"));
        JSONArray apps = new JSONArray();
        if (u != null) {
            JSONObject app = new JSONObject().put("button_id", "MobilePDF").put("subscription", subscriptions.containsKey(u.username));
            if (subscriptions.containsKey(u.username)) {
                app.put("subscriptions", new JSONArray().put(new JSONObject().put("email", u.email).put("status", "active")
                        .put("app_code", "MobilePDF").put("plan_type", "yearly").put("updated", subscriptions.get(u.username) + " 00:00:00")));
            }
            apps.put(app);
        }
        return apps.toString();
    }
    /* end of the subscription block */

    private User byId(String userId) {
        for (User u : users.values()) {
            if (u.userId.equals(userId)) return u;
        }
        return null;
    }

    private User byCpdfToken(String token) {
        for (User u : users.values()) {
            if (token != null && token.equals(u.cpdfToken)) return u;
        }
        return null;
    }

    private static String ok(String ret, Object obj) throws JSONException {
        return new JSONObject().put("ret", ret).put("msg", "ok").put("obj", obj).put("data", obj).toString();
    }

    private static String fail(String ret, String msg) throws JSONException {
        return new JSONObject().put("ret", ret).put("msg", msg).toString();
    }

    private String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static JSONObject body(Map<String, String> p) {
        try {
            return new JSONObject(p.containsKey("") ? p.get("") : "{}");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Query and form parameters; a body that is not a form is kept whole under "". */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), map);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body, map);
        } else if (body.length() > 0) {
            map.put("", body);
        }
        return map;
    }

    private static void parseForm(String s, Map<String, String> map) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Runs the server by itself: java server.account.AccountServer [port...]. */
    public static void main(String[] args) throws IOException {
        int[] ports = new int[Math.max(args.length, 1)];
        for (int i = 0; i < args.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        AccountServer server = start(ports);
        System.out.println(server.baseUrl());
    }
}
