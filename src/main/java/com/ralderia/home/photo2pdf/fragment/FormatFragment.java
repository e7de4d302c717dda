/*
 * Lets the user choose the page format for a photo-to-PDF conversion: the original size, one of
 * the listed predefined formats, or a custom width and height in millimetres. The previous choice
 * is read from SharedPreferences when the view is built. Each user selection goes through the
 * adapter's setSpecific, setOriginal or setCustom. Those methods make it PageFormats' current
 * format, save it to the preferences and set it as the activity's OK result. curFormat holds the
 * one checkbox shown as checked, and hideCurrentFormat and showCurrentFormat move that mark
 * between the original, custom and list-row checkboxes.
 */
package com.ralderia.home.photo2pdf.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderia.home.photo2pdf.HM_ScanerConstants;
import com.ralderia.home.photo2pdf.format.PageFormat;
import com.ralderia.home.photo2pdf.format.PageFormats;
import com.ralderia.view.propertybar.imp.LastInputEditText;
import com.readdle.PDFExpert5.R;

public class FormatFragment extends Fragment {

	/**
	 * Preference keys for the chosen format's name, width and height, plus the raw text of the two
	 * custom fields so the inputs can be refilled next time.
	 */
	public static final String PAGE_FORMAT = "page_format";
	public static final String PAGE_FORMAT_WIDTH = "page_format_width";
	public static final String PAGE_FORMAT_HEIGHT = "page_format_height";
	public static final String CUSTOM_FORMAT_WIDTH = "custom_format_width";
	public static final String CUSTOM_FORMAT_HEIGHT = "custom_format_height";

	/**
	 * Intent extra key under which setFormat puts the current PageFormat.
	 */
	public static final String RESULT_FORMAT = "RESULT_FORMAT";
	public static final int RC_FORMAT = 3;

	/**
	 * Stored in onAttach and used in place of getActivity(); it is null before attach, which is
	 * why callers check it.
	 */
	private Activity mActivity;

	private CheckBox originalCheckBox;
	private LastInputEditText customWidthText;
	private LastInputEditText customHeightText;
	private CheckBox customCheckBox;
	/**
	 * The single checkbox currently shown as checked: originalCheckBox, customCheckBox or a list
	 * row's checkedFormat.
	 */
	private CheckBox curFormat;
	/**
	 * Unit suffix that setItem appends to list values and that getValueInMM strips before parsing.
	 */
	private String mm;
	private Resources resources;
	private PageFormats pageFormats;
	private ListAdapter listAdapter;
	private ListView mainListView;
	private SharedPreferences preferences;
	private View formatView;
	private ImageView back;

	/**
	 * The long side may be at most this many times the short side; if it were 3, 100x300 passes
	 * (1/3 * 3 = 1) and 100x400 fails (0.25 * 3 = 0.75).
	 */
	private int maxAspectRatio;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pageFormats = new PageFormats(getResources());

		if (getMyActivity() != null) {
			// Mode 0 is private mode; onAttach runs before onCreate, so the activity is already
			// set here.
			preferences = getMyActivity().getSharedPreferences(HM_ScanerConstants.PREFS_NAME, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		if (isAdded()) {
			resources = getResources();
			view = inflater.inflate(R.layout._60000_photo2pdf_fragment_format, container, false);
			View originalView = view.findViewById(R.id.originalView);
			View customView = view.findViewById(R.id.customView);
			mainListView = (ListView) view.findViewById(R.id.mainListView);
			originalCheckBox = (CheckBox) originalView.findViewById(R.id.originalFormat);
			customWidthText = (LastInputEditText) view.findViewById(R.id.customWidth);
			customHeightText = (LastInputEditText) view.findViewById(R.id.customHeight);
			customCheckBox = (CheckBox) view.findViewById(R.id.customFormat);

			mm = resources.getString(R.string.format_mm);
			maxAspectRatio = resources.getInteger(R.integer.format_custom_max_aspect_ratio);
			// With no saved choice the name defaults to the original-format string and both custom
			// fields to "1".
			String name = preferences.getString(PAGE_FORMAT, resources.getString(R.string.format_original));
			int width = preferences.getInt(PAGE_FORMAT_WIDTH, 0);
			int height = preferences.getInt(PAGE_FORMAT_HEIGHT, 0);
			String customWidth = preferences.getString(CUSTOM_FORMAT_WIDTH, "1");
			String customHeight = preferences.getString(CUSTOM_FORMAT_HEIGHT, "1");
			customWidthText.setText(customWidth);
			customHeightText.setText(customHeight);
			// Passing 1 marks width as the field being edited, so a bad width only gets an error
			// while typing, whereas a bad height is rewritten to 1 or 558.
			customWidthText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					checkAndSetCustom(1, false);
				}
			});

