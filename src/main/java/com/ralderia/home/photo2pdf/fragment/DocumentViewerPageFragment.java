/*
 * Shows one page image from a document session inside a page viewer. The page index and session
 * come from the fragment arguments, are overridden by saved state when present, and are written
 * back in onSaveInstanceState so a recreated fragment shows the same page. The bitmap is loaded
 * from the session when the view is built and recycled when the view or fragment is destroyed.
 */
package com.ralderia.home.photo2pdf.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralderia.app.util.LogUtil;
import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.DocumentSession;
import com.readdle.PDFExpert5.R;

public class DocumentViewerPageFragment extends Fragment {
	private static final String TAG = "DocumentViewerPageFragment";

	private int position;

	private DocumentSession session;

	private BitmapWithMetadata bm;

	private ImageView imageView;

	private Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = null;
		if (isAdded()) {
			Bundle arguments = getArguments();
			session = (DocumentSession) arguments.getSerializable("session");
			position = arguments.getInt("position");

			// Runs after the arguments are read, so a saved position and session replace them.
			restoreInstanceState(savedInstanceState);

			view = (ViewGroup) inflater.inflate(R.layout._60000_photo2pdf_editimage_fragment_viewer_page, container, false);
			// Tags the view with its page index so code holding the view can read which page it
			// shows.
			view.setTag(position);

			imageView = (ImageView) view.findViewById(R.id.PDFPage);

			// A failing load is logged and the image view stays empty instead of crashing the
			// page.
			try {
				bm = session.getImageForPage(position);
				imageView.setImageBitmap(bm.getBitmap());
			} catch (Exception e) {
				LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
				Log.d("LSC_PHOTO", String.valueOf(e.getMessage()));
			}
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("position", position);
		outState.putSerializable("session", session);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			this.session = (DocumentSession) savedInstanceState.getSerializable("session");
			this.position = savedInstanceState.getInt("position", 0);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view is cleared before the bitmap is recycled, so it cannot draw it again.
		if (imageView != null) {
			imageView.setImageDrawable(null);
		}
		if (bm != null && bm.getBitmap() != null) {
			bm.getBitmap().recycle();
		}
		bm = null;
		imageView = null;

		mActivity = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Recycles only when onDestroyView has not already done so, because that method sets bm to
		// null.
		if (bm != null && bm.getBitmap() != null) {
			bm.getBitmap().recycle();
		}
		bm = null;
		imageView = null;

		mActivity = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	public Activity getMyActivity() {
		return mActivity;
	}
}
