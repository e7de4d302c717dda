package com.ralderia.app.event;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

/**
 * 订阅批注增删改及替换事件的监听器。
 *
 * <p>由 {@link AppEventHub} 分发。
 *
 * @see DM_Annot
 * @see DM_Page
 */
public interface AnnotListener {
    /**
     * The params argument may be null. Use ParamUtils.getParamValue() to read it safely.
     */
    void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams params);

    default void onAnnotUpdated(DM_Page page, DM_Annot annot, AppParams params) {
        onAnnotModified(page, annot, params);
    }

    default void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams params) {
        onAnnotDeleted(page, annot, params);
    }

    /**
     * Carries no page or params, only the old and the new annotation.
     */
    void onAnnotReplaced(DM_Annot oldAnnot, DM_Annot annot);

    /* The same events under the names the annotation panel uses. */

    default void onAnnotModified(DM_Page page, DM_Annot annot, AppParams params) {
    }

    default void onAnnotDeleted(DM_Page page, DM_Annot annot, AppParams params) {
    }
}
