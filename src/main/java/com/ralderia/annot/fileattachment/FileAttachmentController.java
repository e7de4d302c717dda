/*
 * Selects, moves, edits and deletes file attachment annotations and serves the attachment panel,
 * sending every document change through deferred events posted under one handler name. Touch
 * handling and drawing share the selection state (selectedAnnot, dragging, dragOffset): during a
 * drag, viewRect shifts the annotation's view rectangle by dragOffset so the frame follows the
 * finger, and on release the shifted rectangle becomes the new box. Every property change goes
 * through modifySelected, which acts only on the document's current annotation, so callers outside
 * the selection make the annotation current for the call. setTool, setIconPanel, setIconAdapter
 * and setPropertyListener must be called before document events or the properties item reach this
 * handler.
 */
package com.ralderia.annot.fileattachment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.read.panel.attachment.AttachmentItem;
import com.ralderia.read.panel.attachment.AttachmentPanel;
import com.ralderia.view.annot.AnnotPopupHelper;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarHelper;
import com.ralderia.view.propertybar.imp.PropertyBarImp;

import java.io.File;
import java.util.ArrayList;

/**
 * Handler of file attachment annotations and of the document's attached files. A tapped
 * attachment icon is selected with a dashed frame and its menu (open, comment, reply,
 * properties, delete) and can be dragged; color, opacity and icon changes are undoable. For the
 * attachment panel it lists, saves, describes and removes the files attached to the document
 * itself, through the document events of the "FileAttachment" handler: type 1 lists the files
 * (the result, one list of name, description, modification date and size per file, comes back in
 * mDatas key 1), type 2 saves the file named in key 1 (of the annotation mNM on mPageIndex, or of
 * the document when mPageIndex is -1) to the path in key 2, type 3 sets the description in key 2
 * of the document's file named in key 1, and type 4 removes the document's file named in key 1.
 */
class FileAttachmentController implements AnnotHandler {
	static final int EVENT_LIST = 1;
	static final int EVENT_SAVE = 2;
	static final int EVENT_DESCRIBE = 3;
	static final int EVENT_REMOVE = 4;

	/**
	 * The read module is fetched once, when the controller is built.
	 */
	private ReaderCore reader = AppCore.getInstance().getReadModule();
	private PropertyBar.PropertyBarListener propertyListener;
	private FileAttachmentTool tool;
	private LinearLayout iconPanel;
	private IconAdapter iconAdapter;
	/**
	 * The shared menu shown beside a selected attachment.
	 */
	private PropertyBarImp menu = PropertyBarImp.getInstance();
	private ArrayList<Integer> menuItems = new ArrayList<Integer>();
	private Paint framePaint = new Paint();
	/**
	 * The attachment whose menu and frame are shown, or null; set by selection and cleared by
	 * reset.
	 */
	private DM_Annot selectedAnnot;
	private boolean dragging;
	/**
	 * The view point where a drag began; dragOffset is the current point minus this one, in view
	 * pixels.
	 */
	private PointF downPoint = new PointF();
	private PointF dragOffset = new PointF();

	/**
	 * The frame paint is a dashed stroke whose width follows the app scale.
	 */
	public FileAttachmentController() {
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setPathEffect(AnnotationUtil.newDashEffect());
		framePaint.setStrokeWidth(AnnotationUtil.getScale());
		framePaint.setColor(0xff179cd8);
	}

	public void setPropertyListener(PropertyBar.PropertyBarListener listener) {
		propertyListener = listener;
	}

	public void setTool(FileAttachmentTool tool) {
		this.tool = tool;
	}

	public void setIconPanel(LinearLayout iconPanel) {
		this.iconPanel = iconPanel;
	}

	public void setIconAdapter(IconAdapter iconAdapter) {
		this.iconAdapter = iconAdapter;
	}

	private DM_Document getDocument() {
		return reader.getReaderView().getDocument();
	}

	/**
	 * The folder that attached files are saved into to be opened.
	 */
	public String getAnnotType() {
		// The path ends with a slash, so names can be appended directly.
		return AppCore.getInstance().getAppContext().getCacheDir().getAbsolutePath() + "/attachment/";
	}

