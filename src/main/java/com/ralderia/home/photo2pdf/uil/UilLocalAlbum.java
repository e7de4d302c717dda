/*
 * The checked pictures, the limit and the confirmed flag all live in the UilLocalImageHelper
 * singleton, not in this activity, so the caller reads the outcome there after this screen
 * finishes. onCreate clears the confirmed flag and loads the picture list. Each tap toggles a
 * picture in the helper, then redraws the grid and the done button from that state.
 */
package com.ralderia.home.photo2pdf.uil;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.ralderia.app.AppCore;
import com.readdle.PDFExpert5.R;

import java.util.List;

/**
 * The gallery picker: a grid of the device's pictures, shown through Universal Image Loader. A tap
 * checks or unchecks a picture (at most UilLocalImageHelper.getCurrentSize() of them); "done"
 * marks the pick as confirmed and closes.
 */
public class UilLocalAlbum extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private List<UilPhoto> mPhotos;
	private PhotoAdapter mAdapter;
	private TextView mDoneButton;
	private DisplayImageOptions mOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		this.requestWindowFeature(1);
		super.onCreate(savedInstanceState);
		setContentView(R.layout._60000_photo2pdf_uil_local_album);

		// Thumbnails are cached in memory only; nothing is written to the disk cache.
		mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

		// Checked items are not cleared here, so earlier picks stay checked; only the flag is
		// reset, so leaving without done reads as unconfirmed.
		UilLocalImageHelper.getmInstance().setResultOk(false);
		mPhotos = UilLocalImageHelper.getmInstance().loadLocalPhotos(this);

		GridView grid = (GridView) findViewById(R.id.uil_album_grid);
		mAdapter = new PhotoAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);

		findViewById(R.id.uil_album_back).setOnClickListener(this);
		mDoneButton = (TextView) findViewById(R.id.uil_album_done);
		mDoneButton.setOnClickListener(this);
		updateDoneButton();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UilLocalImageHelper helper = UilLocalImageHelper.getmInstance();
		UilPhoto photo = mPhotos.get(position);
		// contains and remove match by UilPhoto.equals, that is by file path, so a freshly loaded
		// UilPhoto finds the one checked earlier.
		if (helper.getCheckedItems().contains(photo)) {
			helper.getCheckedItems().remove(photo);
		} else if (helper.getCheckedItems().size() < helper.getCurrentSize()) {
			helper.getCheckedItems().add(photo);
		} else {
			AppCore.getInstance().getToast().showToast(getString(R.string.photo2pdf_album_max_selected, helper.getCurrentSize()));
		}
		// Redraws every cell so the check marks follow the helper's list.
		mAdapter.notifyDataSetChanged();
		updateDoneButton();
	}

	@Override
	public void onClick(View v) {
		// Back and done both finish; only done confirms and sets RESULT_OK.
		if (v.getId() == R.id.uil_album_done) {
			UilLocalImageHelper.getmInstance().setResultOk(true);
			setResult(RESULT_OK);
		}
		finish();
	}

	private void updateDoneButton() {
		int count = UilLocalImageHelper.getmInstance().getCheckedItems().size();
		mDoneButton.setText(getString(R.string.photo2pdf_album_done, count, UilLocalImageHelper.getmInstance().getCurrentSize()));
		// Done stays disabled while nothing is checked.
		mDoneButton.setEnabled(count > 0);
	}

	private class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout._60000_photo2pdf_uil_album_item, parent, false);
			}
			UilPhoto photo = mPhotos.get(position);
			ImageView image = (ImageView) convertView.findViewById(R.id.uil_album_item_image);
			ImageView check = (ImageView) convertView.findViewById(R.id.uil_album_item_check);
			ImageLoader.getInstance().displayImage(photo.getUri(), image, mOptions);
			// Set in both cases because a recycled convertView still shows the previous picture's
			// mark.
			check.setVisibility(UilLocalImageHelper.getmInstance().getCheckedItems().contains(photo) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
