/*
 * Shows a browser's file entries in a ListView and tracks which of them the user has checked. The
 * list data always comes from the FileBrowserListener passed in, and the panel only reads and
 * reorders that list. Adapters get their data and report checkbox changes through a shared
 * callback, which updates the selection list and counts and forwards them to the listener. Item
 * clicks either toggle a check or open the entry; before some entries are opened, the first
 * visible row is pushed on a stack so that setFilter can restore it later. Callers should call
 * setSelectionMode before checks are expected to work.
 */
package com.ralderia.view.filebrowser.list;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.view.filebrowser.BrowserState;
import com.ralderia.view.filebrowser.FB_FileDisplayStyle;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.filebrowser.ThumbnailCallback;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Stack;

public class FileListView implements FileBrowserPanel {
    /**
     * Items currently checked; kept in step with each item's checked flag and with
     * selectedFileCount and selectedFolderCount.
     */
    private final List<FileItem> selectedItems = new ArrayList<FileItem>();
    /**
     * First visible row saved each time certain entries are opened; popped by setFilter when the
     * keyword is shortened.
     */
    private final Stack<Integer> scrollPositions = new Stack<Integer>();
    
	private Context context;
	private BaseFileAdapter adapter;    
    private FileBrowserListener<FileItem> dataSource;  
    private FileBrowserListener currentFolder;
    private ListView listView;
    private BrowserState state;

    private boolean editMode;
    private String keyword;
    private boolean busy;
    /**
     * Set when a busy ACTION_DOWN was swallowed, so the matching UP or CANCEL is swallowed too.
     */
    private boolean touchConsumed;
    
	
	public FileListView(Context context, FileBrowserListener listener) {
	    this.context = context;
        this.dataSource = listener;
        
        // The ListView must exist before setDisplayStyle attaches an adapter; the callback field
        // is already set, since field initializers run before the constructor body.
        initListView();
        setDisplayStyle(FB_FileDisplayStyle.List);
	}
    
    /**
     * Shared by every adapter this panel creates, so selection state stays here whichever display
     * style is active.
     */
    private BaseFileAdapter.AdapterCallback callback = new BaseFileAdapter.AdapterCallback(){
    	
        @Override
        public Context getContext() {
            return context;
        }
        @Override
        public boolean onItemCheckChanged(boolean checked, int position, FileItem item) {
            // Entries with type bit 0x10 can never stay checked; the request is reverted and
            // reported as handled.
            if((item.type & 0x10) != 0 || (item.type & 0) != 0){
            	item.checked = false;
            	return true;
            }else{
            	int totalCheckedCount = 0;  
                if (checked) {
                	
                	// In single-select mode, checking a new item first unchecks every earlier one
                	// and undoes its count, leaving only the new item selected.
                	if(singleSelect && selectedItems.size() >= 1 && !selectedItems.contains(item)){
                		for (FileItem old : selectedItems) {
                			old.checked = false;
                			if ((old.type & 1) != 0) {
                				selectedFileCount--;
                			} else {
                				selectedFolderCount--;
                			}
                		}
                		selectedItems.clear();
                		selectedItems.add(item);
                	}
                	
                    if (!selectedItems.contains(item)) {
                        selectedItems.add(item);
                    }
                    // Type bit 1 decides whether the item counts as a file or as a folder.
                    if ((item.type & 1) != 0) {
                        selectedFileCount++;
                    } else {
                        selectedFolderCount++;
                    }
                } else {
                    if (selectedItems.remove(item)) {
                        if ((item.type & 1) != 0) {
                            selectedFileCount--;
                        } else {
                            selectedFolderCount--;
                        }
                    }
                }
                totalCheckedCount = selectedItems.size();
                item.checked = checked;
                
                // For type 257 items, entries of type 256 in the list count as selected; e.g. 5
                // entries, 2 of type 256 and 3 checked gives 3 + 2 == 5, so allSelected is true.
                if (item.type == 257){
                	int index = 0;
                	for(FileItem fileItem : getItems()){
                		if(fileItem.type == 256){
                			index ++;
                		}
                	}
                    allSelected = totalCheckedCount+ index == dataSource.getFileList().size();
                }else{
                    allSelected = totalCheckedCount == dataSource.getFileList().size();
                }
                refresh(true);
                dataSource.onSelectionChanged(allSelected, selectedFolderCount, selectedFileCount, false); 
                return true;
            }
        }
        @Override
        public boolean isSelectionMode() {
            return editMode;
        }
        @Override
        public List<FileItem> getItems() {
            return dataSource.getFileList();
        }
        @Override
        public void setSelectionMode(boolean select) {
            busy = false;
        }
        @Override
        public void onFilePicked(String filePath) {
            if (filePath == null || filePath.length() == 0) {
                return;
            }
            // Only rows on screen are searched; calling getView with the existing child view
            // rebinds that row in place to show the picked file.
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            for (int pos = firstVisiblePosition; pos <= lastVisiblePosition; pos++) {
                FileItem i = FileItem.class.cast(listView.getItemAtPosition(pos));
                if (i != null && filePath.equals(i.path)) {
                    View v = listView.getChildAt(pos - firstVisiblePosition);
                    adapter.getView(pos, v, listView);
                    break;
                }
            }
        }
        @Override
        public FileBrowserListener getBrowser() {
            return currentFolder;
        }
    };
    
    
	private int selectedFileCount;
	private int selectedFolderCount;
	private boolean allSelected;
	@Override
	public BrowserState getState() {
	    // Created lazily so every caller shares one BrowserState.
	    if (state == null){
            state = new BrowserState();
	    }
		return state;
	}
    
