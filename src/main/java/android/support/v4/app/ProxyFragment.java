package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.widget.PluginUpgradeStateTextViewController;

/**
 * proxy class of plugin's fragment
 */
public class ProxyFragment extends CompatFragment implements SHPluginLoader.OnPluginInitCallback, SHPluginLoader.PluginStateListener {
	
	public static final String PLUGIN_FRAGMENT_TAG = "steamer:support:fragments";
	
	private static final String KEY_PLUGIN_NAME = "pluginName";
	private static final String KEY_PLUGIN_FRAGMENT = "pluginFragmentName";
	private static final String KEY_PLUGIN_ARGS = "pluginArgs";
	private static final String KEY_LOAD_LAYOUT_ID = "loadingLayoutId";

	public static final String KEY_PLUGIN_INTENT = "pluginIntent";
	
	private PluginHostFragment pluginFragment;
	private ViewGroup container;
	private boolean hostAdded;
	private SHPluginLoader pluginLoader;
	private ProgressBar progressBar = null;
	TextView processTextView;
	TextView loadMsgTextView = null;
	
	public ProxyFragment() {
		
	}
	
	public ProxyFragment(String pluginName, String pluginFragmentName, Bundle pluginArgs, int loadingLayoutId) {
		setArguments(newPluginBundle(pluginName, pluginFragmentName, pluginArgs, loadingLayoutId));
	}
	
	public static ProxyFragment instantiate(Context context, String fname) {
		return (ProxyFragment) CompatFragment.instantiate(context, fname);
	}
	
	public static ProxyFragment instantiate(Context context, String fname,
			Bundle args) {
		return (ProxyFragment) CompatFragment.instantiate(context, fname, args);
	}
	
	public static Bundle newPluginBundle(String pluginName,
			String pluginFragmentName, Bundle pluginArgs) {
		return newPluginBundle(pluginName, pluginFragmentName, pluginArgs, 0);
	}

	/**
	 *
	 * @param pluginName name of plugin
	 * @param pluginFragmentName class name of the plugin fragment
	 * @param pluginArgs arguments of plugin fragment
	 * @param loadingLayoutId loading layout's id. if 0, a default loading view is created.
	 */
	public static Bundle newPluginBundle(String pluginName,
			String pluginFragmentName, Bundle pluginArgs, int loadingLayoutId) {
		Bundle args = new Bundle();
		args.putString(KEY_PLUGIN_NAME, pluginName);
		args.putString(KEY_PLUGIN_FRAGMENT, pluginFragmentName);
		args.putBundle(KEY_PLUGIN_ARGS, pluginArgs);
		args.putInt(KEY_LOAD_LAYOUT_ID, loadingLayoutId);
		return args;
	}

	private String getPluginName() {
		return getArguments().getString(KEY_PLUGIN_NAME);
	}

	private String getPluginFragmentName() {
		return getArguments().getString(KEY_PLUGIN_FRAGMENT);
	}
	
	public Bundle getPluginArgs() {
		Bundle args = getArguments();
		Bundle pluginArgs = args.getBundle(KEY_PLUGIN_ARGS);
		if (pluginArgs == null) {
			pluginArgs = new Bundle();
			args.putBundle(KEY_PLUGIN_ARGS, pluginArgs);
		}
		return pluginArgs;
	}
	
	private int getLoadingLayoutId() {
		return getArguments().getInt(KEY_LOAD_LAYOUT_ID);
	}
	
