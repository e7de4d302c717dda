package com.ralderia.outline;

import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

/**
 * Outline data declaration.
 */
public interface OutlineData {

    /** simple data structure of bookmark */
    public class Bookmark {
        public int pageNumber;
        public int offset;
        public boolean expanded;
    }

    /** simple data structure of outline */
    public class Outline {
        /**
         * The default title is a fresh random value per instance, so two new outlines never share
         * a title until one is assigned.
         */
        public String title = PdfUtil.randomUuid("");
        public ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
    }

    /** simple data structure of text region */
    public class TextRegion {
        public int startOffset;
        public int endOffset;
        /**
         * Each region owns its own rectangle instance; it is never null after construction.
         */
        public DM_RectF rect = new DM_RectF();
    }

    /** simple data structure of chapter(or section or paragraph) */
    public class Chapter {
        public String title = PdfUtil.randomUuid("");
        public ArrayList<TextRegion> regions = new ArrayList<TextRegion>();
    }

}
