/*
 * List reordering helper for the dynamic grid.
 */
package com.ralderia.home.photo2pdf.editpdf;

import java.util.List;

public class DynamicGridUtils {

    /** Takes the element at from out of the list and inserts it at to. */
    public static void reorder(List<Object> list, int from, int to) {
        // Example: [a,b,c,d], from 0, to 2 gives [b,c,a,d].
        list.add(to, list.remove(from));
    }
}
