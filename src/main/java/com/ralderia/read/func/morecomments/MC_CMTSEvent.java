package com.ralderia.read.func.morecomments;

import com.ralderia.doc.model.DM_Event;

/**
 * Asks the tool "MoreCommentsTool" for a PDF that sums up the document's comments: data slot 1
 * holds the path to write, slot 2 whether only the summary (true) or the pages with their
 * comments (false) go into it.
 */
class MC_CMTSEvent extends DM_Event {
}