			// Revalidates on touch-down; returning false leaves the touch to the EditText so it
			// still takes focus and places the cursor.
			customWidthText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							checkAndSetCustom(1, false);
							break;
						case MotionEvent.ACTION_UP:
							break;
					}
					return false;
				}
			});

			customWidthText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On leaving the field, an empty value becomes 1 and anything over three
					// digits or outside 1..558 is clamped, then custom is selected with the
					// result if its aspect ratio is allowed.
					if (!hasFocus) {
						String mString = customWidthText.getText().toString();
						if (mString.equals("")) {
							customWidthText.setText("1");
						} else if (mString.length() > 3 || Integer.parseInt(mString) < 1 ||
								Integer.parseInt(mString) > 558) {
							if (mString.length() > 3 || Integer.parseInt(mString) > 558) {
								customWidthText.setText("558");
							} else {
								customWidthText.setText("1");
							}
						}

						if (isCustomAspectRatioAllowed()) {
							setCustom();
						}
					}
				}
			});

			customHeightText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					checkAndSetCustom(2, false);
				}
			});

			customHeightText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							checkAndSetCustom(2, false);
							break;
						case MotionEvent.ACTION_UP:
							break;
					}
					return false;
				}
			});

			customHeightText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Same leave-field clamping as for width: empty becomes 1, over three digits
					// or above 558 becomes 558, below 1 becomes 1.
					if (!hasFocus) {
						String mString = customHeightText.getText().toString();
						if (mString.equals("")) {
							customHeightText.setText("1");
						} else if (mString.length() > 3 || Integer.parseInt(mString) < 1 ||
								Integer.parseInt(mString) > 558) {
							// Length is tested before parsing, so any four-or-more digit entry
							// maps to 558 without parseInt ever seeing a value too large for an
							// int.
							if (mString.length() > 3 || Integer.parseInt(mString) > 558) {
								customHeightText.setText("558");
							} else {
								customHeightText.setText("1");
							}
						}
						if (isCustomAspectRatioAllowed()) {
							setCustom();
						}
					}
				}
			});

			// A saved predefined name only sets the current format here; setItem then makes that
			// row's checkbox curFormat when the list draws it. Other names restore either the
			// original format or a custom format built from the restored field text.
			int index = pageFormats.indexOf(name);

			if (index != -1) {
				PageFormat matchingPageFormat = pageFormats.get(index);
				pageFormats.setCurrentPageFormat(matchingPageFormat);
			} else {
				if (name.equals(PageFormats.ORIGINAL_PAGE_FORMAT.getName())) {
					pageFormats.setCurrentPageFormat(PageFormats.ORIGINAL_PAGE_FORMAT);
					curFormat = originalCheckBox;
					showCurrentFormat();
				} else {
					int width1 = Integer.parseInt(customWidthText.getText().toString());
					int height1 = Integer.parseInt(customHeightText.getText().toString());
					pageFormats.setCurrentPageFormat(new PageFormat(name, width1, height1));
					curFormat = customCheckBox;
					showCurrentFormat();
				}
			}

			listAdapter = new ListAdapter();
			mainListView.setAdapter(listAdapter);

			View.OnClickListener originalClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.requestFocus();
					setOriginal(v);
				}
			};
			originalCheckBox.setOnClickListener(originalClickListener);
			originalView.setOnClickListener(originalClickListener);

			View.OnClickListener customClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The first call with forceChecked true only clamps and validates without
					// selecting. The second call, after error-reporting and aspect checks, does
					// the selecting. For width "" and height "200", the first call rewrites width
					// to "1" and returns false, so one click only repairs the field.
					if (checkAndSetCustom(0, true)) {
						if (validateCustomWidthHeight()) {
							checkAndSetCustom(0, false);
						}
					}
				}

				@SuppressLint("StringFormatInvalid")
				private boolean validateCustomWidthHeight() {
					if (validate(customWidthText, R.string.format_custom_width_error) && validate(customHeightText, R.string.format_custom_height_error)) {
						int width = Integer.parseInt(customWidthText.getText().toString());
						int height = Integer.parseInt(customHeightText.getText().toString());

						float aspectRatio;
						// Dividing the shorter side by the longer gives a ratio in (0, 1] whatever
						// the orientation, so 200x100 and 100x200 are judged alike.
						if (width > height) {
							aspectRatio = (float) height / (float) width;
						} else {
							aspectRatio = (float) width / (float) height;
						}

						if (aspectRatio * maxAspectRatio < 1) {
							customWidthText.setError(resources.getString(R.string.format_custom_aspect_ratio, maxAspectRatio));
							customCheckBox.setChecked(false);
							return false;
						} else {
							return true;
						}
					} else {
						return false;
					}
				}

				private boolean validate(EditText b, int id) {
					// "0" is rejected explicitly; parseInt then rejects any text that is not a
					// whole number.
					if (b.length() == 0 || b.getText().toString().equals("0")) {
						b.setError(resources.getString(id));
						customCheckBox.setChecked(false);
						return false;
					} else {
						try {
							Integer.parseInt(b.getText().toString());
						} catch (NumberFormatException e) {
							b.setError(resources.getString(id));
							customCheckBox.setChecked(false);
							return false;
						}

						return true;
					}
				}
			};

			customCheckBox.setOnClickListener(customClickListener);
			customView.setOnClickListener(customClickListener);

			mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					v.requestFocus();
					setSpecific(v, (PageFormat) listAdapter.getItem(position));
				}
			});

			back = (ImageView) view.findViewById(R.id.photo2pdf_fragment_format_back);
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Finishing delivers whatever result setFormat last set, or the default result
					// if nothing was chosen.
					if (getMyActivity() != null) {
						getMyActivity().finish();
					}
				}
			});
		}
		return view;
	}

	/**
	 * whichField is 1 for width, 2 for height, 0 for neither. The named field only gets an error;
	 * any other bad field is rewritten to "1" or "558". Returns true only if both fields were
	 * already valid, and only then, unless forceChecked, selects custom when the aspect ratio is
	 * allowed. Example: whichField 1, width "600", height "0" sets a width error, rewrites height
	 * to "1" and returns false.
	 */
	boolean checkAndSetCustom(int whichField, boolean forceChecked) {
		boolean areWeValid = true;

		String mString = customWidthText.getText().toString();
		if (mString.equals("")) {
			if (whichField != 1) {
				// setText here fires this field's own TextWatcher, so the method re-enters once
				// for the other field before continuing.
				customWidthText.setText("1");
				customWidthText.setError(null);
			} else {
				customWidthText.setError(resources.getString(R.string.format_custom_width_error));
			}
			areWeValid = false;
		} else if (mString.length() > 3 || Integer.parseInt(mString) < 1 || Integer.parseInt(mString) > 558) {
			if (whichField != 1) {
				if (mString.length() > 3 || Integer.parseInt(mString) > 558) {
					customWidthText.setText("558");
				} else {
					customWidthText.setText("1");
				}
				customWidthText.setError(null);
			} else {
				customWidthText.setError(resources.getString(R.string.format_custom_width_error));
			}
			areWeValid = false;
		}

		mString = customHeightText.getText().toString();
		if (mString.equals("")) {
			if (whichField != 2) {
				customHeightText.setText("1");
				customHeightText.setError(null);
			} else {
				customHeightText.setError(resources.getString(R.string.format_custom_height_error));
			}
			areWeValid = false;
		} else if (mString.length() > 3 || Integer.parseInt(mString) < 1 || Integer.parseInt(mString) > 558) {
			if (whichField != 2) {
				if (mString.length() > 3 || Integer.parseInt(mString) > 558) {
					customHeightText.setText("558");
				} else {
					customHeightText.setText("1");
				}
				customHeightText.setError(null);
			} else {
				customHeightText.setError(resources.getString(R.string.format_custom_height_error));
			}
			areWeValid = false;
		}

		// An aspect ratio beyond the limit leaves the previous selection in place without showing
		// an error.
		if (areWeValid && !forceChecked && isCustomAspectRatioAllowed()) {
			setCustom();
		}

		return areWeValid;
	}

	private void setOriginal(View v) {
		hideCurrentFormat();
		curFormat = originalCheckBox;
		showCurrentFormat();
		listAdapter.setOriginal();
	}

	/**
	 * An empty field reads as 0, so 0/5 gives 0 and 0/0 gives NaN; both comparisons are false,
	 * which rejects empty input.
	 */
	private boolean isCustomAspectRatioAllowed() {
		int width = getValueInMM(customWidthText);
		int height = getValueInMM(customHeightText);
		float aspectRatio = width > height ? (float) height / (float) width : (float) width / (float) height;
		return aspectRatio * maxAspectRatio >= 1;
	}

	/**
	 * Builds the format from the fields' current values, named with the format_custom string, then
	 * moves the check mark to customCheckBox.
	 */
	private void setCustom() {
		PageFormat pageFormat = createCustomPageFormat(formatView);

		hideCurrentFormat();
		curFormat = customCheckBox;
		showCurrentFormat();
		listAdapter.setCustom(pageFormat);
	}

	/**
	 * v may be the whole row or, from setItem, the checkbox itself; findViewById on the checkbox
	 * returns it because its id matches.
	 */
	protected void setSpecific(View v, PageFormat item) {
		hideCurrentFormat();
		curFormat = (CheckBox) v.findViewById(R.id.checkedFormat);
		showCurrentFormat();
		listAdapter.setSpecific(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void hideCurrentFormat() {
		if (curFormat != null) {
			curFormat.setChecked(false);
		}
	}

	/**
	 * Requires curFormat to be set first; every caller assigns it just before.
	 */
	private void showCurrentFormat() {
		curFormat.setChecked(true);
	}

	private PageFormat createCustomPageFormat(View view) {
		int width = getValueInMM(customWidthText);
		int height = getValueInMM(customHeightText);
		return new PageFormat(getResources().getString(R.string.format_custom), width, height);
	}

	/**
	 * Removes a trailing unit suffix and surrounding space before parsing, so with suffix "mm" the
	 * text "210 mm" gives 210; empty text gives 0.
	 */
	private int getValueInMM(TextView textView) {
		int value = 0;
		String text = textView.getText().toString();

		if (text.endsWith(mm)) {
			text = text.substring(0, text.length() - mm.length()).trim();
		}

		if (text.length() > 0) {
			value = Integer.parseInt(text);
		}

		return value;
	}

	/**
	 * Accepts an edit only when the old text followed by the inserted characters parses to a
	 * number in range. It returns null to keep the edit and "" to drop it. With 1 and 558, old
	 * "55" plus "9" gives 559 and is refused.
	 */
	public class InputFilterMinMax implements InputFilter {

		private int min;
		private int max;

		public InputFilterMinMax(int min, int max) {
			this.min = min;
			this.max = max;
		}

		public InputFilterMinMax(String min, String max) {
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			try {
				int input = Integer.parseInt(dest.toString() + source.toString());
				if (isInRange(min, max, input)) {
					return null;
				}
			} catch (NumberFormatException nfe) {
			}
			return "";
		}

		private boolean isInRange(int a, int b, int c) {
			// Bounds may be passed in either order: isInRange(558, 1, 300) is true like
			// isInRange(1, 558, 300).
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}
	}

	/**
	 * Shows the predefined formats from pageFormats and routes each kind of selection through
	 * setFormat, which saves it and reports it.
	 */
	private final class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return pageFormats.getPageFormats().size();
		}

		@Override
		public Object getItem(int position) {
			return pageFormats.getPageFormats().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int row, View view, ViewGroup parent) {
			final PageFormat item = (PageFormat) getItem(row);

			View newView = view;
			ViewHolder holder = null;
			// A recycled row already carries its ViewHolder as tag; only newly inflated rows need
			// a new one.
			if (newView == null) {
				newView = LayoutInflater.from(parent.getContext()).inflate(R.layout._60000_photo2pdf_fragment_format_item, null);
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) newView.getTag();
			}

			setItem(newView, item);

			holder.row = row;
			holder.view = newView;
			newView.setTag(holder);

			return newView;
		}

		private void setItem(View v, final PageFormat item) {
			TextView formatName = (TextView) v.findViewById(R.id.formatName);
			TextView widthValue = (TextView) v.findViewById(R.id.widthValue);
			TextView heightValue = (TextView) v.findViewById(R.id.heightValue);

			formatName.setText(item.getName());
			widthValue.setText(item.getWidth() + " " + mm);
			heightValue.setText(item.getHeight() + " " + mm);

			final CheckBox checkedFormat = (CheckBox) v.findViewById(R.id.checkedFormat);
			boolean isSelected = false;
			// Identity comparison: only the very object set as current is checked, which is why
			// the restored predefined format is taken from the list with get(index).
			if (pageFormats.getCurrentPageFormat() == item) {
				isSelected = true;
			}
			if (isSelected) {
				// Drawing the selected row refreshes curFormat, so a later hideCurrentFormat
				// unchecks the checkbox now showing that row.
				curFormat = checkedFormat;
			}
			checkedFormat.setSelected(isSelected);
			checkedFormat.setChecked(isSelected);
			checkedFormat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FormatFragment.this.setSpecific(view, item);
				}
			});
		}

		public void setSpecific(PageFormat item) {
			pageFormats.setCurrentPageFormat(item);
			setFormat(item);
		}

		public void setOriginal() {
			PageFormat item = PageFormats.ORIGINAL_PAGE_FORMAT;
			pageFormats.setCurrentPageFormat(item);
			setFormat(item);
		}

		public void setCustom(PageFormat pageFormat) {
			pageFormats.setCurrentPageFormat(pageFormat);
			setFormat(pageFormat);
		}

		/**
		 * commit writes the preferences synchronously before the result intent is built.
		 */
		protected void setFormat(PageFormat item) {
			Log.d("Format", item.getName());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PAGE_FORMAT, item.getName());
			editor.putInt(PAGE_FORMAT_WIDTH, item.getWidth());
			editor.putInt(PAGE_FORMAT_HEIGHT, item.getHeight());
			editor.putString(CUSTOM_FORMAT_WIDTH, customWidthText.getText().toString());
			editor.putString(CUSTOM_FORMAT_HEIGHT, customHeightText.getText().toString());
			editor.commit();

			Intent result = new Intent();
			// Callers set the current format just before, so this is the same item that was saved.
			result.putExtra(RESULT_FORMAT, pageFormats.getCurrentPageFormat());
			if (getMyActivity() != null) {
				getMyActivity().setResult(Activity.RESULT_OK, result);
			}
		}
	}

	/**
	 * Stored as the row view's tag so getView can reuse it when a row is recycled.
	 */
	public static class ViewHolder {
		int row;
		View view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	public Activity getMyActivity() {
		return mActivity;
	}
}
