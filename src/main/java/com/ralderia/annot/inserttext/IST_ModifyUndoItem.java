/*
 * Undo record for an edit to an insert-text caret annotation: the mLast fields hold the values
 * before the edit and the inherited fields hold the values after it. Undo and redo each post a
 * modify event to the tool manager. When that event succeeds, the callback writes the chosen
 * values onto the page's annotation, marks the document modified, repaints the area around the box
 * and, for a replace caret, recolors the group annotation that replies to it. redoForOOM only
 * posts the event, without any of that follow-up work.
 */
package com.ralderia.annot.inserttext;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

class IST_ModifyUndoItem extends IST_UndoItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Color before the edit. Undo applies it to the caret and, for a "Replace" caret, to its group
	 * annotation.
	 */
	public int mLastColor;

	/**
	 * Opacity before the edit, applied by undo the same way as mLastColor.
	 */
	public int mLastOpacity;

	/**
	 * Contents before the edit. Undo restores them onto the caret only, never onto the group
	 * annotation.
	 */
	public String mLastContent;

	/**
	 * Modified date before the edit. Undo writes this stored value back onto the caret instead of
	 * stamping the current time.
	 */
	public String mLastModifiedDate;

	public IST_ModifyUndoItem() {
	}

	@Override
	public boolean undo() {
		// The mirror item carries the pre-edit color, opacity, contents and modified date. Box,
		// author and creation date are the same current values that redo uses, so undo does not
		// restore them.
		IST_ModifyUndoItem modifyUndoItem = new IST_ModifyUndoItem();
		modifyUndoItem.mPageIndex = mPageIndex;
		modifyUndoItem.mNM = mNM;
		modifyUndoItem.mColor = mLastColor;
		modifyUndoItem.mOpacity = mLastOpacity;
		modifyUndoItem.mBBox = mBBox;
		modifyUndoItem.mAuthor = mAuthor;
		modifyUndoItem.mContents = mLastContent;
		modifyUndoItem.mModifiedDate = mLastModifiedDate;
		modifyUndoItem.mCreationDate = mCreationDate;

		// The page index is set on the event as well as inside the item it wraps.
		IST_ModifyEvent event = new IST_ModifyEvent(modifyUndoItem);
		event.mPageIndex = mPageIndex;
		// Posted with the same numeric code and "Caret" type as redo. The callback receives the
		// outcome and the page, and all of its follow-up work is skipped when success is false.
		AppCore.getInstance().getReadModule().getToolManager()
				.postEvent(2, "Caret", event,
						AppCore.getInstance().getReadModule().getReaderView().getDocument(),
						new DM_Event.EventCallback() {
							@Override
							public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
								if (!success)
									return;
								// The cast and the setters that follow require the page to hold an
								// IST_Annot under mNM. The callback reads this item's mLast fields
								// directly, and they match what the mirror item carries.
								IST_Annot annot = (IST_Annot) page.getAnnot(mNM);
								annot.setColor(mLastColor);
								annot.setOpacity(mLastOpacity);
								annot.setBBox(mBBox);
								annot.setAuthor(mAuthor);
								annot.setContents(mLastContent);
								annot.setModifiedDate(mLastModifiedDate);
								annot.setCreationDate(mCreationDate);
								annot.getPage().modifiedAnnot(annot, null);

								AppCore.getInstance().getReadModule().getReaderView().getDocument()
										.setModified(true);

								// The dirty area starts as the restored box in PDF coordinates and
								// is converted to view coordinates only if a view exists.
								RectF dirtyRectF = mBBox.toRectF();

								com.ralderia.doc.PageView pageView = AppCore.getInstance().getReadModule()
										.getReaderView().getPageView(mPageIndex);
								// No repaint is requested when there is no view for this page
								// index.
								if (pageView != null) {
									pageView.convertPdfRectToPageViewRect(dirtyRectF);
									// Negative insets grow the rectangle. If getBBoxSpace()
									// returned 5, each side would move out by 8 view units before
									// the rectangle is rounded to a Rect.
									dirtyRectF.inset(
											-(AnnotationUtil.getBBoxSpace() + 3),
											-(AnnotationUtil.getBBoxSpace() + 3));
									pageView.refresh(PdfUtil.toRect(dirtyRectF), true, false, null);
								}

								// Only an exact, case-sensitive "Replace" intent leads to the
								// group update below.
								if ("Replace".equals(mIntent)) {

									// find the group annotation that replies to this caret
									DM_Annot replyToAnnot = null;
									// Scans every annotation on the page. If several have reply
									// type Group (in any case) and reply to mNM, the last one
									// found wins. No match, or a null mNM, skips the group update.
									for (int i = 0; i < page.getAnnotCount(); i++) {
										if (page.getAnnot(i).getReplyType() != null &&
												"Group".equalsIgnoreCase(page.getAnnot(i).getReplyType()) &&
												page.getAnnot(i).getReplyTo() != null &&
												mNM != null &&
												page.getAnnot(i).getReplyTo().equals(mNM)) {

											replyToAnnot = page.getAnnot(i);
										}
									}

									if (replyToAnnot != null) {
										final DM_Annot groupAnnot = replyToAnnot;
										// The group annotation is modified on the page delivered
										// by getPage for the same index, not through the
										// callback's own page object.
										AppCore.getInstance()
												.getReadModule()
												.getReaderView().getDocument().getPage(page.getPageIndex(), new TaggedResultAdapter() {
													@Override
													public void onResult(boolean success, Object result, Object extra1, Object extra2) {
														onPageLoaded(success, (DM_Page) result, (Void) extra1, (Void) extra2);
													}

													public void onPageLoaded(boolean success, DM_Page page, Void extra1, Void extra2) {
														// Color and opacity come from this undo item. Every
														// other property is read from the group annotation
														// as it stands, except the modified date, which is
														// the current date, and border style, dashes and
														// user id, which are given as null.
														page.modifyAnnot(groupAnnot, new InsertTextAnnotInfo() {
															@Override
															public int getPageIndex() {
																return mPageIndex;
															}

															@Override
															public String getType() {
																return groupAnnot.getType();
															}

															@Override
															public String getNM() {
																return groupAnnot.getNM();
															}

															@Override
															public DM_RectF getBBox() {
																return groupAnnot.getBBox();
															}

															@Override
															public int getColor() {
																return mLastColor;
															}

															@Override
															public int getOpacity() {
																return mLastOpacity;
															}

															@Override
															public float getLineWidth() {
																return groupAnnot.getLineWidth();
															}

															@Override
															public String getBorderStyle() {
																return null;
															}

															@Override
															public ArrayList<Float> getDashes() {
																return null;
															}

															@Override
															public int getFlags() {
																return groupAnnot.getFlags();
															}

															// bit mask of the properties supplied by this object
															@Override
															public long suppliedProperties() {
																return 36028793797738495L;
															}

															@Override
															public String getModuleName() {
																return "InsertTextModule";
															}

															@Override
															public String getSubject() {
																return groupAnnot.getSubject();
															}

															@Override
															public String getAuthor() {
																return groupAnnot.getAuthor();
															}

															@Override
															public String getCreationDate() {
																return groupAnnot.getCreationDate();
															}

															@Override
															public String getModifiedDate() {
																// Evaluated on each call, so the timestamp is taken
																// whenever modifyAnnot reads it.
																return PdfUtil.getCurrentDate();
															}

															@Override
															public String getContents() {
																return groupAnnot.getContents();
															}

															@Override
															public String getIntent() {
																return groupAnnot.getIntent();
															}

															@Override
															public String getReplyTo() {
																return groupAnnot.getReplyTo();
															}

															@Override
															public String getReplyType() {
																return groupAnnot.getReplyType();
															}

															@Override
															public String getServerTime() {
																return groupAnnot.getServerTime();
															}

															@Override
															public String getCuserId() {
																return null;
															}
														}, false, false, null, null);

													}
												});

									}
								}
							}
						});
		// Returns true whether or not the posted event later reports success.
		return true;
	}

	@Override
	public boolean redo() {
		// Redo wraps this item itself, so the post-edit values in the inherited fields are the
		// ones reapplied.
		IST_ModifyEvent event = new IST_ModifyEvent(this);
		event.mPageIndex = mPageIndex;
		AppCore.getInstance().getReadModule().getToolManager()
				.postEvent(2, "Caret", event,
						AppCore.getInstance().getReadModule().getReaderView().getDocument(),
						new DM_Event.EventCallback() {
							@Override
							public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
								if (!success)
									return;
								// Same steps as in undo, but with the post-edit color, opacity,
								// contents and modified date.
								IST_Annot annot = (IST_Annot) page.getAnnot(mNM);
								annot.setColor(mColor);
								annot.setOpacity(mOpacity);
								annot.setBBox(mBBox);
								annot.setAuthor(mAuthor);
								annot.setContents(mContents);
								annot.setModifiedDate(mModifiedDate);
								annot.setCreationDate(mCreationDate);
								annot.getPage().modifiedAnnot(annot, null);

								AppCore.getInstance().getReadModule().getReaderView().getDocument()
										.setModified(true);

								RectF dirtyRectF = mBBox.toRectF();

								com.ralderia.doc.PageView pageView = AppCore.getInstance().getReadModule()
										.getReaderView().getPageView(mPageIndex);
								if (pageView != null) {
									pageView.convertPdfRectToPageViewRect(dirtyRectF);
									dirtyRectF
											.inset(-(AnnotationUtil.getBBoxSpace() + 3), -(AnnotationUtil.getBBoxSpace() + 3));
									pageView.refresh(PdfUtil.toRect(dirtyRectF), true, false, null);
								}

								// The group lookup and update mirror undo, except that the group
								// annotation receives mColor and mOpacity.
								if ("Replace".equals(mIntent)) {
									// find the group annotation that replies to this caret
									DM_Annot replyToAnnot = null;
									for (int i = 0; i < page.getAnnotCount(); i++) {
										if (page.getAnnot(i).getReplyType() != null &&
												"Group".equalsIgnoreCase(page.getAnnot(i).getReplyType()) &&
												page.getAnnot(i).getReplyTo() != null &&
												mNM != null &&
												page.getAnnot(i).getReplyTo().equals(mNM)) {

											replyToAnnot = page.getAnnot(i);
										}
									}


									if (replyToAnnot != null) {
										final DM_Annot groupAnnot = replyToAnnot;
										AppCore.getInstance()
												.getReadModule()
												.getReaderView().getDocument().getPage(page.getPageIndex(), new TaggedResultAdapter() {
											@Override
											public void onResult(boolean success, Object result, Object extra1, Object extra2) {
												onPageLoaded(success, (DM_Page) result, (Void) extra1, (Void) extra2);
											}

											public void onPageLoaded(boolean success, DM_Page page, Void extra1, Void extra2) {
												page.modifyAnnot(groupAnnot, new InsertTextAnnotInfo() {
													@Override
													public int getPageIndex() {
														return mPageIndex;
													}

													@Override
													public String getType() {
														return groupAnnot.getType();
													}

													@Override
													public String getNM() {
														return groupAnnot.getNM();
													}

													@Override
													public DM_RectF getBBox() {
														return groupAnnot.getBBox();
													}

													@Override
													public int getColor() {
														return mColor;
													}

													@Override
													public int getOpacity() {
														return mOpacity;
													}

													@Override
													public float getLineWidth() {
														return groupAnnot.getLineWidth();
													}

													@Override
													public String getBorderStyle() {
														return null;
													}

													@Override
													public ArrayList<Float> getDashes() {
														return null;
													}

													@Override
													public int getFlags() {
														return groupAnnot.getFlags();
													}

													// bit mask of the properties supplied by this object
													@Override
													public long suppliedProperties() {
														return 36028793797738495L;
													}

													@Override
													public String getModuleName() {
														return "InsertTextModule";
													}

													@Override
													public String getSubject() {
														return groupAnnot.getSubject();
													}

													@Override
													public String getAuthor() {
														return groupAnnot.getAuthor();
													}

													@Override
													public String getCreationDate() {
														return groupAnnot.getCreationDate();
													}

													@Override
													public String getModifiedDate() {
														return PdfUtil.getCurrentDate();
													}

													@Override
													public String getContents() {
														return groupAnnot.getContents();
													}

													@Override
													public String getIntent() {
														return groupAnnot.getIntent();
													}

													@Override
													public String getReplyTo() {
														return groupAnnot.getReplyTo();
													}

													@Override
													public String getReplyType() {
														return groupAnnot.getReplyType();
													}

													@Override
													public String getServerTime() {
														return groupAnnot.getServerTime();
													}

													@Override
													public String getCuserId() {
														return null;
													}
												}, false, false, null, null);

											}
										});
									}
								}

							}
						});
		// As with undo, true is returned whatever the event outcome.
		return true;
	}

	@Override
	public boolean redoForOOM() {
		// Posts the same event with no callback. This method therefore leaves the caret's
		// in-memory fields, the document's modified flag, the view and any group annotation
		// untouched.
		IST_ModifyEvent event = new IST_ModifyEvent(this);
		event.mPageIndex = mPageIndex;
		AppCore.getInstance().getReadModule().getToolManager()
				.postEventWithoutCallback(2, "Caret", event,
						AppCore.getInstance().getReadModule().getReaderView().getDocument(), null);

		return true;
	}

	@Override
	public String getDescription() {
		// No description text is offered for this item.
		return null;
	}
}
