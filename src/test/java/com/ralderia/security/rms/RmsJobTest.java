package com.ralderia.security.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ralderia.app.AppCore;
import com.ralderia.read.TestPdfs;
import com.ralderia.security.SecurityRun;
import com.ralderia.security.rms.template.RmsTemplateManager;
import com.ralderia.security.rms.template.TemplateOptionItem;
import com.ralderia.security.rms.watermark.WatermarkView;
import com.ralderia.start.StartApp;
import com.ralderia.view.propertybar.imp.PB_PropertyBar;
import com.readdle.PDFExpert5.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Rights management from the reader's menu: the template picker and its watermark editor, whose
 * watermark is kept for the next time; protecting goes to the rights server, which asks the
 * sign-in service (here none) for a token.
 */
@RunWith(RobolectricTestRunner.class)
public class RmsJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String SIGN_IN_FAILED = "Sign-in to the rights server failed";

	@Test
	public void pickerAndWatermarkEditor() throws Exception {
		Application app = StartApp.device();
		File file = TestPdfs.text(tmp.newFile("report.pdf"), "Hello");
		Activity reader = SecurityRun.open(app, file);

		// the picker: the server's templates need a sign-in, the user's own choices are there
		SecurityRun.menu(reader, "Protect with RMS");
		assertEquals(SIGN_IN_FAILED, ShadowToast.getTextOfLatestToast());
		assertEquals("Choose a template", SecurityRun.dialogTexts().get(0));
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "Custom permissions");
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "Settings");

		// a new watermark in the editor: a line of text on the page, saved
		SecurityRun.clickChild(SecurityRun.dialog().getWindow().getDecorView(), -1, -1);
		SecurityRun.answer("OK", "Draft");
		View editor = ((FragmentActivity) reader).getSupportFragmentManager().findFragmentByTag("RMS_WatermarkFragment").getView();
		SecurityRun.clickImage(editor, R.drawable._30700_rms_watermark_addtext_selector);
		View canvas = SecurityRun.find(editor, v -> v instanceof WatermarkView);
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, 120, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 80, 120, 0));
		StartApp.settle();
		SecurityRun.answer("OK", "CONFIDENTIAL");
		assertFalse(SecurityRun.dialogTexts().contains("Watermark text"));
		SecurityRun.clickImage(editor, R.drawable._30500_cloud_back);
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "Save");

		// back in the picker, which offers it; protecting with the custom permissions
		assertTrue(watermarks().contains("Draft"));
		String saved = new String(Files.readAllBytes(new File(RmsTemplateManager.watermarkDir, "Draft.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("CONFIDENTIAL"));
		ShadowToast.reset();
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "OK");
		assertEquals(SIGN_IN_FAILED, ShadowToast.getTextOfLatestToast());

		// the next time the watermark is offered again
		SecurityRun.menu(reader, "Protect with RMS");
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "Custom permissions");
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "Settings");
		assertTrue(watermarks().contains("Draft"));
	}

	/** the opacity chosen in the watermark editor is the one it starts with the next time */
	@Test
	public void watermarkOpacityKept() throws Exception {
		// a new watermark at 75 % opacity, saved
		Activity reader = newWatermark("Faint");
		View editor = editor(reader);
		SecurityRun.clickImage(editor, R.drawable._30700_rms_watermark_addtext_selector);
		SecurityRun.clickImage(editor, R.drawable._30700_rms_watermark_setting_selector);
		SecurityRun.click(propertyBar(), "75%");
		SecurityRun.clickImage(editor, R.drawable._30500_cloud_back);
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "Save");

		// the next watermark: a dynamic text placed on the page comes at 75 %
		SecurityRun.clickChild(SecurityRun.dialog().getWindow().getDecorView(), -1, -1);
		SecurityRun.answer("OK", "Strong");
		editor = editor(reader);
		SecurityRun.clickImage(editor, R.drawable._30700_rms_watermark_dynamic_selector);
		WatermarkView canvas = (WatermarkView) SecurityRun.find(editor, v -> v instanceof WatermarkView);
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, 120, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 80, 120, 0));
		StartApp.settle();
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "Author");
		assertEquals(1, canvas.getItems().size());
		assertEquals(75, canvas.getItems().get(0).getOpacity());
	}

	/** a system setting changes while the watermark editor is open, so Android makes the reader again */
	@Test
	public void readerRecreatedInWatermarkEditor() throws Exception {
		Activity reader = newWatermark("Sketch");
		reader.recreate();
		StartApp.settle();

		// the editor, made again by Android without its watermark, closes itself instead of crashing
		FragmentActivity again = (FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getActivity();
		assertNull(again.getSupportFragmentManager().findFragmentByTag("RMS_WatermarkFragment"));
	}

	/** a watermark picked on the page shows its own text in its selection box */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void selectedWatermarkShowsItsText() throws Exception {
		View editor = editor(newWatermark("Boxed"));
		SecurityRun.clickImage(editor, R.drawable._30700_rms_watermark_addtext_selector);
		WatermarkView canvas = (WatermarkView) SecurityRun.find(editor, v -> v instanceof WatermarkView);
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, 120, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 80, 120, 0));
		StartApp.settle();
		SecurityRun.answer("OK", "CONFIDENTIAL");

		// a tap on it selects it; drawn, its box holds its text
		RectF box = canvas.getItems().get(0).getBounds();
		View page = (View) canvas.getParent();
		page.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, canvas.getLeft() + box.centerX(), canvas.getTop() + box.centerY(), 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, canvas.getLeft() + box.centerX(), canvas.getTop() + box.centerY(), 0));
		assertEquals(canvas.getItems().get(0), canvas.getController().getSelectedWatermark());
		Canvas drawn = new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888));
		canvas.draw(drawn);
		assertEquals("CONFIDENTIAL", shadowOf(drawn).getDrawnTextEvent(0).text);
	}

	/** a report open in the reader, its RMS picker's settings, and there a new watermark of that name in the editor */
	private Activity newWatermark(String name) throws Exception {
		Application app = StartApp.device();
		File file = TestPdfs.text(tmp.newFile("report.pdf"), "Hello");
		Activity reader = SecurityRun.open(app, file);
		SecurityRun.menu(reader, "Protect with RMS");
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "Custom permissions");
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "Settings");
		SecurityRun.clickChild(SecurityRun.dialog().getWindow().getDecorView(), -1, -1);
		SecurityRun.answer("OK", name);
		return reader;
	}

	static View editor(Activity reader) {
		return ((FragmentActivity) reader).getSupportFragmentManager().findFragmentByTag("RMS_WatermarkFragment").getView();
	}

	static View propertyBar() {
		return ((PB_PropertyBar) AppCore.getInstance().getReadModule().getHost().getPropertyBar()).getContentView();
	}

	/** the watermarks the picker's settings offer */
	static List<String> watermarks() {
		ExpandableListView list = (ExpandableListView) SecurityRun.find(SecurityRun.dialog().getWindow().getDecorView(), v -> v instanceof ExpandableListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		int group = adapter.getGroupCount() - 1;
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++)
			names.add(((TemplateOptionItem) adapter.getChild(group, i)).getName());
		return names;
	}
}
