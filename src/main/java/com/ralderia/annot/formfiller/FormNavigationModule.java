/*
 * Builds a form-navigation bar (previous and next image buttons, clear and finish text buttons)
 * and attaches it to the bottom of the reader's root layout while the module is loaded. loadModule
 * first gets the reader controller from the AppCore singleton, then inflates a pad or phone layout
 * and adds it to the host root layout. unloadModule removes it again. This class attaches no click
 * handlers; other code uses the getters to wire behaviour, so the getters return null until
 * loadModule has run.
 */
package com.ralderia.annot.formfiller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityLifecycleListener;
import com.ralderia.doc.DocView;
import com.ralderia.read.ReaderCore;
import com.readdle.PDFExpert5.R;

public class FormNavigationModule implements AppModule {
	private AppCore appHost;

	private DocView document;
	private Context context;
	private RelativeLayout navigationView;

	private ImageView prevButton;
	private ImageView nextButton;

	private TextView clearButton;
	private TextView finishButton;
	private ReaderCore readController;

	/**
	 * Registered with the reader in loadModule; both overrides are empty, so the module reacts to
	 * no activity lifecycle event.
	 */
	ActivityLifecycleListener activityListener = new ActivityLifecycleAdapter() {
		@Override
		public void onActivityCreate(final Activity act, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityPause(Activity activity) {
		}
	};

	@Override
	public boolean loadModule() {
		appHost = AppCore.getInstance();
		readController = appHost.getReadModule();
		context = appHost.getAppContext();

		document = readController.getReaderView();
		readController.registerActivityListener(activityListener);

		// The display's pad check picks the layout; both layouts must define the four ids looked
		// up below, since their results are cast and stored directly.
		if (AppCore.getInstance().getDisplay().isPad()){
			navigationView = (RelativeLayout) View.inflate(context, R.layout._30500_rv_form_navigation_pad, null);
		} else{
			navigationView = (RelativeLayout) View.inflate(context, R.layout._30500_rv_form_navigation_phone, null);
		}

		prevButton = (ImageView) navigationView.findViewById(R.id.rv_form_pre);
		nextButton = (ImageView) navigationView.findViewById(R.id.rv_form_next);
		clearButton = (TextView) navigationView.findViewById(R.id.rv_form_clear);
		finishButton = (TextView) navigationView.findViewById(R.id.rv_form_finish);

		// WRAP_CONTENT with ALIGN_PARENT_BOTTOM keeps the bar at its natural size, pinned to the
		// bottom edge of the root layout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		navigationView.setPadding(0, 0, 0, 0);

		readController.getHost().getRootLayout().addView(navigationView, lp);

		return true;
	}

	@Override
	public boolean unloadModule() {
		// Undoes the addView from loadModule; calling it before loadModule fails because
		// readController is still null.
		readController.getHost().getRootLayout().removeView(navigationView);
		return true;
	}

	@Override
	public String getName() {
		return "FormNavigation";
	}

	public RelativeLayout getNavigationView(){
		return navigationView;
	}

	public ImageView getPrevButton(){
		return prevButton;
	}

	public ImageView getNextButton(){
		return nextButton;
	}

	public TextView getClearButton(){
		return clearButton;
	}

	public TextView getFinishButton(){
		return finishButton;
	}

	/**
	 * Only flips the enabled state of the clear button; its text and listeners are left as they
	 * are.
	 */
	public void setClearEnabled(boolean isEnabled) {
		if(isEnabled)
			clearButton.setEnabled(true);
		else
			clearButton.setEnabled(false);
	}

}
