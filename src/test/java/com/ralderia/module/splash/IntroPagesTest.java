/*
 * On a fresh device the first launch must show the intro pager, with three pages that each show
 * one of three titles. The test then unchecks the statistics box on the last page and starts. It
 * checks that the intro is gone, the home bar is shown and both statistics settings changed, and
 * that a second launch skips the intro.
 */
package com.ralderia.module.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.ralderia.app.AppCore;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The first start shows the intro pages; their last page asks whether to share usage statistics. */
@RunWith(RobolectricTestRunner.class)
public class IntroPagesTest {

	@Test
	public void firstStartShowsIntroAndKeepsStatisticsChoice() throws Exception {
		Application app = StartApp.device();
		MainActivity main = AccountUi.launch(app);
		View root = main.getWindow().getDecorView();
		ViewPager pager = (ViewPager) root.findViewById(R.id.app_starting_vp);
		assertTrue("intro shown", pager != null && pager.isShown());

		// each page has its own title
		List<String> titles = new ArrayList<String>();
		// Pages are visited one at a time with a settle after each. A title is added only once, so
		// three titles over three pages means each page has its own.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i);
			StartApp.settle();
			List<String> texts = AccountUi.texts(main);
			for (String title : new String[]{"Welcome", "Work anywhere", "Get started"})
				if (texts.contains(title) && !titles.contains(title))
					titles.add(title);
		}
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, titles.size());

		// the statistics box starts checked; the user unchecks it and starts
		ImageView box = (ImageView) root.findViewById(R.id.starting_vp_item_last_iv_check);
		// The box's state is read from the resource its drawable was created from, which
		// Robolectric's shadow records, because the ImageView has no checked state of its own.
		int checked = shadowOf(box.getDrawable()).getCreatedFromResId();
		// The click goes to the row around the box, not to the image.
		root.findViewById(R.id.starting_vp_item_last_ll_check).performClick();
		assertNotEquals(checked, shadowOf(box.getDrawable()).getCreatedFromResId());
		root.findViewById(R.id.starting_vp_item_last_tv_in).performClick();
		StartApp.settle();

		assertNull("intro gone", root.findViewById(R.id.app_starting_vp));
		assertTrue(AppCore.getInstance().getHomeModule().getHomeLayout().getBottomBar().isShown());
		// Unchecking clears isDataStatistic and sets the share-usage mode to 1.
		assertFalse(AppCore.getInstance().getSettings().isDataStatistic());
		assertEquals(1, AppCore.getInstance().getSettings().getShareUsageMode());

		// the next start goes straight to the home screen
		MainActivity again = AccountUi.launch(app);
		// Launched again on the same app, so the settings kept from the first start apply.
		assertNull(again.getWindow().getDecorView().findViewById(R.id.app_starting_vp));
	}
}
