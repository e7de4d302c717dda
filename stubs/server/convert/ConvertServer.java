// Stand-in for the maker's web conversion service (the pdfio pages): one small HTTP server on
// loopback that takes an uploaded file and answers with a result page and a result file.
package server.convert;

import server.Loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.ByteArrayOutputStream;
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
import java.util.UUID;

/**
 * The app's setting url_pdfio points here. Paths:
 * <ul>
 * <li>POST .../api/upload (multipart: file, fileType, userId, tgt): keeps the file and answers
 * {"ret":"200","msg":"ok","obj":fileInfo}, the reply the app's upload expects;</li>
 * <li>GET /pdfio/{type}?fileInfo=...: the result page of that upload (with no known fileInfo, a
 * page with an upload form); POST /pdfio/{type} (multipart, field file): upload and result page
 * at once;</li>
 * <li>GET /pdfio/file/{fileInfo}: the result file.</li>
 * </ul>
 * The stand-in converts nothing but PDF text: a PDF's result is its text (PDFBox), any other file
 * comes back as it was.
 */
public class ConvertServer {
    public static final String UPLOAD = "api/upload";

    static class Job {
        String id, type, name, resultName, resultType;
        byte[] data, result;
    }

    private final HttpServer http;
    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();

    private ConvertServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on the given port of 127.0.0.1 (0 takes a free one). */
    public static ConvertServer start(int port) throws IOException {
        Loopback.take();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final ConvertServer server = new ConvertServer(http);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                server.serve(ex);
            }
        });
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        Loopback.give();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The names of the files taken so far, oldest first. */
    public synchronized List<String> uploadedNames() {
        List<String> names = new ArrayList<String>();
        for (Job job : jobs.values()) names.add(job.name);
        return names;
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post && path.endsWith("/" + UPLOAD)) {
            Job job = take(ex, query.get("fileType"));
            reply(ex, job == null ? 400 : 200, "application/json; charset=utf-8",
                    job == null ? "{\"ret\":\"400\",\"msg\":\"no file\"}"
                            : "{\"ret\":\"200\",\"msg\":\"ok\",\"obj\":\"" + job.id + "\"}");
        } else if (path.startsWith("/pdfio/file/")) {
            Job job = jobs.get(path.substring("/pdfio/file/".length()));
            if (job == null) {
                reply(ex, 404, "text/plain; charset=utf-8", "not found");
            } else {
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + job.resultName + "\"");
                reply(ex, 200, job.resultType, job.result);
            }
        } else if (path.startsWith("/pdfio/")) {
            String type = path.substring("/pdfio/".length());
            Job job = post ? take(ex, type) : jobs.get(query.get("fileInfo"));
            reply(ex, 200, "text/html; charset=utf-8", page(type, job));
        } else {
            reply(ex, 404, "text/plain; charset=utf-8", "not found");
        }
    }

    /** Keeps the file of a multipart upload and converts it; null when there is none. */
    private Job take(HttpExchange ex, String type) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()), fields, files);
        if (!files.containsKey("file")) {
            return null;
        }
        Job job = new Job();
        job.id = UUID.randomUUID().toString();
        job.type = fields.containsKey("fileType") ? fields.get("fileType") : type;
        job.name = fields.containsKey("file") ? fields.get("file") : "file";
        job.data = files.get("file");
        convert(job);
        jobs.put(job.id, job);
        return job;
    }

    private static void convert(Job job) {
        String base = job.name.lastIndexOf('.') > 0 ? job.name.substring(0, job.name.lastIndexOf('.')) : job.name;
        if (new String(job.data, 0, Math.min(4, job.data.length), StandardCharsets.ISO_8859_1).equals("%PDF")) {
            try {
                PDDocument document = PDDocument.load(job.data);
                try {
                    job.result = new PDFTextStripper().getText(document).getBytes(StandardCharsets.UTF_8);
                    job.resultName = base + ".txt";
                    job.resultType = "text/plain; charset=utf-8";
                    return;
                } finally {
                    document.close();
                }
            } catch (IOException e) {
                // not readable as a PDF: handed back as it came
            }
        }
        job.result = job.data;
        job.resultName = job.name;
        job.resultType = "application/octet-stream";
    }

    private static String page(String type, Job job) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(html(type)).append("</title>")
                .append("<script>function sendFilePath(p){document.getElementById('local').textContent=p;}</script>")
                .append("</head><body style=\"font-family:sans-serif\"><h2>").append(html(type)).append("</h2>");
        if (job == null) {
            sb.append("<p>Choose a file to convert.</p><form method=\"post\" enctype=\"multipart/form-data\">")
                    .append("<input type=\"file\" name=\"file\"><input type=\"submit\" value=\"Convert\"></form>");
        } else {
            sb.append("<p id=\"result\">").append(html(job.name)).append(" (").append(job.data.length).append(" bytes): done.</p>")
                    .append("<p><a id=\"download\" href=\"/pdfio/file/").append(job.id).append("\" download=\"")
                    .append(html(job.resultName)).append("\">").append(html(job.resultName)).append("</a></p>");
        }
        sb.append("<p id=\"local\"></p></body></html>");
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private static Map<String, String> parseQuery(String s) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    /**
     * Splits a multipart/form-data body: text parts go to fields, file parts to files with their
     * file name kept in fields under the same name.
     */
    private static void parseMultipart(String contentType, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return;
        String boundary = contentType.substring(b + "boundary=".length()).replace("\"", "");
        if (boundary.indexOf(';') >= 0) boundary = boundary.substring(0, boundary.indexOf(';'));
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // the CRLF before the delimiter
            byte[] data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, data);
                    fields.put(name, fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1));
                } else {
                    fields.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int start = i + key.length() + 3;
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Runs the server by itself: java server.convert.ConvertServer [port]. */
    public static void main(String[] args) throws IOException {
        ConvertServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }
}
