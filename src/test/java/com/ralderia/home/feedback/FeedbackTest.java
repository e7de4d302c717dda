/*
 * Checks that the feedback form posts to the configured feedback path and then closes with its
 * thank-you toast. A JDK HttpServer on the loopback address, at the port named by the url_ip
 * setting, records each request's path with its URL-decoded body and answers every request with a
 * JSON ret of 200. The form is built by Robolectric from its own intent, filled in, and sent.
 * Loopback.take and give bracket the server's whole life, and the finally block stops the server
 * and releases the turn even when an assertion fails.
 */
package com.ralderia.home.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import server.Loopback;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The feedback form posts to the feedback address of the settings. Nothing in the app starts this
 * screen (the help page's feedback row shows a chat-group dialog), so the test opens it by its
 * manifest entry.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void sendPostsTheFormToTheFeedbackAddress() throws Exception {
        int port = AccountUi.port("url_ip");
        // each path the app posts to, with its form (the app's other start-up requests reach this port too)
        final Map<String, String> received = new ConcurrentHashMap<String, String>();
        // the machine's loopback ports: runs that serve on them take turns
        Loopback.take();
        // Binds only the loopback address, on exactly the port the settings give, so the app's
        // requests arrive here.
        HttpServer server = AccountUi.bind(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body until read returns -1 at the end of the stream (or 0), whatever the
            // request size.
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            // Requests are keyed by path, so a later post to the same path replaces the earlier
            // one; decoding turns + and %xx escapes back, so the assertions can look for plain
            // text such as the feedback sentence with its spaces.
            received.put(exchange.getRequestURI().getPath(), URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
            byte[] reply = "{\"ret\":\"200\",\"msg\":\"ok\"}".getBytes("UTF-8");
            // The exact reply length is declared before the body is written, so the client gets a
            // fixed-length response.
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        try {
            Application app = StartApp.device();
            FeedBackActivity form = Robolectric.buildActivity(FeedBackActivity.class, new Intent(app, FeedBackActivity.class)).setup().get();
            ((EditText) form.findViewById(R.id.activity_feed_back_content)).setText("Pages turn too slowly");
            ((EditText) form.findViewById(R.id.activity_feed_back_connect)).setText("reader@example.com");
            form.findViewById(R.id.activity_feed_back_send).performClick();
            // Settles at most ten times and stops early once the form is finishing; if it never
            // finishes, the assertion below reports it.
            for (int i = 0; i < 10 && !form.isFinishing(); i++)
                StartApp.settle();

            // The form is expected at "/" followed by the url_feedback_path setting; the failure
            // message lists every path that was received.
            String posted = received.get("/" + AccountUi.setting("url_feedback_path"));
            assertNotNull("nothing posted to the feedback address: " + received.keySet(), posted);
            assertTrue(posted, posted.contains("feedback=Pages turn too slowly"));
            assertTrue(posted, posted.contains("feedbackContact=reader@example.com"));
            assertTrue(posted, posted.contains("system=Android"));
            assertTrue("the form closes once the server took it", form.isFinishing());
            // The toast text must match this literal exactly.
            assertEquals("谢谢你的建议，我们将持续为你改进", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
            Loopback.give();
        }
    }
}
