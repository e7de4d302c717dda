/*
 * Drives the invite flow against the server that the base class provides. openInvitePage signs a
 * new account up and in from the Me tab, taps the invite row, drops started activities until the
 * invite page's intent appears, opens that page and waits for its code to load. The test then
 * checks the code and the data request, opens the share sheet, picks face to face, and decodes the
 * dialog's QR image with ZXing to check the link.
 */
package com.ralderia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralderia.ad.view.InviteActivity;
import com.ralderia.app.AppCore;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** "Invite friends" on the "Me" tab: the invite page shows the account's code, and the invite link goes out, e.g. face to face as a QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteTest extends AccountUi.ServerTest {

	/** Taps the row of the "Me" tab's menu that shows the text. */
	public static void tapMenu(MainActivity main, String text) {
		ListView menu = (ListView) main.findViewById(R.id.fragment_mine_menu_listview);
		View row = ReaderDriver.findText(menu, text);
		// findText may return a view nested inside the row, so the loop climbs parents up to the
		// list's direct child, the view that getPositionForView expects.
		while (row.getParent() != menu)
			row = (View) row.getParent();
		int position = menu.getPositionForView(row);
		// Fires the list's item click with the row's adapter position and id, as a tap on that row
		// would.
		menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
	}

	/** Signs up and in, and opens the invite page from the "Me" tab. */
	public static InviteActivity openInvitePage(Application app, String nickname, String mail) throws Exception {
		MainActivity main = AccountUi.firstLaunch(app);
		AccountUi.openMeTab(main);
		AccountUi.signUpAndIn(main, nickname, mail, "password1");
		tapMenu(main, "邀请好友领现金");
		Intent next;
		// Intents started before the invite page are popped and dropped.
		do {
			next = shadowOf(app).getNextStartedActivity();
		} while (!next.getComponent().getClassName().equals(InviteActivity.class.getName()));
		final InviteActivity invite = AccountUi.open(InviteActivity.class, next);
		// The code view fills only once the invite data arrive, so non-empty text marks the load
		// as done.
		AccountUi.waitFor("invite data", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) invite.findViewById(R.id.tv_invite_code)).getText().length() > 0;
			}
		});
		return invite;
	}

	@Test
	public void invitePageSharesTheCode() throws Exception {
		Application app = StartApp.device();
		InviteActivity invite = openInvitePage(app, "Eve", "eve@example.com");
		// The expected code is "INV" followed by the user id; for example, user 42 gives INV42.
		String code = "INV" + AppCore.getInstance().getConnectAccount().getUserId();
		assertEquals(code, ((TextView) invite.findViewById(R.id.tv_invite_code)).getText().toString());
		assertEquals("0", ((TextView) invite.findViewById(R.id.tv_num)).getText().toString());
		// A GET to getOldAndNewData must carry this userId in its query, with no comma between the
		// "?" and "userId=" in the requests' text.
		assertTrue(server.requests().toString(), server.requests().toString().matches(".*GET /api/getOldAndNewData\\?[^,]*userId=" + AppCore.getInstance().getConnectAccount().getUserId() + ".*"));

		AccountUi.click(invite, R.id.bt_invite);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		ReaderDriver.findText(sheet.getWindow().getDecorView(), "Face to face").performClick();
		StartApp.settle();
		Dialog qr = ShadowDialog.getLatestDialog();
		assertTrue(qr.isShowing());
		ImageView image = findImage(qr.getWindow().getDecorView());
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Transparent pixels (value 0) are made opaque white. RGBLuminanceSource ignores alpha and
		// would otherwise read them as black, and the code would not decode.
		for (int i = 0; i < pixels.length; i++)
			if (pixels[i] == 0)
				pixels[i] = 0xffffffff;
		String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		// The nickname and the code must be adjacent query parameters, followed by at least one
		// more.
		assertTrue(link, link.contains("nickname=Eve&code=" + code + "&"));
	}

	/**
	 * Depth-first search for the first ImageView that holds a BitmapDrawable; images with other
	 * drawable types are passed over, and null is returned if none is found.
	 */
	private static ImageView findImage(View view) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable)
			return (ImageView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageView found = findImage(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
