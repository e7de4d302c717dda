/*
 * Lets the user adjust the corner points of a page crop and returns them to the calling activity.
 * Building the view reads the session, page index, available width and height, and detected points
 * from the activity's intent, then scales the page image to fit and hands image and points to
 * CropView. Saving, from the check button or the apply menu item, reads the points back from
 * CropView, clamps them and finishes the activity with RESULT_OK; cancel finishes without setting
 * a result. The static croppedPoints holds the latest points and is what the full button restores.
 */
package com.ralderia.home.photo2pdf.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;
import com.ralderia.home.photo2pdf.views.CropView;
import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.DocumentSession;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

public class CropViewFragment extends Fragment implements View.OnClickListener {

	public final static String RESULT_DETECTION = "RESULT_DETECTION";

	private CropView cropView;

	private DocumentSession session;

	Bitmap orlBitmap;
	
	Bitmap resizeBmp;

	/**
	 * Static, so points outlive a single instance; starts empty and is replaced on view creation
	 * and on every save.
	 */
	public static PointF[] croppedPoints = new PointF[0];

	private ImageView ok, cancel;

	/**
	 * Static, so it is shared by all instances; it is cleared in onDestroy.
	 */
	public static TextView full;

	private BitmapWithMetadata newBitmap;

	private Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = null;
		
		if (isAdded()) {

			view = inflater.inflate(R.layout._60000_photo2pdf_fragment_cropview, container, false);

			cropView = (CropView) view.findViewById(R.id.cropView);

			if (getMyActivity() == null) {
				return null;
			}
			Intent i = getMyActivity().getIntent();

			session = (DocumentSession) i.getSerializableExtra("com.pellenia.android.appframework.DocumentSession");
			int position = i.getIntExtra("page", 0);

			int width = i.getIntExtra("width", 0);
			int height = i.getIntExtra("height", 0);

			Bundle results = i.getExtras();

			List<PointF> points = results.getParcelableArrayList(RESULT_DETECTION);

			// Keeps at most the first four detected points; fewer than four are passed through as
			// they are.
			List<PointF> subList = points.subList(0, Math.min(points.size(), 4));
			croppedPoints = subList.toArray(new PointF[subList.size()]);

			BitmapWithMetadata s = session.getImageForPage(position);
			orlBitmap = s.getBitmap();
			Matrix matrix = new Matrix();

			int w = s.getWidth();
			int h = s.getHeight();

			// 调整 Bitmap
			float dp = AppCore.getInstance().getDisplay().dpToPx(50.0F);
			float scaleOne = (width - dp) / s.getWidth();// 宽 比例
			float scaleTwo = (height - dp) / s.getHeight();// 高比例
			float scale;
			if (scaleOne >= scaleTwo) {
				scale = scaleTwo;
			} else {
				scale = scaleOne;
			}
			matrix.postScale(scale, scale);

			// The scaled copy, wrapped with no other metadata, is what CropView displays;
			// orlBitmap is kept only so it can be recycled in onDestroy.
			resizeBmp = Bitmap.createBitmap(orlBitmap, 0, 0, orlBitmap.getWidth(), orlBitmap.getHeight(), matrix,
					true);

			newBitmap = new BitmapWithMetadata();
			newBitmap.setBitmap(resizeBmp);

			cropView.setBitmap(newBitmap);
			cropView.setPoints(croppedPoints);

			ok = (ImageView) view.findViewById(R.id.photo2pdf_fragment_editimage_corp_save);
			ok.setOnClickListener(this);

			cancel = (ImageView) view.findViewById(R.id.photo2pdf_fragment_editimage_corp_cancel);
			cancel.setOnClickListener(this);

			full = (TextView) view.findViewById(R.id.photo2pdf_cropview_full);
			full.setTextColor(Color.parseColor("#a7a7a7"));
			full.setOnClickListener(this);

		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		full = null;

		orlBitmap.recycle();
		resizeBmp.recycle();

		orlBitmap = null;
		resizeBmp = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuitem_apply:
			if (getMyActivity() == null) {
				return true;
			}

			Intent intent = new Intent();

			// Same steps as the save button in onClick: clamp each coordinate to 0..1 (for
			// example, -0.02 becomes 0 and 1.3 becomes 1), return the list under RESULT_DETECTION
			// and finish. The clamp changes the PointF objects in place, so croppedPoints ends up
			// clamped too.
			croppedPoints = cropView.getCroppedPoints();

			// 设置 pdf 四个点
			List<PointF> points = new ArrayList<PointF>();
			for (int i = 0; i < croppedPoints.length; i++) {
				PointF p = croppedPoints[i];
				p.x = Math.min(1f, Math.max(0f, p.x));
				p.y = Math.min(1f, Math.max(0f, p.y));
				points.add(p);
			}
			intent.putParcelableArrayListExtra(RESULT_DETECTION, new ArrayList<PointF>(points));
			getMyActivity().setResult(Activity.RESULT_OK, intent);
			getMyActivity().finish();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Drops the click when AppUtil.isRepeatedClick reports a repeat, so a quick second tap
		// does nothing.
		if(AppUtil.isRepeatedClick()){
			return ;
		}
		switch (v.getId()) {
		case R.id.photo2pdf_cropview_full:

			full.setTextColor(Color.parseColor("#a7a7a7"));

			// Re-applies the whole resized image and croppedPoints, which change only on view
			// creation or save.
			cropView.setBitmap(newBitmap);
			cropView.setPoints(croppedPoints);
			break;

		case R.id.photo2pdf_fragment_editimage_corp_save:
			if (getMyActivity() == null) {
				return;
			}

			Intent intent = new Intent();
			croppedPoints = cropView.getCroppedPoints();

			// 设置 pdf 四个点
			List<PointF> points = new ArrayList<PointF>();
			for (int i = 0; i < croppedPoints.length; i++) {
				PointF p = croppedPoints[i];
				p.x = Math.min(1f, Math.max(0f, p.x));
				p.y = Math.min(1f, Math.max(0f, p.y));
				points.add(p);
			}
			intent.putParcelableArrayListExtra(RESULT_DETECTION, new ArrayList<PointF>(points));
			getMyActivity().setResult(Activity.RESULT_OK, intent);
			getMyActivity().finish();
			break;

		case R.id.photo2pdf_fragment_editimage_corp_cancel:
			// Finishes without calling setResult, so the caller receives RESULT_CANCELED and no
			// points.
			if (getMyActivity() != null) {
				getMyActivity().finish();
			}
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so the intent and result calls in this fragment go to the activity it was attached
		// to.
		mActivity = activity;
	}

	public Activity getMyActivity() {
		return mActivity;
	}
}
