// Stand-in for the Dropbox API v2 servers (api and content hosts): one small HTTPS server on
// loopback that keeps each account's files in a folder, for the calls the Dropbox core SDK makes.
package server.dropbox;

import server.Loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

/**
 * The app's setting url_dropbox is the host the SDK calls, api and content alike, and points here
 * ({@link #host()}). The server serves HTTPS with a self-signed certificate made at start;
 * {@link #clientContext()} is a TLS context that trusts it, which a test hands to the SDK's
 * connections in place of the SDK's own pinned Dropbox roots.
 * <p>
 * Routes (POST, "Authorization: Bearer" a token from {@link #issueToken}, else 401):
 * users/get_current_account, files/list_folder, files/create_folder, files/move, files/delete
 * (JSON argument in the body), files/upload and files/download (argument in the Dropbox-API-Arg
 * header; the download's metadata in Dropbox-API-Result). Each account's files are the folder
 * {@link #home(String)}; a trailing "/" on a path is ignored.
 */
public class DropboxServer {

    static class Account {
        String id, email, name;
        File home;
    }

    private final HttpsServer https;
    private final File root;
    private final SSLContext clientContext;
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();

    private DropboxServer(HttpsServer https, File root, SSLContext clientContext) {
        this.https = https;
        this.root = root;
        this.clientContext = clientContext;
    }

