/*
 * Caches child view lookups per parent view in a SparseArray stored as the parent's tag.
 */
package com.ralderia.home.application;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder
{
	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewCached(View viewParent, int id)
    {
        SparseArray<View> sub = (SparseArray<View>) viewParent.getTag();
        if (sub == null)
        {
            sub = new SparseArray<View>();
            viewParent.setTag(sub);
        }

        View find = sub.get(id);
        // A missing id caches null, which reads as a miss, so it is searched again on each call.
        if (find == null)
        {
            find = viewParent.findViewById(id);
            sub.put(id, find);
        }

        return (T) find;
    }
}
