/*
 * Keeps starred file and folder paths in two in-memory lists, each mirrored to a one-column
 * database table. The constructor opens the shared database if needed, registers a ReviewListener
 * so renames and deletions reported elsewhere update starred files, creates both tables, and then
 * loads them, so the loads query tables that have just been set up. Lookups compare paths ignoring
 * case, and each add, remove or rename writes the database in the same call that changes the list.
 */
package com.ralderia.home.local;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralderia.app.AppCore;
import com.ralderia.app.data.DatabaseHelper.DbColumn;
import com.ralderia.app.common.ReviewListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class StarredStore {
	/**
	 * Vector synchronizes each individual call; the getters hand out these same list objects.
	 */
	private final List<String> filePaths = new Vector<String>();
	private final List<String> folderPaths = new Vector<String>();
	/**
	 * Starred files live in this table; the folder table name is written out inline in each folder
	 * method.
	 */
	private static final String tableName = getTableName();
	
	// listeners
	private ReviewListener listener = new ReviewListener() {

		// The new path comes first; a folder takes the prefix-rewriting branch of renamePath.
		@Override
		public void onPathChanged(boolean isFolder, String dstPath, String srcPath) {
			renamePath(dstPath, srcPath, isFolder);
		}

		@Override
		public void onPathDeleted(String filePath) {
			removeFile(filePath);			
		}
	};
	
	StarredStore() {
		if(!AppCore.getInstance().getDatabaseHelper().isOpen()) {
			AppCore.getInstance().getDatabaseHelper().open();
		}
		
		AppCore.getInstance().getReviewListeners().addListener(listener);

		createFileTable();
		createFolderTable();
		loadFiles();
		loadFolders();
	}
	
	// folder starred related methods
	public void addFolder(String path) {
		// Inserts only when no stored path matches ignoring case, so adding "/A" after "/a"
		// changes nothing.
		boolean contains = false;
		for(String p : this.folderPaths) {
			if (p.equalsIgnoreCase(path)) {
				contains = true;
				break;
			}
		}
		if (!contains) {
			ContentValues newValues = new ContentValues ();
			newValues.put ("folderpath", path);
			AppCore.getInstance().getDatabaseHelper().insert("zaltero_file_pdf_dir", newValues);
			this.folderPaths.add(path);
		}
	}

	public boolean containsFolder(String path) {
		for(String p : this.folderPaths) {
			if (p.equalsIgnoreCase(path)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean removeFolder(String path) {
		for(String p : this.folderPaths) {
			if (p.equalsIgnoreCase(path)) {
				AppCore.getInstance().getDatabaseHelper().delete("zaltero_file_pdf_dir", "folderpath", new String[]{path});
				return this.folderPaths.remove(path);
			}
		}
		return false;
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that modifies it changes the store without
	 * touching the database.
	 */
	public List<String> getFolderPaths() {
		return this.folderPaths;
	}
	
	public List<String> getFilePaths() {
		return this.filePaths;
	}
	
	public void addFile(String path) {
		boolean contains = false;
		for(String p : this.filePaths) {
			if (p.equalsIgnoreCase(path)) {
				contains = true;
				break;
			}
		}
		if (!contains) {
			ContentValues newValues = new ContentValues ();
			newValues.put ("filepath", path);
			AppCore.getInstance().getDatabaseHelper().insert(tableName, newValues);
			this.filePaths.add(path);
		}
	}
	
	public boolean removeFavorite(String path) {
		return removeFile(path);
	}

	/**
	 * Deletes by the stored spelling p rather than the argument, so the table row is matched even
	 * when the caller's path differs only in case; returns false when nothing matches.
	 */
	public boolean removeFile(String path) {
		for(String p : this.filePaths) {
			if (p.equalsIgnoreCase(path)) {
				AppCore.getInstance().getDatabaseHelper().delete(tableName, "filepath", new String[]{p});
				return this.filePaths.remove(p);
			}
		}
		return false;
	}
	
	/**
	 * For a file, only the first case-insensitive match is renamed, in both list and table. For a
	 * folder, every starred file under srcPath is rewritten.
	 */
	public void renamePath(String dstPath, String srcPath, boolean isFolder) {
		if (!isFolder) {
			for (String s : this.filePaths) {
				if (s.equalsIgnoreCase(srcPath)) {
					this.filePaths.remove(srcPath);
					this.filePaths.add(dstPath);
					ContentValues newValues = new ContentValues();
					newValues.put ("filepath", dstPath);
					AppCore.getInstance().getDatabaseHelper().update(tableName, newValues, "filepath", new String[]{srcPath});
					break;
				}
			}
		} else {
			// Walks backwards. Each renamed entry is removed and re-added at the end, and the loop
			// never revisits it because i only decreases.
			for (int i = this.filePaths.size() - 1; i >= 0; i--) {
				String s = this.filePaths.get(i);
				// Matches srcPath itself or a path that continues after a '/' boundary. With
				// srcPath "/a/b" and dstPath "/x", "/a/b/c.pdf" becomes "/x/c.pdf", while
				// "/a/bc.pdf" is left alone because its next character is 'c'.
				if (s != null && s.toLowerCase().startsWith(srcPath.toLowerCase())
						&& (s.length() == srcPath.length() || srcPath.endsWith("/") || s.charAt(srcPath.length()) == '/')) {
					String dstString = dstPath + s.substring(srcPath.length());
					this.filePaths.remove(s);
					this.filePaths.add(dstString);
					ContentValues newValues = new ContentValues();
					newValues.put("filepath", dstString);
					AppCore.getInstance().getDatabaseHelper().update(tableName, newValues, "filepath", new String[]{s});
				}
			}
		}
	}
	
	public boolean containsFile(String path) {
		for(String p : this.filePaths) {
			if (p.equalsIgnoreCase(path)) {
				return true;
			}
		}
		return false;
	}

	// private methods
	private void loadFolders() {
		Cursor c = AppCore.getInstance().getDatabaseHelper().query("zaltero_file_pdf_dir", null, null, null, null, null, null);
		// A null cursor leaves the folder list as it was, empty when called from the constructor.
		if(c == null) {
			return;
		}
		
		if(c.getCount() > 0) {
			while(c.moveToNext()) {
				int idx = c.getColumnIndex("folderpath");
				String path = c.getString(idx);
				
				//Filter
				boolean contains = false;
				for(int i = this.folderPaths.size() - 1; i >= 0; i--){
					if(folderPaths.get(i).equalsIgnoreCase(path)){
						removeFolder(path);
						contains = true;
						break;
					}
				}
				
				if(!contains){
					this.folderPaths.add(path);
				}
			}
		}
		c.close();
	}

	private void loadFiles() {
		Cursor c = AppCore.getInstance().getDatabaseHelper().query(tableName, null, null, null, null, null, null);
		// A null cursor leaves the file list as it was, empty when called from the constructor.
		if(c == null) {
			return;
		}
		
		if(c.getCount() > 0) {
			while(c.moveToNext()) {
				int idx = c.getColumnIndex("filepath");
				String path = c.getString(idx);
				//Filter
				boolean contains = false;
				for(int i = this.filePaths.size() - 1; i >= 0; i--){
					if(filePaths.get(i).equalsIgnoreCase(path)){
						removeFile(path);
						contains = true;
						break;
					}
				}
				
				if(!contains){
					this.filePaths.add(path);
				}
			}
		}
		c.close();
	}
	
	/**
	 * Creates the single "filepath" VARCHAR column; the constructor calls this before loadFiles
	 * queries the table.
	 */
	private void createFileTable() {
		final ArrayList<DbColumn> columns = new ArrayList<DbColumn>();
	    columns.add(new DbColumn("filepath", "VARCHAR"));
	    AppCore.getInstance().getDatabaseHelper().createTable(tableName, columns);
	}
	
	private void createFolderTable() {
		final ArrayList<DbColumn> columns = new ArrayList<DbColumn>();
	    columns.add(new DbColumn("folderpath", "VARCHAR"));
	    AppCore.getInstance().getDatabaseHelper().createTable("zaltero_file_pdf_dir", columns);	    
	}
	
	private static String getTableName() {
		return "StarredTable";
	}
}
