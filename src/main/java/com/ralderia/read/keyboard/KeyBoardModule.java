/*
 * Turns pages with the directional keys. loadModule adds one key listener to the read module, and
 * unloadModule removes that same instance.
 */
package com.ralderia.read.keyboard;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;

public class KeyBoardModule implements AppModule {

	private ActivityListener keyListener = new DefaultActivityListener() {

		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
			// Up and left go to the previous page and right and down to the next, both passing
			// true; only these four keys return true. There is no repeat-count check, so each
			// key-down the host forwards turns one page.
			boolean rc = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				AppCore.getInstance().getReadModule().getReaderView()
						.gotoPrevPage(true);
				rc = true;
				break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				AppCore.getInstance().getReadModule().getReaderView()
						.gotoNextPage(true);
				rc = true;
				break;
			}
			default:
				break;
			}

			return rc;
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode,
				int resultCode, Intent data) {
			// This and the remaining overrides only pass through to DefaultActivityListener.
			super.onActivityResult(activity, requestCode, resultCode, data);
		}

		@Override
		public void onConfigurationChanged(Activity activity, Configuration newConfig) {
			super.onConfigurationChanged(activity, newConfig);
		}

		@Override
		public void onLanguageChanged(Activity activity) {
			super.onLanguageChanged(activity);
		}

		@Override
		public boolean onPrepareOptionsMenu(Activity activity) {
			return super.onPrepareOptionsMenu(activity);
		}

		@Override
		public void onUserInteraction(Activity activity) {
			super.onUserInteraction(activity);
		}

	};

	@Override
	public boolean loadModule() {
		// Needs the read module to exist at load time.
		AppCore.getInstance().getReadModule().registerKeyListener(keyListener);
		return true;
	}

	@Override
	public boolean unloadModule() {
		AppCore.getInstance().getReadModule().unregisterKeyListener(keyListener);
		return true;
	}

	@Override
	public String getName() {
		return "KeyBoardForOtherPage";
	}

}