	public boolean isEditing() {
		return selectedAnnot != null;
	}

	/**
	 * Drops the selection state, as after pages were inserted.
	 */
	public void reset() {
		// The offset is zeroed so a dropped drag leaves no shifted frame.
		menu.dismiss();
		dragging = false;
		dragOffset.set(0, 0);
		selectedAnnot = null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back deselects only while the selected attachment is still the current one; otherwise
		// the key is left to others.
		if (keyCode == KeyEvent.KEYCODE_BACK && selectedAnnot != null && getDocument().getCurrentAnnot() == selectedAnnot) {
			getDocument().setCurrentAnnot(null, true);
			return true;
		}
		return false;
	}

	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
		// After a configuration change, the menu moves to the attachment's new display rectangle.
		if (selectedAnnot != null)
			menu.update(displayRect(selectedAnnot));
	}

	/**
	 * Posts a change of the selected attachment as one undo step; null arguments keep the current
	 * value, the color is as the property bar shows it and the opacity is alpha.
	 */
	private void modifySelected(Integer color, Integer opacity, Integer iconType, String desc, DM_RectF bbox) {
		// Acts only on the document's current annotation, and only when it is an attachment
		// handled by this controller; anything else is ignored without notice.
		DM_Annot annot = getDocument().getCurrentAnnot();
		if (!(annot instanceof FAT_Annot) || annot.getAnnotHandler() != this)
			return;
		FAT_Annot fat = (FAT_Annot) annot;
		// The undo values are the annotation's present state; the file path, name and dates are
		// carried over unchanged.
		final FAT_ModifyUndoItem item = new FAT_ModifyUndoItem();
		item.setCurrentValue(annot);
		item.mPath = fat.getPath();
		item.mFileName = fat.getFileName();
		item.mFile_creation = fat.getCreation();
		item.mFile_modification = fat.getModification();
		item.mUndoColor = annot.getColor();
		item.mUndoOpacity = annot.getOpacity();
		item.mUndoContents = annot.getContents();
		item.mUndoBbox = new DM_RectF(annot.getBBox());
		item.mUndoIconType = fat.getIconType();
		item.mUndoDesc = fat.getDesc();
		// Only the color is converted; opacity, box, icon and description are stored as given, and
		// the contents stay as they are.
		item.mRedoColor = color != null ? PdfUtil.swapRedBlueChannels(color) : annot.getColor();
		item.mRedoOpacity = opacity != null ? opacity : annot.getOpacity();
		item.mRedoContents = annot.getContents();
		// When no box is given, a separate copy is made, so the undo and redo boxes are distinct
		// objects.
		item.mRedoBbox = bbox != null ? bbox : new DM_RectF(annot.getBBox());
		item.mRedoIconType = iconType != null ? iconType : fat.getIconType();
		item.mRedoDesc = desc != null ? desc : fat.getDesc();
		item.mModifiedDate = PdfUtil.currentPdfDate();
		// redo posts the new values; the undo step is recorded with them
		item.redo();
		getDocument().addUndoItem(item);
	}

	public void setColor(int color) {
		// Each setter is one undo step on the current attachment.
		modifySelected(color, null, null, null, null);
	}

	public void setOpacity(int opacity) {
		modifySelected(null, opacity, null, null, null);
	}

	public void setIconType(int iconType) {
		modifySelected(null, null, iconType, null, null);
	}

	// ---- the attachment panel ----

	private void post(DM_Event event, DM_Event.EventCallback callback) {
		// Every panel and annotation event goes out under the same handler name, against the
		// document open at the time of the call.
		reader.getToolManager().dispatchDeferredEvent(2, "FileAttachment", event, getDocument(), callback);
	}

	/**
	 * Lists the files attached to the document itself to the panel.
	 */
	public void bindPanel(final AttachmentPanel.AttachmentCallback callback) {
		post(new DM_Event(EVENT_LIST), new DM_Event.EventCallback() {
			@Override
			@SuppressWarnings("unchecked")
			public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
				// A failed event or a missing key 1 gives an empty list, so the callback always
				// receives a list.
				ArrayList<ArrayList<String>> names = success && event.mDatas.getValue(1) != null
						? (ArrayList<ArrayList<String>>) event.mDatas.getValue(1) : new ArrayList<ArrayList<String>>();
				if (callback != null)
					callback.onAttachmentsLoaded(names);
			}
		});
	}

	/**
	 * Saves the item's file (of its page annotation, or attached to the document) to the path.
	 */
	public void createAnnotWithText(String path, AttachmentItem item, final AttachmentPanel.AttachmentCallback callback) {
		DM_Event event = new DM_Event(EVENT_SAVE);
		// Only a page annotation sets the page index and name; otherwise both keep the event's
		// defaults.
		if (item.isPageAnnot) {
			event.mPageIndex = item.pageIndex;
			event.mNM = item.annotName;
		}
		event.mDatas.setValue(1, item.fileName);
		event.mDatas.setValue(2, path);
		post(event, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
				// Only success is reported; no annotation or path is passed back.
				if (callback != null)
					callback.onAttachmentAdded(success, null, null);
			}
		});
	}

	/**
	 * Writes the item's description (its contents) to its page annotation or to the document's
	 * file.
	 */
	public void createAnnotForItem(final AttachmentItem item, final AttachmentPanel.AttachmentCallback callback) {
		// A page annotation's description goes through the undoable modify path, so the annotation
		// is made current for modifySelected and cleared afterwards.
		if (item.isPageAnnot) {
			DM_Page page = getDocument().getPage(item.pageIndex);
			DM_Annot annot = page == null ? null : page.getAnnot(item.annotName);
			if (annot != null) {
				getDocument().setCurrentAnnot(annot, false);
				modifySelected(null, null, null, item.contents, null);
				getDocument().setCurrentAnnot(null, false);
			}
			// The callback learns whether the annotation was found, not whether the deferred
			// change succeeded.
			if (callback != null)
				callback.onAttachmentAdded(annot != null, annot, null);
			return;
		}
		// An anonymous subclass makes the event count as a document change.
		DM_Event event = new DM_Event(EVENT_DESCRIBE) {
			@Override
			public boolean isModifyDocument() {
				return true;
			}
		};
		event.mDatas.setValue(1, item.fileName);
		event.mDatas.setValue(2, item.contents);
		post(event, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
				// The document is marked modified only when the handler succeeded.
				if (success)
					getDocument().setModified(true);
				if (callback != null)
					callback.onAttachmentAdded(success, null, null);
			}
		});
	}

	/**
	 * Removes a file attached to the document itself; the callback gets the annotation that
	 * stands for it.
	 */
	public void attachAnnotListener(final DM_Annot annot, final AttachmentPanel.AttachmentCallback callback) {
		DM_Event event = new DM_Event(EVENT_REMOVE) {
			@Override
			public boolean isModifyDocument() {
				return true;
			}
		};
		// The cast fails for anything other than a FAT_Annot; only the file name identifies what
		// is removed.
		event.mDatas.setValue(1, ((FAT_Annot) annot).getFileName());
		post(event, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
				if (success)
					getDocument().setModified(true);
				if (callback != null)
					callback.onAttachmentAdded(success, annot, null);
			}
		});
	}

	/**
	 * Saves the attachment annotation's file into the attachment folder; the callback gets the
	 * saved file's path in the event's mDatas key 2.
	 */
	public void attachEventCallback(DM_Annot annot, final DM_Event.EventCallback callback) {
		FAT_Annot fat = (FAT_Annot) annot;
		// Characters other than letters, digits, underscore and hyphen become underscores, so the
		// name forms a single folder: the NM a/b.c gives the folder a_b_c.
		String dir = getAnnotType() + annot.getNM().replaceAll("[^A-Za-z0-9_-]", "_") + "/";
		// Folders that already exist are left as they are.
		new File(dir).mkdirs();
		DM_Event event = new DM_Event(EVENT_SAVE);
		event.mPageIndex = annot.getPage().getPageIndex();
		event.mNM = annot.getNM();
		event.mDatas.setValue(1, fat.getFileName());
		// Only the last part of the file name is kept: docs/report.pdf is saved as report.pdf
		// inside the annotation's folder.
		event.mDatas.setValue(2, dir + new File(fat.getFileName()).getName());
		post(event, callback);
	}

	/**
	 * Opens a saved attached PDF in the reader.
	 */
	public void setDocumentSettings(DocumentSettings settings) {
		reader.openDescriptor(settings, false);
	}

	// ---- the annotation handler ----

	@Override
	public String getName() {
		return "FileAttachment";
	}

	@Override
	public void onDocEvent(int pageIndex, AnnotProperties props, boolean addUndo, boolean notify, DM_Event.EventCallback callback,
			AppParams params) {
		// New attachments from document events are created by the tool, with the props' box passed
		// separately.
		tool.addAnnotFromProps(addUndo, props, props.getBBox(), notify, callback, params);
	}

	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotProperties props, boolean addUndo, boolean notify, DM_Event.EventCallback callback,
			AppParams params) {
		// The annotation is current only for the modifySelected call. The props color is swapped
		// to bar order here because modifySelected swaps it back, and props that are not
		// attachment props leave the icon unchanged. The callback always reports success, whatever
		// the deferred change does.
		getDocument().setCurrentAnnot(annot, false);
		modifySelected(PdfUtil.swapRedBlueChannels(props.getColor()), props.getOpacity(),
				props instanceof FileAttachmentProps ? ((FileAttachmentProps) props).getIconType() : null, null, props.getBBox());
		getDocument().setCurrentAnnot(null, false);
		if (callback != null)
			callback.onEvent(null, true, 0, annot.getPage());
	}

	@Override
	public void onAnnotAction(final DM_Annot annot, final boolean addUndo, boolean notify, final DM_Event.EventCallback callback,
			final AppParams params) {
		// The attachment is deselected first so the current annotation never refers to one that
		// has been removed.
		if (annot == getDocument().getCurrentAnnot())
			getDocument().setCurrentAnnot(null, false);
		FAT_Annot fat = (FAT_Annot) annot;
		final FAT_DeleteUndoItem item = new FAT_DeleteUndoItem();
		// The delete item keeps every value needed to create the attachment again.
		item.setCurrentValue(annot);
		item.mIconType = fat.getIconType();
		item.mPath = fat.getPath();
		item.mFileName = fat.getFileName();
		item.mFile_creation = fat.getCreation();
		item.mFile_modification = fat.getModification();
		item.mFileDesc = fat.getDesc();
		FAT_DeleteEvent event = new FAT_DeleteEvent(item);
		post(event, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
				if (success) {
					page.removedAnnot(annot, params);
					getDocument().setModified(true);
					// When addUndo is false, the deletion is not recorded as an undo step.
					if (addUndo)
						getDocument().addUndoItem(item);
					PageView pageView = reader.getReaderView().getPageView(item.mPageIndex);
					if (pageView != null) {
						// Only the page area the attachment covered is rendered again.
						RectF rect = annot.getBBox().toRectF();
						pageView.intersects(rect);
						pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, null);
					}
				}
				// The caller's callback runs on failure too, with the handler's result.
				if (callback != null)
					callback.onEvent(event, success, error, page);
			}
		});
	}

	@Override
	public boolean isAnnotSupported(DM_Annot annot) {
		return true;
	}

	@Override
	public boolean hitTest(DM_Annot annot, PointF point) {
		// A plain box test in page coordinates, so callers must convert view points first, as
		// onTouchPage does.
		return annot.getBBox().contains(point.x, point.y);
	}

	@Override
	public DM_RectF getBounds(DM_Annot annot) {
		return annot.getBBox();
	}

	@Override
	public int handleEvent(int eventCode, AppParams input, AppParams output) {
		return 0;
	}

	/**
	 * Turns the page box into that page's view rectangle, sorted because page y points up, then
	 * shifted by the drag offset: an offset of (20,-10) moves (100,50,140,90) to (120,40,160,80).
	 */
	private RectF viewRect(int pageIndex, DM_Annot annot) {
		RectF rect = annot.getBBox().toRectF();
		reader.getReaderView().hitTestPageRect(pageIndex, rect);
		rect.sort();
		rect.offset(dragOffset.x, dragOffset.y);
		return rect;
	}

	private RectF displayRect(DM_Annot annot) {
		// The display rectangle places the menu and the property bar.
		int pageIndex = annot.getPage().getPageIndex();
		RectF rect = viewRect(pageIndex, annot);
		reader.getReaderView().convertPageViewRectToDisplayRect(pageIndex, rect);
		return rect;
	}

	private void invalidate(DM_Annot annot) {
		PageView pageView = reader.getReaderView().getPageView(annot.getPage().getPageIndex());
		if (pageView == null)
			return;
		RectF rect = viewRect(pageView.getPage().getPageIndex(), annot);
		// The 10 pixel margin covers the frame, which is drawn 4 pixels outside the box.
		rect.inset(-10, -10);
		Rect bounds = new Rect();
		rect.roundOut(bounds);
		pageView.updateBounds(bounds);
	}

	@Override
	public void setAnnotSelected(final DM_Annot annot, boolean selected) {
		selectedAnnot = annot;
		// The menu is rebuilt on each selection: open and comment always, reply when annotations
		// may be added, and properties and delete only when the user also owns the attachment.
		menuItems.clear();
		boolean own = getDocument().canAddAnnot() && !PdfUtil.isAnnotNotOwnedByUser(getDocument(), annot);
		menuItems.add(5);
		menuItems.add(3);
		if (getDocument().canAddAnnot())
			menuItems.add(4);
		if (own) {
			menuItems.add(6);
			menuItems.add(2);
		}
		menu.setMenuItems(menuItems);
		menu.setMenuItemListener(new PropertyBarHelper.PropertyItemListener() {
			@Override
			public void onItemClicked(int item) {
				// 2: delete, 3: comment, 4: reply, 5: open the attached file, 6: properties
				menu.dismiss();
				if (item == 2) {
					onAnnotAction(annot, true, false, null, null);
				} else if (item == 3) {
					getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.openNote(annot);
				} else if (item == 4) {
					getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.openReply(annot);
				} else if (item == 5) {
					openAttachment(annot);
				} else if (item == 6) {
					// The property bar shows the attachment's color in bar order and its opacity
					// as a percentage, adds the icon panel with the current icon selected, and
					// reports changes to the property listener.
					PropertyBar propertyBar = reader.getHost().getPropertyBar();
					propertyBar.setProperty(PropertyBar.PROPERTY_COLOR, PdfUtil.swapRedBlueChannels(annot.getColor()));
					propertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, PdfUtil.alphaToPercent(annot.getOpacity()));
					iconAdapter.setSelectedIndex(((FAT_Annot) annot).getIconType());
					iconAdapter.notifyDataSetChanged();
					propertyBar.setPropertyChangeListener(propertyListener);
					propertyBar.reset(3L);
					propertyBar.addCustomItem(268435456L, iconPanel, 0, 0);
					propertyBar.show(displayRect(annot), false);
				}
			}
		});
		// The attachment's area is then redrawn so its frame appears.
		menu.show(displayRect(annot));
		invalidate(annot);
	}

	/**
	 * Saves the attached file and opens it: a PDF in the reader, anything else in another app.
	 */
	private void openAttachment(DM_Annot annot) {
		attachEventCallback(annot, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
				if (!success)
					return;
				String path = (String) event.mDatas.getValue(2);
				// The extension alone decides: a name ending in .pdf, in any letter case, opens in
				// the reader, and anything else goes to openDocument.
				if (path.toLowerCase().endsWith(".pdf")) {
					DocumentSettings settings = new DocumentSettings();
					settings.displayName = path;
					settings.filePath = path;
					setDocumentSettings(settings);
				} else {
					reader.openDocument(path);
				}
			}
		});
	}

	/**
	 * Deselects the attachment; a drag in progress is dropped.
	 */
	@Override
	public void setAnnotVisible(DM_Annot annot, boolean visible) {
		// Both the menu and the property bar are dismissed; no redraw is requested for a page that
		// has expired.
		reset();
		reader.getHost().getPropertyBar().dismiss();
		if (!annot.getPage().isExpiried())
			invalidate(annot);
	}

	@Override
	public boolean onTouchView(DocView docView, MotionEvent event, MotionEvent downEvent, int pointerIndex, PointF point) {
		return false;
	}

	@Override
	public boolean onTouchPage(PageView pageView, MotionEvent event, MotionEvent downEvent, int action, PointF point, DM_Annot annot) {
		if (annot == null)
			return false;
		// Hit tests need page coordinates, while drag offsets use the raw view point.
		PointF pagePoint = new PointF(point.x, point.y);
		reader.getReaderView().hitTestScreenPoint(pageView.getPage().getPageIndex(), pagePoint);
		// The attachment counts as current only when it is the document's current annotation and
		// the touch is on its page.
		boolean current = annot == getDocument().getCurrentAnnot() && pageView.getPage().getPageIndex() == annot.getPage().getPageIndex();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A drag starts only on the selected attachment, inside its box, when annotations
				// may be added and the user owns it; otherwise the touch is left to others.
				if (!current || !hitTest(annot, pagePoint) || !getDocument().canAddAnnot()
						|| PdfUtil.isAnnotNotOwnedByUser(getDocument(), annot))
					return false;
				dragging = true;
				downPoint.set(point);
				dragOffset.set(0, 0);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging || !current)
					return false;
				// Invalidating before and after the offset update repaints both the old and the
				// new frame position; the menu stays hidden during the move.
				invalidate(annot);
				dragOffset.set(point.x - downPoint.x, point.y - downPoint.y);
				invalidate(annot);
				menu.dismiss();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!dragging)
					return false;
				dragging = false;
				// A release with no movement changes nothing. Otherwise the moved view rectangle
				// goes back to page coordinates, and the box keeps the larger y as its top because
				// page y points up.
				if (dragOffset.x != 0 || dragOffset.y != 0) {
					RectF moved = viewRect(pageView.getPage().getPageIndex(), annot);
					reader.getReaderView().hitTestScreenRect(pageView.getPage().getPageIndex(), moved);
					DM_RectF bbox = new DM_RectF(moved.left, Math.max(moved.top, moved.bottom), moved.right,
							Math.min(moved.top, moved.bottom));
					// The offset is zeroed before modifySelected so the frame is drawn at the
					// stored box from then on.
					dragOffset.set(0, 0);
					modifySelected(null, null, null, null, bbox);
				}
				// After any release, the menu reappears at the attachment's place.
				menu.show(displayRect(annot));
				return true;
			case 100: // single tap
				// A tap inside the selected attachment keeps it selected; a tap elsewhere on it
				// deselects it, and a tap on an unselected one selects it.
				if (current && hitTest(annot, pagePoint))
					return true;
				getDocument().setCurrentAnnot(current ? null : annot, true);
				return true;
			case 101: // double tap opens the file
				openAttachment(annot);
				return true;
			default:
				return false;
		}
	}

	@Override
	public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot) {
		// Only the selected attachment gets the dashed frame, 4 pixels outside its box, and only
		// on its own page.
		if (annot == null || annot != selectedAnnot || pageView.getPage().getPageIndex() != annot.getPage().getPageIndex())
			return;
		RectF rect = viewRect(pageView.getPage().getPageIndex(), annot);
		rect.inset(-4, -4);
		canvas.drawRect(rect, framePaint);
	}

	@Override
	public void drawOnView(DocView docView, Canvas canvas) {
		// The menu is moved on every view draw so it follows scrolling and zoom, except during a
		// drag, when it is hidden.
		if (selectedAnnot != null && !dragging)
			menu.update(displayRect(selectedAnnot));
	}
}
