/*
 * Keeps the recently opened document list as an in-memory LinkedList of HistoryItem entries,
 * mirrored row by row in a database table and ordered newest first. The constructor makes sure the
 * table exists and loads its rows. During the load it drops rows whose local file is gone while
 * storage is available, drops duplicate paths, sorts by last open time and registers a path
 * listener, so that deletes and renames on disk update both the list and the table. The addItem
 * variants replace any entry with the same path and write a fresh row, then call the single
 * HistoryListener. Document events for paths that have a registered gateway go to that gateway
 * instead of being stored here.
 */
package com.ralderia.app.common;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.data.DatabaseHelper.DbColumn;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.DocView.ViewState;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.view.filebrowser.list.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HistoryManager 
{
	
	/**
	 * One history entry. Its own name, path, size and last-open-time fields shadow those of
	 * FileItem, and the setters write both copies so code reading the FileItem fields sees the
	 * same values. Its Comparable ordering puts the most recently opened entry first.
	 */
	public static final class HistoryItem extends FileItem implements Comparable
	{
		@Override
		public int compareTo(Object o1) 
		{
			// Casts without a type check, so comparing with anything other than a HistoryItem
			// throws ClassCastException.
			return compareByLastOpenTime((HistoryItem)o1);
		}
		public HistoryItem()
		{
			this.type = 16777473;
		}
		
		/**
		 * Builds a bare entry for a path not yet in history: only the path and a fresh ViewState
		 * are set. The layout takes the user's default view mode when that setting is positive;
		 * zero or below keeps the ViewState default.
		 */
		public HistoryItem(String path)
		{
			this();
			
			setPath(path);
			
			displayState = new ViewState();
			int defaultViewMode = AppCore.getInstance().getSettings().getDefaultViewMode();
			if(defaultViewMode > 0)
				displayState.layoutMode = defaultViewMode;  
		}
		
		public HistoryItem(String path, String author, String subject, String createDate, String lastModifyDate, ViewState displayState)
		{
			this();
			
			setAuthor(author);
			setSubject(subject);
			setCreateTime(createDate);
			setLastModifyTime(lastModifyDate);
			// Sets FileItem's numeric lastModifyTime to the current clock, which is separate from
			// this class's String lastModifyTime set just above. The last open time is then
			// formatted from that same instant, so a new entry sorts as just opened.
			super.lastModifyTime = System.currentTimeMillis();
			setLastOpenTime(AppUtil.formatTime(super.lastModifyTime));
			setName(AppFileUtil.getFileName(path));
			this.createTime = createDate;
			this.displayState = displayState;
			File file = new File(path);
			// An existing file gets its canonical path, which lets later canonical lookups in
			// getItemByPath match; if canonicalizing throws, the raw path is kept. A file that
			// does not exist keeps the raw path, gets no size and is flagged missing.
			if(file.exists())
			{
				try
				{
					setPath(file.getCanonicalPath());
				}
				catch(Exception e)
				{
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
					setPath(path);
					e.printStackTrace();
				}
				setFileSize(AppFileUtil.formatFileSize(file.length()));
				missing = false;
			}
			else
			{
				setPath(path);
				missing = true;
			}
		}

		public String getPath() 
		{
			return path;
		}

		public void setPath(String path) 
		{
			super.path = path;
			this.path = path;
		}

		public String getLastOpenTime() 
		{
			return lastOpenTime;
		}

		public void setLastOpenTime(String openTime) 
		{
			// FileItem's date field carries the last open time, so list code built on FileItem
			// shows when the document was last opened.
			super.date = openTime;
			this.lastOpenTime = openTime;
		}

		public String getName() 
		{
			return name;
		}

		public void setName(String name) 
		{
			super.name = name;
			this.name = name;
		}

		public String getFileSize() 
		{
			return fileSize;
		}

		public void setFileSize(String fileSize) 
		{
			super.size = fileSize;
			this.fileSize = fileSize;
		}

		public String getCreateTime() 
		{
			return createTime;
		}

		public void setCreateTime(String createDate) 
		{
			this.createTime = createDate;
		}
		
		public String getAuthor() 
		{
			return author;
		}

		public void setAuthor(String author) 
		{
			this.author = author;
		}
		
		public String getSubject() 
		{
			return subject;
		}

		public void setSubject(String subject) 
		{
			this.subject = subject;
		}

		public String getLastModifyTime() 
		{
			return lastModifyTime;
		}

		public void setLastModifyTime(String lastModifyDate) 
		{
			this.lastModifyTime = lastModifyDate;
		}

		public ViewState getDisplayState() 
		{
			return displayState;
		}

		public void setDisplayState(ViewState displayState) 
		{
			this.displayState = displayState;
		}

		public void setMissing(boolean missing)
		{
			this.missing = missing;
		}
		
		private String name = "";
		private String lastOpenTime = "";
		private String createTime = "";
		private String lastModifyTime = "";
		private String fileSize = "";
		private ViewState displayState;
		private String path = "";
		private IAppFileAccess fileAccess = null;
		private String author = "UnKnown";
		private String subject = "UnKnown";
		private DocumentSettings document;
		private boolean missing = false;
		private String tag = "";
		
		/**
		 * Parses both last-open strings with the shared date format and compares them in reverse,
		 * so the later time sorts first: an entry opened at 10:00 compared with one opened at
		 * 09:00 gives a negative result. Any parse failure, including an empty string, yields 0,
		 * and the stable sort then keeps that pair in its current order.
		 */
		public int compareByLastOpenTime(HistoryItem otherItem)
		{
			try 
			{
				Date d1 = AppUtil.getDateFormat().parse(lastOpenTime);
				Date d2 = AppUtil.getDateFormat().parse(otherItem.lastOpenTime);
				return d2.compareTo(d1);  
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return 0;
			} 
		}

		/**
		 * Two entries are equal when their paths match ignoring case. contains, remove and indexOf
		 * on the history list rely on this, while the path lookups below compare exactly with
		 * equals.
		 */
		@Override
		public boolean equals(Object o) 
		{
	        if (this == o) {
	            return true;
	        }
	        if (o == null) {
	            return false;
	        }
	        if (!(o instanceof HistoryItem)) {
	            return false;
	        }

	        HistoryItem otherItem = (HistoryItem)o;
	        return path.equalsIgnoreCase(otherItem.path);
		}

		public IAppFileAccess getFileAccess() 
		{
			return fileAccess;
		}

		public void setFileAccess(IAppFileAccess fileAccess) 
		{
			this.fileAccess = fileAccess;
		}

		public DocumentSettings getDocument() {
			return document;
		}

		public void setDocument(DocumentSettings document) {
			this.document = document;
		}
	}
	
	/**
	 * Opens the database only for table creation when it is not already open, and closes it again
	 * afterwards. items and observer are field initializers, so they already exist when this body
	 * runs even though they are declared further down.
	 */
	public HistoryManager()
	{
		if(!AppCore.getInstance().getDatabaseHelper().isDatabaseOpen())
		{
			AppCore.getInstance().getDatabaseHelper().openDatabase();
			createTable();
			AppCore.getInstance().getDatabaseHelper().closeDatabase();
		}
		else
		{
			createTable();
		}
		
		loadFromDatabase();
		AppCore.getInstance().getReviewListeners().registerReviewListener(observer);
	}
	
	public interface HistoryListener
	{
		void onChanged();
	}
	
	/**
	 * Reloads from the table only when the list is empty. The live internal list is returned, so
	 * callers see later updates and any change they make affects the history directly.
	 */
	public List<HistoryItem> getItems()
	{
		if(items.isEmpty())
			loadFromDatabase();
		
		return items;
	}
	
	public void setListener(HistoryListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Only one listener is held, so this clears it whatever listener is passed.
	 */
	public void removeListener(HistoryListener listener)
	{
		this.listener = null;
	}
	
	public void notifyChanged()
	{
		if(listener != null)
			listener.onChanged();
	}

	/**
	 * Treats the document's displayName as its path. When a gateway is registered for that path,
	 * an entry is created if none exists and the gateway fills it from the document; such a new
	 * entry is returned but is not added to the list. Without a gateway the result is just the
	 * lookup, which may be null.
	 */
	public HistoryItem getItemByDocument(DocumentSettings doc) 
	{
		String path = doc.displayName;
		if(path == null)
			return null;
		
		HistoryItem item = getItemByPath(path);
		
		DocumentGateway gateway = AppCore.getInstance().getGatewayRegistry().getGateway(path);
		if(gateway != null)
		{
			if(item == null)
				item = new HistoryItem(path);
			gateway.saveDocument(doc, item);
		}

		return item;
	}
	
	/**
	 * Resolves an existing file to its canonical path before searching, matching how the full
	 * HistoryItem constructor stores paths. For a path that does not exist, null is returned at
	 * once when the SD card is unavailable; otherwise the raw path is searched. The comparison is
	 * exact and case-sensitive, and the first match from the front, the most recent entry, wins.
	 */
	public HistoryItem getItemByPath(String path)
	{
		if(path == null)
			return null;
		
		// file exists , convert to canonical path
		File f = new File(path);
		if(f.exists())
		{
			try 
			{
				path = f.getCanonicalPath();
			} 
			catch (Exception e) 
			{
				LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
				e.printStackTrace();
			}
		}
		// file does not exist and the SD card is unavailable
		else 
		{
			if(!AppFileUtil.isSDAvailable())
				return null;
		}
		
		HistoryItem item = null;
		Iterator<HistoryItem> i = items.iterator();
		while(i.hasNext())
		{
			HistoryItem candidate = i.next();
			if(candidate.getPath().equals(path))
			{
				item = candidate; 
				break;
			}
		}
		
		return item;
	}
	
	/**
	 * An entry whose path has a gateway is reported to that gateway with the open flag and is not
	 * stored here. Every other entry goes through addItem, which moves it to the front and
	 * rewrites its row whether open is true or false.
	 */
	public void onDocumentEvent(boolean open, HistoryItem item, DocumentSettings doc)
	{
		if(item != null)
		{
			if(item.getPath() == null)
				return;
			
			DocumentGateway gateway = AppCore.getInstance().getGatewayRegistry().getGateway(item.getPath());
			if(gateway != null)
				gateway.notifyDocumentEvent(open, item.getPath(), item, doc);
			else 
			{
				addItem(item);
			}
		}
	}

	/**
	 * Removes any equal entry (paths equal ignoring case) from the list and deletes the table rows
	 * whose path matches exactly. It then puts the item at the front and writes a new row, so each
	 * call moves the document to the top.
	 */
	public void addItem(HistoryItem item)
	{
		String path = item.getPath();
		if(items.contains(item))
		{
			items.remove(item);
			AppCore.getInstance().getDatabaseHelper().delete(TABLE_NAME,
					fixed_file_path, new String[]{path});
		}
		
		items.addFirst(item);
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(fixed_file_path, path);
		initialValues.put(fixed_file_name, item.getName());
		initialValues.put(fixed_create_time, item.getCreateTime());
		initialValues.put(fixed_last_modify_time, item.getLastModifyTime());
		initialValues.put(fixed_author, item.getAuthor());
		initialValues.put(fixed_subject, item.getSubject());
		initialValues.put(fixed_last_open_time, item.getLastOpenTime());
		initialValues.put(fixed_file_size, item.getFileSize());
		// The ViewState fields are stored under the column constants in exactly this pairing.
		// loadFromDatabase reads them back with the same pairing and the indexed addItem repeats
		// it, so a change to one column must be made in all three places.
		initialValues.put(fixed_layout, item.getDisplayState().layoutMode);
		initialValues.put(fixed_show_portrait, (item.getDisplayState().autoFit) ? 1 : 0);
		initialValues.put(fixed_rotate, item.getDisplayState().scrollY);
		initialValues.put(fixed_fit_mode, item.getDisplayState().rotation);
		initialValues.put(fixed_scale, item.getDisplayState().scale);
		initialValues.put(fixed_reflow_scale, item.getDisplayState().zoom);
		initialValues.put(fixed_scroll_x, item.getDisplayState().pageIndex);
		initialValues.put(fixed_scroll_y, item.getDisplayState().pageCount);
		initialValues.put(fixed_header_height, item.getDisplayState().padding);		
		initialValues.put(fixed_page_start_x, item.getDisplayState().offsetX);
		initialValues.put(fixed_page_start_y, item.getDisplayState().offsetY);
		initialValues.put(fixed_screen_orient, item.getDisplayState().gridSize);
		AppCore.getInstance().getDatabaseHelper().insert(TABLE_NAME, initialValues);
		if(listener != null)
			listener.onChanged();
	}
	
	/**
	 * Like addItem, but inserts at a given position. When the entry was already listed before that
	 * position, the index drops by one to make up for its removal, so the item lands just before
	 * the entry that was at that index: moving b from 1 to 4 in [a,b,c,d,e,f] gives [a,c,d,b,e,f].
	 */
	public void addItem(int index, HistoryItem item)
	{
		String path = item.getPath();
		if(items.contains(item))
		{
			int oldIndex = items.indexOf(item);
			items.remove(item);
			AppCore.getInstance().getDatabaseHelper().delete(TABLE_NAME, fixed_file_path, new String[]{path});
			if(oldIndex < index)
				index--;
		}
		
		// If the index, after that adjustment, is outside 0..size, the method returns without
		// inserting or notifying. By then any earlier entry for the path has already left both the
		// list and the table.
		if(index < 0 || index > items.size())
			return;
		
		items.add(index, item);
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(fixed_file_path, path);
		initialValues.put(fixed_file_name, item.getName());
		initialValues.put(fixed_create_time, item.getCreateTime());
		initialValues.put(fixed_last_modify_time, item.getLastModifyTime());
		initialValues.put(fixed_author, item.getAuthor());
		initialValues.put(fixed_subject, item.getSubject());
		initialValues.put(fixed_last_open_time, item.getLastOpenTime());
		initialValues.put(fixed_file_size, item.getFileSize());
		initialValues.put(fixed_layout, item.getDisplayState().layoutMode);
		initialValues.put(fixed_show_portrait, (item.getDisplayState().autoFit) ? 1 : 0);
		initialValues.put(fixed_rotate, item.getDisplayState().scrollY);
		initialValues.put(fixed_fit_mode, item.getDisplayState().rotation);
		initialValues.put(fixed_scale, item.getDisplayState().scale);
		initialValues.put(fixed_reflow_scale, item.getDisplayState().zoom);
		initialValues.put(fixed_scroll_x, item.getDisplayState().pageIndex);
		initialValues.put(fixed_scroll_y, item.getDisplayState().pageCount);
		initialValues.put(fixed_header_height, item.getDisplayState().padding);
		initialValues.put(fixed_page_start_x, item.getDisplayState().offsetX);
		initialValues.put(fixed_page_start_y, item.getDisplayState().offsetY);
		initialValues.put(fixed_screen_orient, item.getDisplayState().gridSize);
		AppCore.getInstance().getDatabaseHelper().insert(TABLE_NAME, initialValues);
		
		if(listener != null)
			listener.onChanged();
	}

	/**
	 * Searches from the end and removes only the first exact match found there. It deletes every
	 * row with that path and notifies the listener even when nothing was listed.
	 */
	public void removeItem(String path)
	{
		for(int i = items.size() - 1; i >= 0; --i)
		{
			HistoryItem item = items.get(i);
			if(item.getPath().equals(path))
			{
				items.remove(item);
				break;
			}
		}
		
		AppCore.getInstance().getDatabaseHelper().delete(TABLE_NAME, fixed_file_path, new String[]{path});
		
		if(listener != null)
			listener.onChanged();
	}
	
	/**
	 * Deletes one row per listed path, walking from the end so removals do not shift the indices
	 * still to be visited.
	 */
	public void clearAll() 
	{
		for(int i = items.size() - 1; i >= 0; --i)
		{
			HistoryItem item = items.get(i);
			
			items.remove(item);
			AppCore.getInstance().getDatabaseHelper().delete(TABLE_NAME, fixed_file_path, new String[]{item.getPath()});
		}
		
		if(listener != null)
			listener.onChanged();
	}

	/**
	 * A path counts as cloud-stored when it starts with one of two prefixes, chosen by whether the
	 * account module reports that login is required. A null path is never a cloud path.
	 */
	private boolean isCloudPath(String path)
	{
		if(path == null)
			return false;
		
		if(!ZalteroAccountModule.getInstance().isLoginRequired())
			return path.startsWith("1;ZalteroCloud;");	
		else 
			return path.startsWith("1;FxNetCloud;");	

	} 
	
	/**
	 * Reads rows in descending id order and appends them to whatever the list already holds. Cloud
	 * paths are kept and flagged missing. A local path whose file is gone while the SD card is
	 * available is queued for deletion and skipped; when the SD card is unavailable, the row is
	 * kept without a check.
	 */
	private void loadFromDatabase() 
	{
		Cursor db = AppCore.getInstance().getDatabaseHelper().query(TABLE_NAME, null, null, null, null, null, "_id desc");
		if(db == null)
			return;

		ArrayList<DbColumn> removed = null;
		while(db.moveToNext())
		{
			String path = db.getString(db.getColumnIndex(fixed_file_path));
			
			HistoryItem item = new HistoryItem();
			if(isCloudPath(path))
				item.setMissing(true);
			else 
			{
				File f = new File(path);
				if(AppFileUtil.isSDAvailable() && f.exists())
				{
					item.setMissing(false);
				}
				else if(AppFileUtil.isSDAvailable())
				{
					if(removed == null)
						removed = new ArrayList<DbColumn>();  
					removed.add(new DbColumn(fixed_file_path, path));
					continue;   
				}
			}
			
			item.setPath(path);
			item.setAuthor(db.getString(db.getColumnIndex(fixed_author)));
			item.setCreateTime(db.getString(db.getColumnIndex(fixed_create_time)));
			item.setLastModifyTime(db.getString(db.getColumnIndex(fixed_last_modify_time)));
			item.setFileSize(db.getString(db.getColumnIndex(fixed_file_size)));
			item.setName(db.getString(db.getColumnIndex(fixed_file_name)));
			item.setLastOpenTime(db.getString(db.getColumnIndex(fixed_last_open_time)));
			item.setSubject(db.getString(db.getColumnIndex(fixed_subject)));

			ViewState state = new ViewState();
			state.layoutMode = db.getInt(db.getColumnIndex(fixed_layout));
			int i1 = db.getInt(db.getColumnIndex(fixed_show_portrait));
			state.autoFit = (i1 == 1 ? true : false);
			state.scrollY = db.getInt(db.getColumnIndex(fixed_rotate));
			state.rotation = db.getInt(db.getColumnIndex(fixed_fit_mode));
			state.scale = db.getFloat(db.getColumnIndex(fixed_scale));
			state.zoom = db.getFloat(db.getColumnIndex(fixed_reflow_scale));
			state.pageIndex = db.getInt(db.getColumnIndex(fixed_scroll_x));
			state.pageCount = db.getInt(db.getColumnIndex(fixed_scroll_y));
			
			state.padding = db.getInt(db.getColumnIndex(fixed_header_height));
			state.offsetX = db.getInt(db.getColumnIndex(fixed_page_start_x));
            state.offsetY = db.getInt(db.getColumnIndex(fixed_page_start_y));
			state.gridSize = db.getInt(db.getColumnIndex(fixed_screen_orient));
			item.setDisplayState(state);
			
			// A path already present, compared ignoring case, is queued for deletion instead of
			// being added again.
			if(!items.contains(item))
				items.add(item);
			else 
			{
				if(removed == null)
					removed = new ArrayList<DbColumn>();  
				removed.add(new DbColumn(fixed_file_path, path));
			}
		}
		
		db.close();
		// Sorting replaces the id order with last-open order, newest first. Queued rows are
		// deleted only after the cursor has been closed.
		Collections.sort(items);
		if(removed != null)
			removeItems(removed);
	}

	/**
	 * For each queued path, drops the last matching list entry if there is one and deletes all
	 * rows with that key and value. It notifies the listener once at the end.
	 */
	private void removeItems(ArrayList<DbColumn> removed)
	{
		Iterator<DbColumn> i = removed.iterator(); 
		while(i.hasNext())
		{
			DbColumn col = i.next();
			for(int j = items.size() - 1; j >= 0; --j)
			{
				HistoryItem item = items.get(j);
				if(item.getPath().equals(col.getValue()))
				{
					items.remove(item);
					break;
				}
			}
			AppCore.getInstance().getDatabaseHelper().delete(TABLE_NAME, col.getKey(), new String[]{col.getValue()});
		}
		
		if(listener != null)
			listener.onChanged();
	}

	private static final String getTableName()
	{
		return "history_1_5";
	}
	
	public static final String TABLE_NAME = getTableName();;
	/**
	 * Each constant's string is the SQL column name. Which ViewState field a column holds is set
	 * by the pairing in addItem and loadFromDatabase, not by the constant's name.
	 */
	private static final String fixed_layout = "_layout";
	private static final String fixed_show_portrait = "_show_image";
	private static final String fixed_rotate = "_rotation";
	private static final String fixed_fit_mode = "_fit_mode";
	private static final String fixed_scale = "_scale";
	private static final String fixed_reflow_scale = "_reflow_scale";
	private static final String fixed_scroll_x = "_page_width";
	private static final String fixed_scroll_y = "_page_height";
	private static final String fixed_header_height = "_page_index";
	private static final String fixed_page_start_x = "_page_start_x";
	private static final String fixed_page_start_y = "_page_start_y";
	
	private static final String fixed_screen_orient = "_screen_orientation";
	private static final String fixed_file_path = "_path";
	private static final String fixed_file_name = "_name";
	private static final String fixed_create_time = "_create_time";
	private static final String fixed_last_modify_time = "_last_modify_time";
	private static final String fixed_author = "_author";
	private static final String fixed_subject = "_subject";
	private static final String fixed_last_open_time = "_last_open_time";
	private static final String fixed_file_size = "_file_size";
	
	/**
	 * Declares the twenty columns that the writes and reads use: text for metadata, INTEGER for
	 * the int view fields and the autoFit flag, and FLOAT for scale and zoom. It runs on every
	 * construction, so the helper's createTable is called each time.
	 */
	private void createTable()
	{
		ArrayList<DbColumn> model = new ArrayList<DbColumn>();
		model.add(new DbColumn(fixed_file_path, "VARCHAR"));
		model.add(new DbColumn(fixed_file_name, "VARCHAR"));
		model.add(new DbColumn(fixed_create_time, "VARCHAR"));
		model.add(new DbColumn(fixed_last_modify_time, "VARCHAR"));
		model.add(new DbColumn(fixed_author, "VARCHAR"));
		model.add(new DbColumn(fixed_subject, "VARCHAR"));
		model.add(new DbColumn(fixed_last_open_time, "VARCHAR"));
		model.add(new DbColumn(fixed_file_size, "VARCHAR"));
		model.add(new DbColumn(fixed_header_height, "INTEGER"));
		model.add(new DbColumn(fixed_page_start_x, "INTEGER"));
		model.add(new DbColumn(fixed_page_start_y, "INTEGER"));
		model.add(new DbColumn(fixed_layout, "INTEGER"));
		model.add(new DbColumn(fixed_show_portrait, "INTEGER"));
		model.add(new DbColumn(fixed_rotate, "INTEGER"));
		model.add(new DbColumn(fixed_fit_mode, "INTEGER"));
		model.add(new DbColumn(fixed_scale, "FLOAT"));
		model.add(new DbColumn(fixed_reflow_scale, "FLOAT"));
		model.add(new DbColumn(fixed_scroll_x, "INTEGER"));
		model.add(new DbColumn(fixed_scroll_y, "INTEGER"));
		model.add(new DbColumn(fixed_screen_orient, "INTEGER"));

		AppCore.getInstance().getDatabaseHelper().createTable(TABLE_NAME, model);
	}
	
	/**
	 * Renames the one entry found by exact old path. The matching rows keep their other columns
	 * and get the new path plus a name taken after the last slash: /sdcard/docs/a.pdf gives a.pdf,
	 * and a path without a slash is used whole. When no entry has the old path, it returns false
	 * without touching the table. The notify flag lets folder renames send a single change at the
	 * end.
	 */
	private boolean renameItem(String newPath, String oldPath, boolean notify)
	{
		HistoryItem item = null;
		boolean hasItem = false;
		Iterator<HistoryItem> i = items.iterator();
		while(i.hasNext())
		{
			HistoryItem item1 = i.next();
			if(item1.getPath().equals(oldPath))
			{
				item = item1;
				hasItem = true;
				break;
			}
		}
		if(!hasItem)
		{
			return false;
		}
		
		ContentValues values = new ContentValues();
		values.put(fixed_file_path, newPath);
		String name = newPath.substring(newPath.lastIndexOf("/") + 1,newPath.length());
		values.put(fixed_file_name, name);
		AppCore.getInstance().getDatabaseHelper().update(TABLE_NAME, values, fixed_file_path, new String[]{oldPath});
		item.setPath(newPath);
		item.setName(name);
		if(listener != null && notify)
		{
			listener.onChanged();
		}
		
		
		return true; 
	}
	/**
	 * Walks the stored rows and rewrites each path under the old folder prefix. The boundary test
	 * keeps a prefix from matching a sibling name: with /sdcard/doc, the path /sdcard/doc/a.pdf
	 * becomes newPrefix plus /a.pdf, while /sdcard/docs/a.pdf fails because the character after
	 * the prefix is 's'. A row with no list entry is left unchanged, because renameItem needs a
	 * list entry. Returns true whenever the query succeeds, whether or not anything was renamed.
	 */
	private boolean renamePathPrefix(String newPathPrefix, String oldPathPrefix)
	{
		Cursor db = AppCore.getInstance().getDatabaseHelper().query(TABLE_NAME, null, null, null, null, null, "_id desc");
		if(db == null)
			return false;
		boolean changed = false;
		while(db.moveToNext())
		{
			String path = db.getString(db.getColumnIndex(fixed_file_path));
			if(path != null && path.startsWith(oldPathPrefix)
					&& (path.length() == oldPathPrefix.length() || oldPathPrefix.endsWith("/")
					|| path.charAt(oldPathPrefix.length()) == '/'))
			{
				AppLog.debug("AppHistory", "oldFilePath:" + path);
				String newPath = newPathPrefix + path.substring(oldPathPrefix.length());
				AppLog.debug("AppHistory", "newFilePath:" + newPath);
				renameItem(newPath, path, false); 
				changed = true;
			}
		}
		db.close();
		if(changed && listener != null)
		{
			listener.onChanged();
		}
		
		return true; 
	}
	
	/**
	 * Receives file-system changes from the review listeners. A deleted path removes its entry and
	 * row; a rename goes to renameItem for a file or to renamePathPrefix for a folder.
	 */
	private ReviewListener observer = new ReviewListener()
	{
		@Override
		public void onPathDeleted(String path) 
		{
			boolean hasItem = false;
			for(int i = items.size() - 1; i >= 0; --i)
			{
				HistoryItem item = items.get(i);
				if(item.getPath().equals(path))
				{
					// Removes by index, and only when an entry matched exactly, so the listener
					// hears only about real changes.
					items.remove(i);
					AppCore.getInstance().getDatabaseHelper().delete(TABLE_NAME, fixed_file_path, new String[]{item.getPath()});
					hasItem = true;
					break;
				}
			}
			
			if(hasItem)
			{
				if(listener != null)
					listener.onChanged();
			}
		}
		@Override
		public void onPathChanged(boolean isFolder, String newPathPrefix, String oldPathPrefix) 
		{
			if(isFolder)
			{
				renamePathPrefix(newPathPrefix, oldPathPrefix); 
			}
			else 
			{
				renameItem(newPathPrefix, oldPathPrefix, true);
			}
		}
	};

	/**
	 * Kept most recent first: addItem pushes to the front and loading sorts by last open time.
	 */
	private final LinkedList<HistoryItem> items = new LinkedList<HistoryItem>();
	private HistoryListener listener;

	/* The history under the names the modules use. */

	public void saveHistory(HistoryItem item)
	{
		// Both overloads here are plain aliases of addItem.
		addItem(item);
	}

	public void save(HistoryItem item)
	{
		addItem(item);
	}

	public void saveHistory(boolean open, HistoryItem item, DocumentSettings doc)
	{
		// Same behaviour as onDocumentEvent, including the gateway hand-off.
		onDocumentEvent(open, item, doc);
	}

	public HistoryItem getHistory(DocumentSettings doc)
	{
		return getItemByDocument(doc);
	}

	public List<HistoryItem> getHistoryItems()
	{
		return getItems();
	}

	public void addListener(HistoryListener listener)
	{
		// Replaces rather than adds, because only one listener is held.
		setListener(listener);
	}
}
