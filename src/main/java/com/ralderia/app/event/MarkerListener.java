package com.ralderia.app.event;

/**
 * {@link ValueListener} 回调中携带的值的标记接口。
 *
 * @see ValueListener
 */
public interface MarkerListener {

}
