package com.ralderia.annot.formfiller;

import com.ralderia.doc.model.DM_Event;

/**
 * Event of the form filler, posted to the "Widget" handler of the document; mType tells which:
 * 1 touch down, 2 touch up, 3 touch move, 7 select, 8 deselect, 9 char, 44 reset form,
 * 46 enable filling (mDatas 1), 47 import FDF (mDatas 1 = path), 48 export FDF (mDatas 1 = path),
 * 49 clear field.
 */
public class FF_Event extends DM_Event {
}
