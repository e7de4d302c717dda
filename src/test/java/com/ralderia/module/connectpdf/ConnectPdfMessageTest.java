/*
 * Hands a message object straight to the app's event manager, as the message polling would. It
 * checks that a message box appears in a window over the home screen, with a sentence built from
 * the message's fields, and that the box goes away on its own. messageText scans every root view
 * the window manager holds, because the box is added as a window of its own and not inside the
 * activity's layout. Each wait runs the looper for up to ten seconds.
 */
package com.ralderia.module.connectpdf;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;

/**
 * The connected-PDF message box that the registered CtpMessageBoxModule keeps: a permission
 * message from the service (as its message polling hands them on) pops up over the home screen.
 * (The polling itself runs only in the beta build, whose ConnectPdfModule2 binds the task service.)
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectPdfMessageTest {

	private static TextView messageText(MainActivity main) {
		// The window manager's shadow lists each root view added to it.
		ShadowWindowManagerImpl windows = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			TextView text = (TextView) view.findViewById(R.id.ctp_msg_box_text);
			// A box that is still attached but hidden counts as gone, so the second wait ends once
			// it is hidden.
			if (text != null && text.isShown())
				return text;
		}
		return null;
	}

	@Test
	public void permissionMessagePopsUp() throws Exception {
		Application app = StartApp.device();
		final MainActivity main = AccountUi.firstLaunch(app);

		// The document name and requester fill the sentence asserted below, and the requester id
		// is left empty.
		JSONObject message = new JSONObject().put("changeType", 6).put("docName", "Report.pdf").put("requester", "Ann").put("requesterID", "");
		AppCore.getInstance().getEventManager().onOtherChangeMessage(message);
		AccountUi.waitFor("message box", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return messageText(main) != null;
			}
		});
		// equals, not contains, so any extra or missing word in the box fails.
		assertTrue(messageText(main).getText().toString().equals("Ann rejected your permission request for Report.pdf."));
		// it hides itself after five seconds
		AccountUi.waitFor("message box hidden", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return messageText(main) == null;
			}
		});
	}
}
