/*
 * Acts as a zero-size placeholder in a view hierarchy that, once made visible or inflated, loads a
 * view from a named plugin and puts it in its own place in the parent. The plugin and view names
 * come from XML attributes or from the setters. A layout flag chooses between loading the view by
 * class name and by layout resource. Inflation only proceeds with a ViewGroup parent, an Activity
 * context and both names; the plugin loader then initialises or downloads the plugin and, in its
 * callback, swaps the stub for the loaded view. After that, visibility calls and id lookups go to
 * the loaded view through a weak reference.
 */
package com.sohu.android.plugin.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.sohu.android.plugin.app.PluginActivity;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.news.steamer.core.R;

import java.lang.ref.WeakReference;

public final class PluginViewStub extends View {

    /**
     * Notified after the plugin view has replaced the stub in the parent, with both the stub and
     * the new view.
     */
    public interface OnInflateListener {
        
        void onInflate(PluginViewStub viewStub, View view);
    }
    
    private String viewName;
    private String pluginName;
    /**
     * When true, viewName is treated as a layout resource name; otherwise it is treated as a view
     * class name.
     */
    private boolean layoutFlag;
    
    /**
     * Kept because inflate only proceeds when this is an Activity, which is then passed to the
     * loader.
     */
    private final Context context;
    
	
	private OnInflateListener inflateListener;
	
	public PluginViewStub(Context context) {
		this(context, null);
	}

	public PluginViewStub(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PluginViewStub(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		readAttributes(context, attrs, defStyle, 0);
	}

	/**
	 * The four-argument View constructor exists only from API 21.
	 */
	@TargetApi(21)
    public PluginViewStub(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reads plugin, view and islayout from the styled attributes. The Class.forName probe makes
     * the method only log when the generated R class is not on the classpath, leaving the fields
     * unset so the stub must be configured through the setters.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        try {
            Class.forName("com.sohu.news.steamer.core.R");
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PluginViewStub, defStyleAttr, defStyleRes);
            this.pluginName = a.getString(R.styleable.PluginViewStub_plugin);
            this.viewName = a.getString(R.styleable.PluginViewStub_view);
            layoutFlag = a.getBoolean(R.styleable.PluginViewStub_islayout, false);
            a.recycle();
        } catch (ClassNotFoundException e) {
            Log.d("PluginViewStub", "使用jar形式的STeamer不支持布局文件中配置属性");
        }
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getViewName() {
        return viewName;
    }

    /**
     * Sets the name together with how it is read, since the name alone does not say whether it is
     * a class or a layout.
     */
    public void setViewName(String viewName, boolean isLayout) {
        this.viewName = viewName;
        this.layoutFlag = isLayout;
    }

    @Override public void draw(Canvas canvas) {
        // Nothing to draw here either.
    }
    
	
	/**
	 * Weak so the stub does not keep the replaced view alive. It stays null until inflation
	 * succeeds, which is how setVisibility tells the two phases apart.
	 */
	private WeakReference<View> inflatedView;
	
	private SHPluginLoader pluginLoader;
	private PluginActivity pluginActivity;
	
    @Override protected void dispatchDraw(Canvas canvas) {
        // Nothing to draw here either.
    }
    
    /**
     * Always measures as 0x0, so the stub takes no space before it is replaced.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    
	/**
	 * Before inflation, this sets the stub's own visibility and starts inflation for VISIBLE or
	 * INVISIBLE, but not for GONE. After inflation it forwards to the loaded view and throws if
	 * that view has been collected.
	 */
	@Override
	public void setVisibility(int visibility) {
		
		if (inflatedView != null) {
			
			View view = inflatedView.get();
			if (view == null) {
				throw new IllegalStateException("setVisibility called on un-referenced view");
            } else {
                view.setVisibility(visibility);
            }
		} else {
			super.setVisibility(visibility);
			if (visibility == VISIBLE || visibility == INVISIBLE) {
				inflate();
			}
		}
	}

	/**
	 * Returns without loading when there is no ViewGroup parent, when the context is not an
	 * Activity, or when either name is empty. The parent is captured here because the callback
	 * later removes the stub from it.
	 */
	public void inflate() {
	    
	    final ViewParent viewParent = getParent();
	    
	    if (viewParent == null || 
	            !(viewParent instanceof ViewGroup) ||
	            !(context instanceof Activity)) {
	        return;
	    }
	    
	    if (TextUtils.isEmpty(pluginName) ||
	            TextUtils.isEmpty(viewName)) {
	        return;
	    }
	    pluginLoader = SHPluginMananger.sharedInstance(context).loadPlugin(pluginName);
	    // The replacement happens inside the loader callback. An uninitialised plugin, or any
	    // exception while creating the stub activity or loading the view, leaves the stub in
	    // place.
	    pluginLoader.initOrDownloadPluginFromServer(false, new SHPluginLoader.OnPluginInitCallback() {
            
            @Override
            public void onPluginInited(SHPluginLoader loader, boolean isInit) {
                if (!isInit) {
                    return;
                }
                final View view;
                try {
                    pluginActivity = pluginLoader.createStubPluginActivity(
                            (Activity) context, 
                            android.R.style.Theme_Light);
                    if (!layoutFlag) {
                        view = (View) pluginLoader.loadViewByClassName(viewName, pluginActivity);
                    } else {
                        view = (View) pluginLoader.loadViewByLayoutResource(viewName, pluginActivity);
                    }
                } catch (Exception e) {
                    return;
                }
                
                final ViewGroup in = (ViewGroup) viewParent;
                // Put the plugin view at the stub's position in its parent.
                final int index = in.indexOfChild(PluginViewStub.this);

                // Taking the index before removal and adding at that index puts the view in the
                // exact slot the stub held. For example, a stub at index 2 of 4 children leaves 3
                // children, and the view is inserted back at index 2.
                in.removeViewInLayout(PluginViewStub.this);

                // Reusing the stub's layout params gives the view the size and margins declared
                // for the stub.
                final ViewGroup.LayoutParams layoutParams = getLayoutParams();
                if (layoutParams != null) {
                    in.addView(view, index, layoutParams);
                } else {
                    in.addView(view, index);
                }

                // Set only after the view is in the parent, so later setVisibility calls reach it.
                inflatedView = new WeakReference<View>(view);
                if (inflateListener != null) {
                    inflateListener.onInflate(PluginViewStub.this, view);
                }
            }
        });
	}
	
	public void setOnInflateListener(OnInflateListener inflateListener) {
		this.inflateListener = inflateListener;
	}
	
	/**
	 * Resolves the id name through the plugin loader rather than the host's R. Returns null before
	 * inflation or after the view is collected.
	 */
	public final View findViewByPluginViewId(String idName) {
	    if (pluginLoader != null && inflatedView != null && inflatedView.get() != null) {
	        return inflatedView.get().findViewById(pluginLoader.loadIdResource(idName));
	    }
	    return null;
	}
}
