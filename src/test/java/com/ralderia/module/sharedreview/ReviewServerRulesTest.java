/*
 * Runs SharedReviewManager's review requests against a locally started AccountServer and checks
 * both the manager's return values and what the server recorded. Each request goes through
 * offMain, so it runs on its own thread rather than the test thread. The test starts the server,
 * then the app, then signs up through the login dialog so the account module holds a token and a
 * user id. It calls loadTableNames once, then joins and leaves a session, and leaves with an
 * unknown token. It then adds and edits a comment, fetches it by name and in the change list, and
 * fetches a name the server lacks. The server field is shared with the @After hook, which stops
 * it.
 */
package com.ralderia.module.sharedreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.start.StartApp;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.account.AccountServer;

/**
 * The connected-PDF review requests of SharedReviewManager (join, leave, put and fetch a comment)
 * against the account server stand-in, made off the main thread as the review's workers make
 * them, by a user signed in through the app's own account dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewServerRulesTest {
    /**
     * Stays null if the test fails before startServer; stop() checks for null so teardown adds no
     * second error.
     */
    private AccountServer server;

    @After
    public void stop() {
        if (server != null)
            server.stop();
    }

    /** the calls run on a worker thread, as the review's own tasks run them */
    private static <T> T offMain(final Callable<T> call) throws Exception {
        // Holds the worker's one outcome, either the callable's value or the exception it threw. A
        // list is used because the anonymous Runnable can only capture final locals.
        final List<Object> out = new ArrayList<Object>();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    out.add(call.call());
                } catch (Exception e) {
                    out.add(e);
                }
            }
        });
        t.start();
        // Waits at most 20 seconds. If the worker has not added anything by then, out is empty and
        // get(0) throws instead of the test hanging.
        t.join(20000);
        // An exception from the worker is rethrown on the test thread, so the test fails with its
        // original cause. Any other value is returned through an unchecked cast to the caller's
        // type.
        if (out.get(0) instanceof Exception)
            throw (Exception) out.get(0);
        return (T) out.get(0);
    }

    /**
     * Builds the item that updateCloudAnnot sends: author carries the comment name, path the XML
     * body, and owner.action the kind of change, here "add" or "edit".
     */
    private static ShareSettings comment(String name, String xml, String action) {
        ShareSettings item = new ShareSettings();
        item.author = name;
        item.path = xml;
        item.owner = new AnnotRecord();
        item.owner.action = action;
        return item;
    }

    @Test
    public void joinLeaveAndComments() throws Exception {
        server = AccountUi.startServer();
        Application app = StartApp.device();
        Activity main = AccountUi.firstLaunch(app);

        // the app's own account dialog: sign up, the account keeps its token
        AccountUi.signUpInDialog(AccountUi.loginDialog(main), "Rita", "rita@example.com", "secret123");
        // Read right after sign-up; both are final so the worker callables can capture them.
        final String token = ZalteroAccountModule.getInstance().getToken();
        final String user = ZalteroAccountModule.getInstance().getUserId();

        final SharedReviewManager review = new SharedReviewManager();
        offMain(new Callable<Object>() {
            @Override
            public Object call() {
                // Its result is ignored. The empty string is returned only because a Callable must
                // return something.
                review.loadTableNames();
                return "";
            }
        });

        // join: the session has the user; leave: it has no one
        List<Integer> joined = offMain(new Callable<List<Integer>>() {
            @Override
            public List<Integer> call() {
                return review.joinReviewSession(token, "S1", user);
            }
        });
        // The first element of the join result is 0 here. The participant list must hold exactly
        // this user, since its toString is "[" + user + "]".
        assertEquals(0, (int) joined.get(0));
        assertEquals("[" + user + "]", server.reviewParticipants("S1").toString());
        int left = offMain(new Callable<Integer>() {
            @Override
            public Integer call() {
                return review.leaveReviewSession(token, "S1");
            }
        });
        // A leave with the signed-in token returns 0 and empties the participant list; the same
        // leave with the token "nobody" returns 1.
        assertEquals(0, left);
        assertTrue(server.reviewParticipants("S1").isEmpty());
        // a token the server does not know: the leave fails
        int refused = offMain(new Callable<Integer>() {
            @Override
            public Integer call() {
                return review.leaveReviewSession("nobody", "S1");
            }
        });
        assertEquals(1, refused);

        // a new comment (plain post) and an edit (put): the server keeps it, the item gets its times
        final ShareSettings added = comment("note-1", "<item><text name=\"note-1\">first</text></item>", "add");
        final ShareSettings edited = comment("note-1", "<item><text name=\"note-1\">second</text></item>", "edit");
        boolean put = offMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Because of &&, the edit is sent only if the add returned true. The last argument
                // is 2 for the add and 0 for the edit.
                return review.updateCloudAnnot(token, "S1", added, 2) && review.updateCloudAnnot(token, "S1", edited, 0);
            }
        });
        assertTrue(put);
        // The edit's owner gains a serverTime, and the server's stored XML for note-1 equals the
        // edit's XML, so the edit replaced the added text under the same name.
        assertNotNull(edited.owner.serverTime);
        assertEquals(edited.path, server.reviewAnnot("S1", "note-1").getString("item"));

        // fetched back by name, and in the list of changes since the start
        String byName = offMain(new Callable<String>() {
            @Override
            public String call() {
                return review.getAnnotByName(token, "S1", "note-1");
            }
        });
        // getAnnotByName returns JSON array text; the item field of its first object holds the
        // stored XML.
        assertEquals(edited.path, new JSONArray(byName).getJSONObject(0).getString("item"));
        String list = offMain(new Callable<String>() {
            @Override
            public String call() {
                // The result is a JSON array with one object per user. In each object, cUserID
                // names the author and notations is itself JSON array text, which is why the next
                // assertion parses it a second time.
                return review.getAnnotItems(token, "S1", null);
            }
        });
        JSONArray users = new JSONArray(list);
        assertEquals(user, users.getJSONObject(0).getString("cUserID"));
        assertEquals("note-1", new JSONArray(users.getJSONObject(0).getString("notations")).getJSONObject(0).getString("annotName"));
        // a comment the server does not have
        String missing = offMain(new Callable<String>() {
            @Override
            public String call() {
                return review.getAnnotByName(token, "S1", "note-9");
            }
        });
        // For a name the server does not hold, the result is this fixed code text rather than a
        // JSON array.
        assertEquals("110011", missing);
    }
}
