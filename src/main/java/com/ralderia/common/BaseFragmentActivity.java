/*
 * Declares three setup steps, for the head, the views and the data, that subclasses must
 * implement. Nothing here calls them or fixes their order.
 */
package com.ralderia.common;

import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity that builds its screen in three steps: head, views and data.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	public abstract void initHead();

	public abstract void initView();

	public abstract void initData();
}