	@Override
	public void onInflate(Activity activity, AttributeSet attrs,
			Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		if (getArguments() == null) {
			final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
			String value = attrs.getAttributeValue(ANDROID_NAMESPACE, "name");
			// The name attribute must be "plugin/fragmentClass"; with no slash, pathes[1] throws.
			String[] pathes = value.split("/");
			int loadLayoutId = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "src", 0);
			String pluginName = pathes[0];
			String pluginFragment = pathes[1];
			// A leading dot makes the class name relative to the plugin name, e.g. "demo" and
			// ".Main" become "demo.Main".
			if (pluginFragment.charAt(0) == '.') {
				pluginFragment = pluginName + pluginFragment;
			}
			setArguments(newPluginBundle(pluginName, pluginFragment, null, loadLayoutId));
		}
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public PluginHostFragment getPluginFragment() {
		return pluginFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// ignore the saved fragment states of the plugin
            savedInstanceState.remove("android:support:fragments");
            savedInstanceState.remove("android:fragments");
		}
		// Must precede super.onCreate, since onCreateView relies on pluginLoader being set.
		pluginLoader = getPluginLoader();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.container = new FrameLayout(getActivity());
		this.container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The container needs a fixed id because the child transaction adds the plugin fragment by
		// container id.
		this.container.setId(R.raw.beep);
		if (pluginLoader.isInited()) {
			attachPluginFragment();
		} else {
			int loadingLayoutId = getLoadingLayoutId();
			View view;
			if (loadingLayoutId == 0) {
				view = onCreateLoadingView(inflater, this.container, savedInstanceState);
				if (view != null) {
					this.container.addView(view);
				}
			} else {
				// With attachToRoot true, view is the container itself, so the click listener and
				// lookups apply to it.
				view = inflater.inflate(loadingLayoutId, this.container, true);
			}

			loadMsgTextView = findMessageLableView(view);
			if (loadMsgTextView == null) {
				loadMsgTextView = new TextView(getActivity());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				params.setMargins(0, 0, 0, 50);
				this.container.addView(loadMsgTextView, params);
			}
			PluginUpgradeStateTextViewController.refreshText(loadMsgTextView, 4);
			// A tap retries only after a failed state and forces a download.
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (PluginUpgradeStateTextViewController.isStateFailed(loadMsgTextView)) {
							initOrUpgradePluginFromServer(true);
						}
					}
				});
			}

			progressBar = findProgressBar(view);
			// The default bar starts GONE and shows once the first progress callback arrives.
			if (progressBar == null) {
				progressBar = onCreateProgressView(inflater, this.container, savedInstanceState);
				if(progressBar != null){
					this.container.addView(progressBar);
				}
			}

			processTextView = findProgressTextView(view);

			loadPlugin();
		}
		
		return this.container;
	}


	protected ProgressBar findProgressBar(View rootView) {
		return null;
	}

	protected TextView findProgressTextView(View rootView) {
		return null;
	}

	protected TextView findMessageLableView(View rootView) {
		if (rootView instanceof TextView) {
			return (TextView) rootView;
		}
		return null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this, the shared loader would keep calling back into a destroyed fragment.
		getPluginLoader().unregisterPluginStateListener(this);
	}

	protected void loadPlugin() {
		initOrUpgradePluginFromServer(false);
	}

	public ProgressBar onCreateProgressView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState){

		ProgressBar progressBar;
		if (Build.VERSION.SDK_INT >= 21) {
			progressBar = new ProgressBar(getActivity(), null, 0, overrideProgressBarStyle());
		} else {
			progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 8, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		params.setMargins(0, 0, 0, 0);
		progressBar.setLayoutParams(params);

		progressBar.setMax(100);
		progressBar.setVisibility(View.GONE);

		return progressBar;
	}

	public int overrideProgressBarStyle() {
		return android.R.style.Widget_ProgressBar_Horizontal;
	}

	public View onCreateLoadingView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		TextView textView = new TextView(getActivity());
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		textView.setGravity(Gravity.CENTER);
		return textView;
	}

	private void attachPluginFragment() {
		if (pluginFragment == null) {
			Bundle pluginArgs = getPluginArgs();
			try {
				// Created with the loader's application so the class is resolved by the plugin's
				// loader; any failure shows state 9 and leaves pluginFragment null.
				pluginFragment = (PluginHostFragment) PluginHostFragment.instantiate(pluginLoader.getApplication(), getPluginFragmentName(), pluginArgs);
			} catch (Throwable e) {
				e.printStackTrace();
				PluginUpgradeStateTextViewController.refreshText(loadMsgTextView, 9);
				return;
			}
			pluginFragment.setProxyFragment(this);
		}

		if ( !isDetached() ) {
			Activity activity = getActivity();
			// hostAdded and isAdded together stop a second add when init completes after the view
			// already attached it.
			if (activity != null && !activity.isFinishing() && !pluginFragment.isAdded() && !hostAdded) {
				// Removes the loading, message and progress views before the plugin fragment fills
				// the container.
				container.removeAllViews();
				getSupportChildFragmentManager().beginTransaction()
						.add(container.getId(), pluginFragment, getTag())
						.commitAllowingStateLoss();
				hostAdded = true;
			}
		}
	}
	
	@Override
	public void onPluginInited(SHPluginLoader loadHandler, boolean success) {
		if (success) {
			// A callback before onCreateView has no container yet; the fragment is then attached
			// in onCreateView instead.
			if (container != null) {
				attachPluginFragment();
			}
		} else {
			PluginUpgradeStateTextViewController.refreshText(loadMsgTextView, 9);
		}
	}

	@Override
	public void onPluginStateChanged(SHPluginLoader loadHandler, int state) {
		PluginUpgradeStateTextViewController.refreshText(loadMsgTextView, state);

		switch (state) {
			case 2:
				if (loadMsgTextView != null) {
					loadMsgTextView.setText("正在同步数据...");
					loadMsgTextView.setTextColor(Color.GRAY);
				}
				break;
			case 6:
				// Case 6 restarts loading, which now initializes the plugin if the loader reports
				// it built in or installed.
				loadPlugin();
		}

	}

	@Override
	public void onPluginProgress(SHPluginLoader loadHandler, long totalLength, long contentLength) {
		
		// For example 512 of 2048 bytes gives 25; a totalLength of 0 gives NaN, which becomes 0.
		final int progress = (int) ((contentLength * 1.0 / totalLength) * 100);

		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
		}
		if( processTextView != null ){
			processTextView.setText(progress + "%");
		}

	}

	public void sendIntent(Intent intent) {
		if (pluginFragment != null) {
			pluginFragment.onNewIntent(intent);
		} else {
			// plugin 加载完成之后传递
			getPluginArgs().putParcelable(KEY_PLUGIN_INTENT, intent);
		}
	}

	/**
	 * initializes a built-in or installed plugin in the background,
	 * otherwise downloads it and listens for state changes.
	 */
	public void initOrUpgradePluginFromServer(boolean force) {
		SHPluginLoader pluginLoader = getPluginLoader();
		// A built-in or installed plugin is only initialized; otherwise a download starts and
		// state changes arrive through the listener.
		if (pluginLoader.isBuildIn() || pluginLoader.isInstalled()) {
			pluginLoader.initInBackground(this);
		} else {
			pluginLoader.registerPluginStateListener(this);
			pluginLoader.downloadPlugin(force);
		}
	}

	private SHPluginLoader getPluginLoader() {
		// Needs getActivity, so it only works while attached.
		return SHPluginMananger.sharedInstance(getActivity()).loadPlugin(getPluginName());
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (pluginFragment != null) {
			pluginFragment.onHiddenChanged(hidden);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (pluginFragment != null) {
			if (data != null) {
				// The plugin's loader lets extras carrying plugin classes be unmarshalled before
				// forwarding.
				data.setExtrasClassLoader(getPluginLoader().getClassLoader());
			}
			pluginFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
}