	@Override
	public void setSelectionMode(boolean enabled) {
		editMode = enabled;
        // Leaving selection mode unchecks every item in the data list, not only the tracked ones;
        // the counts are reset in both modes.
        if (editMode == false) {
        	selectedItems.clear();
        	for (FileItem item: dataSource.getFileList()) {
        		item.checked = false;
        	}
        }
        selectedFileCount = 0;
        selectedFolderCount = 0;
        dataSource.onSelectionChanged(false, 0, 0, false);
		refresh(true);
	}

	@Override
	public void setFilter(String text) {
	    // True only when the new text is a shorter prefix of the old keyword, e.g. "repo" to
	    // "rep"; a saved scroll position is then restored instead of jumping to the top.
	    boolean backWords = (!AppUtil.isEmpty(text)) && (!AppUtil.isEmpty(keyword)) && (!keyword.equals(text) && keyword.startsWith(text));
        keyword = text;
        dataSource.onKeywordChanged(text);
        refresh(true);
        if (!backWords || scrollPositions.empty())
            listView.setSelection(0);
        else
            listView.setSelection(scrollPositions.pop());
        clearSelection();
	}

	@Override
    public void toggleSelectAll() {
        selectedItems.clear();

        List<FileItem> fileItems = dataSource.getFileList();
        selectedFileCount = 0;
        selectedFolderCount = 0;
        // When everything is selected, each item is unchecked; otherwise only type bit 1 items are
        // checked and counted, other items are unchecked, and type 256 items keep their flag.
        for (FileItem item : fileItems) {
			if (allSelected) {
				item.checked = false;
			} else {
				if ((item.type & 1) != 0) {
					selectedFileCount++;
					selectedItems.add(item);
					item.checked = !allSelected;	
				}else{
					if(item.type != 256){
						item.checked = false;
					}
				}
			}
		}
		// The listener receives the new state before allSelected is flipped.
		dataSource.onSelectionChanged(!allSelected, selectedFolderCount, selectedFileCount, false);
		allSelected = !allSelected;
		refresh(true);
	}

	@Override
	public String getFilter() {
		return keyword == null ? "" : keyword;
	}
	
