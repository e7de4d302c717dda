package com.ralderia.view.annot;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.annot.polygon.PLG_Annot;
import com.ralderia.annot.polygon.PolygonProperties;
import com.ralderia.app.AppCore;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * The comment and reply popup of annotations: it shows an annotation's comment for reading or
 * editing, or takes the text of a new reply, and writes the result into the document.
 */
public class AnnotPopupHelper {
    public static final int COMMENT_MODE = 0;
    public static final int REPLY_MODE = 1;

    private static final String TAG = "CommentsFragment";

    /**
     * Gives the text the popup opens with and takes the text it is closed with by OK.
     */
    public interface PopupCallback {
        String getInitialText();

        void onTextChanged(String text);
    }

    /**
     * The popup, shown as a dialog fragment tagged "CommentsFragment".
     */
    public static class CommentsFragment extends DialogFragment {
        private boolean editable;
        private int mode;
        private PopupCallback callback;
        private CommentsView commentsView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Made again by the system (its activity recreated), the popup has lost its callback:
            // it closes.
            if (callback == null) {
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity(), R.style.dlg_select_view);
            commentsView = new CommentsView(getActivity(), this);
            dialog.setContentView(commentsView, new ViewGroup.LayoutParams(
                    getActivity().getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        public CommentsView getCommentsView() {
            return commentsView;
        }
    }

    /**
     * Title, text and Cancel/OK buttons of the popup; a read-only popup has only a Close button.
     */
    public static class CommentsView extends LinearLayout {
        private final CommentsFragment fragment;
        private final EditText textView;

        CommentsView(Context context, final CommentsFragment fragment) {
            super(context);
            this.fragment = fragment;
            setOrientation(VERTICAL);
            setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));
            int padding = AppCore.getInstance().getDisplay().dp2px(16f);
            setPadding(padding, padding, padding, padding);
            TextView title = new TextView(context);
            title.setText(fragment.mode == REPLY_MODE ? R.string.annot_popup_reply_view : R.string.annot_popup_comment_view);
            title.setTextColor(context.getResources().getColor(R.color.ui_color_grey_ff212121));
            title.setTextSize(18);
            addView(title);
            textView = new EditText(context);
            textView.setMinLines(3);
            textView.setEnabled(fragment.editable);
            addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(HORIZONTAL);
            Button cancel = new Button(context);
            cancel.setText(fragment.editable ? R.string.fx_string_cancel : R.string.annot_popup_close_view);
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.dismiss();
                }
            });
            buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (fragment.editable) {
                Button ok = new Button(context);
                ok.setText(R.string.fx_string_ok);
                ok.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.dismiss();
                        fragment.callback.onTextChanged(textView.getText().toString());
                    }
                });
                buttons.addView(ok, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            refresh();
        }

        /**
         * Shows the callback's current text again.
         */
        public void refresh() {
            String text = fragment.callback.getInitialText();
            textView.setText(text == null ? "" : text);
        }
    }

    /**
     * The properties of an annotation with new contents, by the current author and dated now. A
     * polygon's handlers take polygon properties: those are the polygon's own.
     */
    public static class AnnotEditor implements PolygonProperties {
        private final DM_Annot annot;
        private final String contents;
        private final String modifiedDate;

        public AnnotEditor(DM_Annot annot, String contents) {
            this.annot = annot;
            this.contents = contents;
            this.modifiedDate = PdfUtil.currentPdfDate();
        }

        @Override
        public int getPageIndex() {
            return annot.getPage().getPageIndex();
        }

        @Override
        public String getType() {
            return annot.getType();
        }

        /**
         * Contents (0x1000), modified date (0x400) and author (0x100).
         */
        @Override
        public long suppliedProperties() {
            return 0x1000L | 0x400L | 0x100L;
        }

        @Override
        public String getAuthor() {
            return annot.getAuthor();
        }

        @Override
        public String getCreationDate() {
            return annot.getCreationDate();
        }

        @Override
        public String getModifiedDate() {
            return modifiedDate;
        }

        @Override
        public int getFlags() {
            return annot.getFlags();
        }

        @Override
        public DM_RectF getBBox() {
            return annot.getBBox();
        }

        @Override
        public int getColor() {
            return annot.getColor();
        }

        @Override
        public int getOpacity() {
            return annot.getOpacity();
        }

        @Override
        public float getLineWidth() {
            return annot.getLineWidth();
        }

        @Override
        public String getSubject() {
            return annot.getSubject();
        }

        @Override
        public String getContents() {
            return contents;
        }

        @Override
        public String getNM() {
            return annot.getNM();
        }

        @Override
        public String getReplyType() {
            return annot.getReplyType();
        }

        @Override
        public String getReplyTo() {
            return annot.getReplyTo();
        }

        @Override
        public ArrayList<Float> getDashes() {
            return annot.getDashes();
        }

        @Override
        public String getBorderStyle() {
            return annot.getBorderStyle();
        }

        @Override
        public String getIntent() {
            return annot.getIntent();
        }

        @Override
        public String getServerTime() {
            return annot.getServerTime();
        }

        @Override
        public String getCuserId() {
            return annot.getCuserId();
        }

        private static final String[] ARROWS = {"None", "OpenArrow", "ClosedArrow", "ROpenArrow", "RClosedArrow", "Butt",
                "Diamond", "Circle", "Square", "Slash"};

        @Override
        public ArrayList<PointF> getVertices() {
            return annot instanceof PLG_Annot ? ((PLG_Annot) annot).getVertices() : null;
        }

        @Override
        public String getStartArrowStyleName() {
            return annot instanceof PLG_Annot ? ARROWS[((PLG_Annot) annot).getStartArrowStyle() % ARROWS.length] : null;
        }

        @Override
        public String getEndArrowStyleName() {
            return annot instanceof PLG_Annot ? ARROWS[((PLG_Annot) annot).getEndArrowStyle() % ARROWS.length] : null;
        }

        @Override
        public int getHasFillColor() {
            return annot instanceof PLG_Annot ? ((PLG_Annot) annot).getHasFillColor() : 0;
        }

        @Override
        public int getFillColor() {
            return annot instanceof PLG_Annot ? ((PLG_Annot) annot).getFillColor() : 0;
        }

        @Override
        public String getBEStyle() {
            return annot instanceof PLG_Annot ? ((PLG_Annot) annot).getBEStyle() : null;
        }

        @Override
        public int getBEType() {
            return annot instanceof PLG_Annot ? ((PLG_Annot) annot).getBEType() : 0;
        }
    }

    /**
     * A reply: a note in reply ("R") to the annotation named replyTo.
     */
    private static class ReplyProperties implements AnnotProperties {
        private final DM_RectF bbox;
        private final int pageIndex;
        private final String nm;
        private final String replyTo;
        private final String contents;
        private final String author;
        private final String date;

        ReplyProperties(DM_RectF bbox, int pageIndex, String nm, String replyTo, String contents, String author) {
            this.bbox = bbox;
            this.pageIndex = pageIndex;
            this.nm = nm;
            this.replyTo = replyTo;
            this.contents = contents;
            this.author = author;
            this.date = PdfUtil.currentPdfDate();
        }

        @Override
        public int getPageIndex() {
            return pageIndex;
        }

        @Override
        public String getType() {
            return "Note";
        }

        /**
         * Rect, author, both dates, contents, reply-to and reply type.
         */
        @Override
        public long suppliedProperties() {
            return 0x2L | 0x100L | 0x200L | 0x400L | 0x1000L | 0x10000L | 0x20000L;
        }

        @Override
        public String getAuthor() {
            return author;
        }

        @Override
        public String getCreationDate() {
            return date;
        }

        @Override
        public String getModifiedDate() {
            return date;
        }

        @Override
        public int getFlags() {
            return DM_Annot.FLAG_PRINT;
        }

        @Override
        public DM_RectF getBBox() {
            return bbox;
        }

        @Override
        public int getColor() {
            return 0;
        }

        @Override
        public int getOpacity() {
            return 255;
        }

        @Override
        public float getLineWidth() {
            return 0;
        }

        @Override
        public String getSubject() {
            return "";
        }

        @Override
        public String getContents() {
            return contents;
        }

        @Override
        public String getNM() {
            return nm;
        }

        @Override
        public String getReplyType() {
            return "R";
        }

        @Override
        public String getReplyTo() {
            return replyTo;
        }

        @Override
        public ArrayList<Float> getDashes() {
            return new ArrayList<Float>();
        }

        @Override
        public String getBorderStyle() {
            return "S";
        }

        @Override
        public String getIntent() {
            return "";
        }

        @Override
        public String getServerTime() {
            return "";
        }

        @Override
        public String getCuserId() {
            return "";
        }
    }

    private static DM_Document getDocument() {
        return AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument();
    }

    /**
     * Opens the popup over the reader; OK hands the typed text to the callback.
     */
    public static void show(boolean editable, int mode, PopupCallback callback) {
        FragmentActivity activity = (FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity();
        if (activity == null) {
            return;
        }
        CommentsFragment fragment = new CommentsFragment();
        fragment.editable = editable;
        fragment.mode = mode;
        fragment.callback = callback;
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Closes the popup if it is open.
     */
    public static void hidePopup(DM_Annot annot) {
        FragmentActivity activity = (FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity();
        if (activity == null) {
            return;
        }
        CommentsFragment fragment = (CommentsFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Shows the annotation's comment; its author may edit it, and the new text is written into
     * the annotation.
     */
    public static void showComment(final DM_Annot annot) {
        boolean editable = !PdfUtil.isAnnotNotOwnedByUser(getDocument(), annot);
        show(editable, COMMENT_MODE, new PopupCallback() {
            @Override
            public String getInitialText() {
                return annot.getContents();
            }

            @Override
            public void onTextChanged(String text) {
                annot.getPage().modifyAnnot(annot, new AnnotEditor(annot, text) {
                    @Override
                    public String getAuthor() {
                        return AnnotationUtil.getAuthorName(getDocument());
                    }
                }, true, true, null, null);
            }
        });
    }

    public static void openNote(DM_Annot annot) {
        showComment(annot);
    }

    public static void openComment(DM_Annot annot) {
        showComment(annot);
    }

    public static void showPopup(DM_Annot annot) {
        showComment(annot);
    }

    /**
     * Takes the text of a reply to the annotation and adds the reply to its page.
     */
    public static void showReply(final DM_Annot annot) {
        show(true, REPLY_MODE, new PopupCallback() {
            @Override
            public String getInitialText() {
                return null;
            }

            @Override
            public void onTextChanged(String text) {
                addReply(annot.getBBox(), annot.getPage().getPageIndex(), PdfUtil.randomUuid(null), annot.getNM(), text, null);
            }
        });
    }

    public static void openReply(DM_Annot annot) {
        showReply(annot);
    }

    /**
     * Adds a note named nm on the page that replies to the annotation named replyTo.
     */
    public static void addReply(DM_RectF bbox, int pageIndex, String nm, String replyTo, String text, DM_Event.EventCallback callback) {
        DM_Document doc = getDocument();
        DM_Page page = doc.getPage(pageIndex);
        page.addAnnot(new ReplyProperties(bbox, pageIndex, nm, replyTo, text, AnnotationUtil.getAuthorName(doc)), true, true, callback, null);
    }

    /** the menu's Comment (item 3), as the other annotation menus have it */
    public static void popupDelete(DM_Annot annot) {
        showComment(annot);
    }

    /** the menu's Reply (item 4) */
    public static void popupCopy(DM_Annot annot) {
        showReply(annot);
    }
}
