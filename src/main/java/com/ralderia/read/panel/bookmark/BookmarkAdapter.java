/*
 * Shows bookmark rows from a cursor in a list, building each row in getView instead of through
 * CursorAdapter's newView/bindView pair, which are left empty here. Each row reads column 1 as the
 * bookmark text and column 2 as a date string. Two caller-owned Boolean lists, indexed by row
 * position, choose whether the text or an edit box shows and whether the more panel is open. Taps
 * on the more, rename and delete controls go to the caller's OnBookmarkActionListener by position;
 * rename and delete first hide their panel and clear that row's moreVisible flag.
 */
package com.ralderia.read.panel.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class BookmarkAdapter extends CursorAdapter
{

	/**
	 * Callbacks raised from row controls; position is the value getView received, which is also
	 * the cursor row and the index into both visibility lists.
	 */
	interface OnBookmarkActionListener
	{
		void onRename(int position);

		void onDelete(int position);

		void onMoreClick(int position);
	}

	private OnBookmarkActionListener listener;
	private LayoutInflater inflater;
	private AppCore settings;
	/**
	 * Both lists are held by reference from the caller and indexed by position in getView, so each
	 * needs at least as many entries as the cursor has rows; only moreVisible is written here.
	 */
	private ArrayList<Boolean> contentVisible;
	private ArrayList<Boolean> moreVisible;
	private Context context;

	/**
	 * c is handed to CursorAdapter, while contentLayout is neither stored nor used.
	 */
	public BookmarkAdapter(Context context, Cursor c, RelativeLayout contentLayout, ArrayList<Boolean> contentVisible, ArrayList<Boolean> moreVisible, OnBookmarkActionListener listener)
	{
		super(context, c);
		this.context = context;
		this.contentVisible = contentVisible;
		this.moreVisible = moreVisible;
		this.listener = listener;
		settings = AppCore.getInstance();
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Caches a row's child views so recycled rows skip the findViewById lookups; it is kept as the
	 * row view's tag.
	 */
	static class ViewHolder
	{
		public TextView contentText = null;
		public EditText contentEdit = null;
		public TextView dateText = null;
		public LinearLayout moreView = null;
		public ImageView moreButton = null;
		public LinearLayout renameLayout = null;
		public ImageView renameButton = null;
		public TextView renameText = null;
		public LinearLayout deleteLayout = null;
		public ImageView deleteButton = null;
		public TextView deleteText = null;

	}

	@Override
	public View getView(final int position, View v, ViewGroup parent)
	{
		View rowView = v;
		ViewHolder holder = null;
		// A null convertView means a new row must be inflated, wired and sized; otherwise the
		// holder set by setTag below is reused.
		if (v == null)
		{
			holder = new ViewHolder();
			// Each resource id is resolved by name through AppResource, with the generated R
			// constant passed as the fallback.
			rowView = inflater.inflate(AppResource.resolveResourceId(AppResource.R2.layout, "_30500_rd_bookmark_item",R.layout._30500_rd_bookmark_item), null);
			holder.contentText = (TextView)rowView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rd_bookmark_item_content",R.id.rd_bookmark_item_content));
			holder.contentEdit = (EditText) rowView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rd_bookmark_item_content_edit",R.id.rd_bookmark_item_content_edit));
			holder.dateText = (TextView)rowView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rd_bookmark_item_date",R.id.rd_bookmark_item_date));
			holder.moreButton = (ImageView) rowView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rd_panel_item_more",R.id.rd_panel_item_more));
			holder.moreView = (LinearLayout) rowView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rd_bookmark_item_moreView",R.id.rd_bookmark_item_moreView));
			holder.renameLayout = (LinearLayout) rowView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rd_bookmark_item_ll_rename",R.id.rd_bookmark_item_ll_rename));
			holder.renameButton = (ImageView) rowView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rd_bookmark_item_rename", R.id.rd_bookmark_item_rename));
			holder.renameText = (TextView) rowView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rd_bookmark_item_tv_rename", R.id.rd_bookmark_item_tv_rename));
			holder.deleteLayout = (LinearLayout) rowView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rd_bookmark_item_ll_delete", R.id.rd_bookmark_item_ll_delete));
			holder.deleteButton = (ImageView) rowView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rd_bookmark_item_delete", R.id.rd_bookmark_item_delete));
			holder.deleteText = (TextView) rowView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rd_bookmark_item_tv_delete", R.id.rd_bookmark_item_tv_delete));
			
			// The pad and phone branches differ only in which dimensions set row height, left
			// padding and the more button's right padding; width -1 is MATCH_PARENT.
			if (AppCore.getInstance().getDisplay().isPad()){
				rowView.setLayoutParams(new AbsListView.LayoutParams(-1, (int) this.context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_2l_pad", R.dimen.ux_list_item_height_2l_pad))));
				rowView.setPadding((int) this.context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0, 0, 0);
				int rightPadding = (int) this.context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad));
				holder.moreButton.setPadding(holder.moreButton.getPaddingLeft(), holder.moreButton.getPaddingTop(), rightPadding,  holder.moreButton.getPaddingBottom());
		    }
			else{
				rowView.setLayoutParams(new AbsListView.LayoutParams(-1, (int) this.context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_2l_phone", R.dimen.ux_list_item_height_2l_phone))));
				rowView.setPadding((int) this.context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0, 0, 0);
				int rightPadding = (int) this.context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone));
				holder.moreButton.setPadding(holder.moreButton.getPaddingLeft(), holder.moreButton.getPaddingTop(), rightPadding,  holder.moreButton.getPaddingBottom());
			}

			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}
		
		Cursor cursor = getCursor();
		// The cursor must be moved here because this getView reads it directly instead of
		// receiving a positioned cursor from CursorAdapter.
		cursor.moveToPosition(position);
		
		holder.contentText.setText(cursor.getString(1));
		// Drops the last three characters when the string has at least three, so "abcdefgh" is
		// shown as "abcde"; null, empty or shorter strings are shown unchanged.
		if (cursor.getString(2) != null && !"".equals(cursor.getString(2)) && cursor.getString(2).length() >= 3)
		{
			holder.dateText.setText(cursor.getString(2).substring(0, cursor.getString(2).length() - 3));
		}
		else
		{
			holder.dateText.setText(cursor.getString(2));
		}
		// True shows the read-only text; false swaps in the EditText used while renaming.
		if (contentVisible.get(position))
		{
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentEdit.setVisibility(View.GONE);
		}
		else
		{
			holder.contentText.setVisibility(View.GONE);
			holder.contentEdit.setVisibility(View.VISIBLE);
		}
		if (moreVisible.get(position))
		{
			holder.moreView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.moreView.setVisibility(View.GONE);
		}

		// Listeners are reset on every call because a recycled row would otherwise keep callbacks
		// bound to the position it showed before.
		holder.moreButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				listener.onMoreClick(position);
			}
		});
		View.OnClickListener renameListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the LinearLayout two levels above the clicked icon or label, then clears
				// this row's moreVisible flag so a later getView for the row keeps the panel
				// closed.
				LinearLayout parent = (LinearLayout) ((LinearLayout) v.getParent()).getParent();
				parent.setVisibility(View.GONE);
				moreVisible.set(position, false);
				listener.onRename(position);
			}
		};
		holder.renameButton.setOnClickListener(renameListener);
		holder.renameText.setOnClickListener(renameListener);

		View.OnClickListener deleteListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LinearLayout parent = (LinearLayout) ((LinearLayout) v.getParent()).getParent();
				parent.setVisibility(View.GONE);
				moreVisible.set(position, false);
				listener.onDelete(position);
			}
		};
		holder.deleteButton.setOnClickListener(deleteListener);
		holder.deleteText.setOnClickListener(deleteListener);

		// ACTION_DOWN marks the layout pressed and is consumed; ACTION_UP clears the pressed
		// state, and every other action returns false unhandled.
		View.OnTouchListener touchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.setPressed(true);
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					v.setPressed(false);
				}
				return false;
			}
		};

		holder.renameLayout.setOnTouchListener(touchListener);
		holder.deleteLayout.setOnTouchListener(touchListener);
		
		// Stretches the panel to the row's full height; the cast requires moreView's parent to be
		// a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.moreView.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		holder.moreView.setLayoutParams(params);
		return rowView;
	}

	@Override
	protected void init(Context context, Cursor c, boolean autoRequery)
	{
		super.init(context, c, autoRequery);
	}

	/**
	 * This and the nearby overrides only delegate to CursorAdapter, so the count follows the
	 * current cursor's row count.
	 */
	@Override
	public int getCount()
	{
		return super.getCount();

	}

	@Override
	public Object getItem(int position)
	{
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return super.getItemId(position);
	}

	/**
	 * bindView and newView do nothing because the overridden getView above does all row creation
	 * and binding itself.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return null;
	}

	/**
	 * Delegates to CursorAdapter, which also closes the old cursor; the visibility lists are not
	 * resized here, so the caller must keep them matching the new cursor.
	 */
	@Override
	public void changeCursor(Cursor cursor)
	{
		super.changeCursor(cursor);
	}

	/**
	 * Has no effect on the cursor or the visibility lists.
	 */
	public void clear()
	{
	}

}