	@Override
	public void refresh(boolean active) {
		try {
			synchronized (FileListView.class) {
				LogUtil.log("fx_filelist_CRE_FILEBROWSER", "CRE_FILEBROWSER文件大小是" + dataSource.getFileList().size());
				// A passive refresh makes the listener re-apply the current keyword before the
				// view is redrawn.
				if (!active) {
					dataSource.onKeywordChanged(keyword);
				}
				((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

			    // drop duplicate entries while keeping their order
			    LinkedHashSet<FileItem> parserSet = null;
			    // Equality comes from FileItem's equals and hashCode; the list is rebuilt in
			    // place, so it keeps its first-seen order and the listener's reference stays
			    // valid.
			    parserSet = new LinkedHashSet<FileItem>(dataSource.getFileList().size());
			    parserSet.addAll(dataSource.getFileList());
			    dataSource.getFileList().clear();
                dataSource.getFileList().addAll(parserSet);
			}
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	@Override
	public List<FileItem> getSelectedItems() {
		return selectedItems;
	}

	@Override
	public void clearSelection() {
		// Only tracked items are unchecked, and the listener is told the selection is empty.
		for (FileItem item : selectedItems) {
			item.checked = false;
		}
		selectedItems.clear();
		selectedFileCount = 0;
		selectedFolderCount = 0;
		allSelected = false;
        dataSource.onSelectionChanged(allSelected, selectedFolderCount, selectedFileCount, false);
	}

	@Override
	public void setCurrentFolder(FileBrowserListener currentFolder) {
		this.currentFolder = currentFolder;
	}
	
    @Override
    public void loadThumbnail(String path, ThumbnailCallback callback) {
        // Thumbnails are only registered with the list-style FileItemAdapter; in any other style
        // the request is ignored.
        if (adapter !=null && adapter instanceof FileItemAdapter){
            FileItemAdapter ad = (FileItemAdapter)adapter;
            ad.registerThumbnail(path, callback);
        }
    }
	
	@Override
	public View getContentView() {
		return listView;
	}
	
    private boolean singleSelect = false;
    
    /**
     * Read by onItemCheckChanged each time an item is checked; takes effect from the next check.
     */
    public void setSingleSelect(boolean singleSelect){
    	this.singleSelect = singleSelect;
    }
	
	private void initListView() {
	    listView = new ListView(context);
	    listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    listView.setCacheColorHint(context.getResources().getColor(R.color.ui_color_translucent));
	    listView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.ui_color_grey_ffe1e1e1)));
	    listView.setDividerHeight(AppCore.getInstance().getDisplay().dpToPx(1.0f));
	    
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                BaseFileAdapter adapt = (BaseFileAdapter) parent.getAdapter();
                if (null == adapt) {
                    return;
                }
                FileItem fi = (FileItem) adapt.getItem(position);
                if(null == fi){
                	return;
                }
                // In selection mode, type 65552 entries skip this branch and open as they would
                // outside it.
                if(editMode && fi.type != 65552){
                	if(fi.type == 256){
                		return;
                	}
                	// Nonzero types without bit 0x10 toggle their check; entries with bit 0x10 or
                	// type 0 are opened after saving the scroll position.
                	if((fi.type & 0x10) == 0 && fi.type != 0){
                		callback.onItemCheckChanged(!fi.checked, position, fi);
                	}else{
                		int firstVisiblePosition = listView.getFirstVisiblePosition();
                        scrollPositions.push(firstVisiblePosition);
                        dataSource.onItemOpened(view, fi);  
                	}
                }else{
                	// Outside selection mode every entry opens, but the scroll position is saved
                	// only for entries with bit 0x10.
                	if ((fi.type & 0x10) != 0) {
                        // remember the scroll position before opening the entry
                        int firstVisiblePosition = listView.getFirstVisiblePosition();
                        scrollPositions.push(firstVisiblePosition);
                    }
                    dataSource.onItemOpened(view, fi);
                }
            }    
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN:
                    // While busy, a new touch clears the adapter's selection and is swallowed, so
                    // no click reaches the list.
                    if (busy) {
                        adapter.clearSelection();
                        touchConsumed = true;
                        return true;
                    }
                    // fall through
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A swallowed down keeps its UP or CANCEL swallowed as well; then the flag
                    // resets, so the next gesture is handled normally.
                    if (touchConsumed) {
                        touchConsumed = false;
                        return true;
                    } else {
                        return false;
                    }
                default:
                    return false;
                }
            }
        });
  
	}
	
    public void setDisplayStyle(FB_FileDisplayStyle style) {
        switch (style) {
            case Thumb:
                // An adapter of the matching kind is reused so its state survives a style switch;
                // otherwise a new one is built around the shared callback.
                if (adapter != null && adapter instanceof FileThumbAdapter) {
                    listView.setAdapter(adapter);
                } else {
                    adapter = new FileThumbAdapter(callback);
                    listView.setAdapter(adapter);
                }
                break;
            case List:
            default:
                if (adapter != null && adapter instanceof FileBrowserAdapter) {
                    listView.setAdapter(adapter);
                } else {
                    adapter = new FileItemAdapter(callback);
                    listView.setAdapter(adapter);
                }
                break;
        }
    }

}