    /** Starts on the given port of 127.0.0.1 (0 takes a free one), keeping the files under root. */
    public static DropboxServer start(int port, File root) throws Exception {
        Loopback.take();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=127.0.0.1");
        cert.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        cert.setIssuerDN(name);
        cert.setSubjectDN(name);
        cert.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        cert.setNotAfter(new Date(System.currentTimeMillis() + 365L * 86400000L));
        cert.setPublicKey(keys.getPublic());
        cert.setSignatureAlgorithm("SHA256withRSA");
        cert.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        cert.addExtension(X509Extensions.SubjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate certificate = cert.generate(keys.getPrivate());

        char[] password = "dropbox".toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        final DropboxServer server = new DropboxServer(https, root, clientContext);
        https.createContext("/2/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                server.serve(ex);
            }
        });
        https.start();
        return server;
    }

    public void stop() {
        https.stop(0);
        Loopback.give();
    }

    public int port() {
        return https.getAddress().getPort();
    }

    /**
     * The value for the setting url_dropbox. The SDK writes "https://" + host + path and takes a
     * port only with the host in brackets, so this is 127.0.0.1 written as an IPv6 address.
     */
    public String host() {
        return "[::ffff:127.0.0.1]:" + port();
    }

    /** A TLS context that trusts this server's certificate. */
    public SSLContext clientContext() {
        return clientContext;
    }

    /**
     * The token Dropbox hands the app once the user of this mail address allows it (the account
     * is made on first use).
     */
    public synchronized String issueToken(String email) {
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account();
            account.email = email;
            account.name = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
            account.id = "dbid:" + hex(sha1(email)).substring(0, 35);
            account.home = new File(root, email);
            account.home.mkdirs();
            accounts.put(email, account);
        }
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    /** The folder that holds the files of the account of this mail address. */
    public File home(String email) {
        return new File(root, email);
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath().substring("/2/".length());
        byte[] body = readAll(ex.getRequestBody());
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Account account = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
            if (account == null) {
                reply(ex, 401, error("invalid_access_token", new JSONObject().put(".tag", "invalid_access_token")));
                return;
            }
            String header = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            String text = header != null ? header : new String(body, StandardCharsets.UTF_8);
            JSONObject arg = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            if ("users/get_current_account".equals(route)) {
                reply(ex, 200, currentAccount(account));
            } else if ("files/list_folder".equals(route)) {
                // The argument's other fields, such as recursive, are ignored here and only the
                // one folder's direct children are listed; Dropbox honours recursive.
                listFolder(ex, account, arg.optString("path"));
            } else if ("files/create_folder".equals(route)) {
                createFolder(ex, account, arg.getString("path"));
            } else if ("files/move".equals(route)) {
                move(ex, account, arg.getString("from_path"), arg.getString("to_path"));
            } else if ("files/delete".equals(route)) {
                delete(ex, account, arg.getString("path"));
            } else if ("files/upload".equals(route)) {
                upload(ex, account, arg.getString("path"), body);
            } else if ("files/download".equals(route)) {
                download(ex, account, arg.getString("path"));
            } else {
                reply(ex, 404, "Unknown API function: " + route);
            }
        } catch (JSONException e) {
            reply(ex, 400, "Error in call to API function: " + e.getMessage());
        }
    }

    private JSONObject currentAccount(Account account) throws JSONException {
        JSONObject name = new JSONObject().put("given_name", account.name).put("surname", "")
                .put("familiar_name", account.name).put("display_name", account.name)
                .put("abbreviated_name", account.name.substring(0, 1).toUpperCase(Locale.US));
        // Account fields other than the name, id and email are fixed values here (locale "en", a
        // basic account, verified email, namespace ids "1"), whereas Dropbox reports the real
        // account's settings.
        return new JSONObject().put("account_id", account.id).put("name", name).put("email", account.email)
                .put("email_verified", true).put("disabled", false).put("locale", "en").put("referral_link", "")
                .put("is_paired", false).put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    private void listFolder(HttpExchange ex, Account account, String path) throws IOException, JSONException {
        File folder = file(account, path);
        if (!folder.exists()) {
            reply(ex, 409, error("path", lookup("not_found")));
            return;
        }
        if (!folder.isDirectory()) {
            reply(ex, 409, error("path", lookup("not_folder")));
            return;
        }
        JSONArray entries = new JSONArray();
        File[] children = folder.listFiles();
        for (File child : children == null ? new File[0] : children) {
            entries.put(metadata(account, child, true));
        }
        // The whole folder always comes back in one page with has_more false. There is no
        // files/list_folder/continue route, so the cursor is never accepted again, unlike Dropbox,
        // which pages large folders and continues from the cursor.
        reply(ex, 200, new JSONObject().put("entries", entries).put("cursor", "c" + System.nanoTime()).put("has_more", false));
    }

    private void createFolder(HttpExchange ex, Account account, String path) throws IOException, JSONException {
        File folder = file(account, path);
        if (folder.exists()) {
            reply(ex, 409, error("path", new JSONObject().put(".tag", "conflict")
                    .put("conflict", new JSONObject().put(".tag", folder.isDirectory() ? "folder" : "file"))));
            return;
        }
        folder.mkdirs();
        reply(ex, 200, metadata(account, folder, false));
    }

    private void move(HttpExchange ex, Account account, String fromPath, String toPath) throws IOException, JSONException {
        File from = file(account, fromPath);
        File to = file(account, toPath);
        if (!from.exists()) {
            reply(ex, 409, error("from_lookup", lookup("not_found")));
            return;
        }
        if (to.exists()) {
            reply(ex, 409, error("to", new JSONObject().put(".tag", "conflict")
                    .put("conflict", new JSONObject().put(".tag", to.isDirectory() ? "folder" : "file"))));
            return;
        }
        to.getParentFile().mkdirs();
        if (!from.renameTo(to)) {
            reply(ex, 500, "cannot move " + fromPath);
            return;
        }
        reply(ex, 200, metadata(account, to, true));
    }

    private void delete(HttpExchange ex, Account account, String path) throws IOException, JSONException {
        File target = file(account, path);
        if (!target.exists() || target.equals(account.home)) {
            reply(ex, 409, error("path_lookup", lookup("not_found")));
            return;
        }
        JSONObject metadata = metadata(account, target, true);
        deleteTree(target);
        reply(ex, 200, metadata);
    }

    private void upload(HttpExchange ex, Account account, String path, byte[] data) throws IOException, JSONException {
        File target = file(account, path);
        // Only mode "add" without autorename is imitated: the argument's mode, autorename and
        // client_modified are ignored, so an existing path is always a conflict. Dropbox replaces
        // the file under mode "overwrite".
        if (target.exists()) {
            JSONObject reason = new JSONObject().put(".tag", "conflict")
                    .put("conflict", new JSONObject().put(".tag", target.isDirectory() ? "folder" : "file"));
            // the upload's path error is a struct, written inline beside its tag
            JSONObject error = new JSONObject().put(".tag", "path").put("reason", reason).put("upload_session_id", "none");
            reply(ex, 409, new JSONObject().put("error_summary", "path/conflict/").put("error", error));
            return;
        }
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        reply(ex, 200, metadata(account, target, false));
    }

    private void download(HttpExchange ex, Account account, String path) throws IOException, JSONException {
        File target = file(account, path);
        if (!target.exists()) {
            reply(ex, 409, error("path", lookup("not_found")));
            return;
        }
        if (target.isDirectory()) {
            reply(ex, 409, error("path", lookup("not_file")));
            return;
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", headerSafe(metadata(account, target, false).toString()));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // A Range request header is ignored and the whole file is always sent with status 200,
        // while Dropbox's download answers a Range request with just the asked-for bytes.
        ex.sendResponseHeaders(200, target.length() == 0 ? -1 : target.length());
        if (target.length() > 0) {
            OutputStream out = ex.getResponseBody();
            InputStream in = new FileInputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        }
        ex.close();
    }

    /** The file of a Dropbox path ("" or "/" is the account's folder). */
    private File file(Account account, String path) {
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // Paths map straight onto the local file system, so whether case matters depends on that
        // file system; Dropbox paths are case-insensitive.
        return path.length() == 0 ? account.home : new File(account.home, path.substring(1));
    }

    private JSONObject metadata(Account account, File file, boolean tagged) throws JSONException {
        String display = file.getAbsolutePath().substring(account.home.getAbsolutePath().length()).replace(File.separatorChar, '/');
        JSONObject m = new JSONObject();
        if (tagged) {
            m.put(".tag", file.isDirectory() ? "folder" : "file");
        }
        m.put("name", file.getName()).put("path_lower", display.toLowerCase(Locale.ROOT)).put("path_display", display)
                .put("id", "id:" + hex(sha1(account.id + display.toLowerCase(Locale.ROOT))).substring(0, 22));
        if (!file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = format.format(new Date(file.lastModified()));
            // The rev comes from the file's modification time, so two writes in the same
            // millisecond share one rev, and no content_hash is sent; Dropbox gives every revision
            // its own rev and includes a content_hash for files.
            m.put("client_modified", time).put("server_modified", time)
                    .put("rev", String.format("%012x", file.lastModified())).put("size", file.length());
        }
        return m;
    }

    private static JSONObject lookup(String tag) throws JSONException {
        return new JSONObject().put(".tag", tag);
    }

    /** A route error: {"error_summary": ..., "error": {".tag": tag, tag: detail}}. */
    private static String error(String tag, JSONObject detail) throws JSONException {
        JSONObject error = new JSONObject().put(".tag", tag);
        if (detail.length() > 1 || !tag.equals(detail.optString(".tag"))) {
            error.put(tag, detail);
        }
        return new JSONObject().put("error_summary", tag + "/" + detail.optString(".tag") + "/").put("error", error).toString();
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        String text = body.toString();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
        ex.close();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** JSON in an HTTP header: characters outside ASCII written as \\uXXXX. */
    private static String headerSafe(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            if (c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
