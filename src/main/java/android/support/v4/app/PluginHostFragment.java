package android.support.v4.app;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sohu.android.plugin.app.PluginActivity;
import com.sohu.android.plugin.app.PluginFragmentActivity;
import com.sohu.android.plugin.internal.SHPluginLoader;

/**
 * superclass of fragment in plugin
 *
 */
public class PluginHostFragment extends CompatFragment {
	
	private SHPluginLoader pluginLoader;
	private Activity hostActivity;
	private Activity stubActivity;
	private MenuInflater menuInflater;
	private ProxyFragment proxyFragment;
	
	public PluginHostFragment() {
		super();
		// Looked up by the concrete subclass, so the loader belongs to the class that was loaded;
		// a null loader means the fragment runs with the host's own context and inflaters.
		this.pluginLoader = SHPluginLoader.getPluginLoader(getClass());
	}
	
	public void setProxyFragment(ProxyFragment proxyFragment) {
		this.proxyFragment = proxyFragment;
	}

	public ProxyFragment getProxyFragment() {
		return proxyFragment;
	}
	
	/**
	 * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
	 */
	public View onPluginCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}
	
	/**
	 * {@link #onViewCreated(View, Bundle)}
	 */
	public void onPluginViewCreated(View view, Bundle savedInstanceState) {
		
	}
	
	/**
	 * {@link #onCreateOptionsMenu(Menu, MenuInflater)}
	 */
	public void onPluginCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A cloned inflater makes layouts resolve through the plugin context's resources instead
		// of the host's.
		return onPluginCreateView(pluginLoader != null ? inflater.cloneInContext(getPluginContext()) : inflater, container, savedInstanceState);
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		onPluginViewCreated(view, savedInstanceState);
		// deliver an intent that was queued before the plugin fragment existed
		Intent intent = getArguments() == null ? null : (Intent) getArguments().getParcelable(ProxyFragment.KEY_PLUGIN_INTENT);
		if (intent != null) {
			onNewIntent(intent);
			getArguments().remove(ProxyFragment.KEY_PLUGIN_INTENT);
		}
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		onPluginCreateOptionsMenu(menu, pluginLoader != null ? getPluginMenuInflater() : inflater);
	}
	
	/**
	 * notfiy plugin fragemnt to handle intent
	 * @param intent intent
	 */
	public void onNewIntent(Intent intent) {
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity is cached before super.onAttach, because getPluginActivity needs it to
		// pick or build the context passed up.
		ensureHostActivity();
		if (pluginLoader == null) {
			super.onAttach(activity);
		} else {
			super.onAttach(getPluginActivity());
		}
	}
	
	@Override
	@Deprecated
	public void onDetach() {
		super.onDetach();
		// Both cached activities are cleared so a later attach to a new activity does not reuse a
		// stale one or its stub.
		hostActivity = null;
		stubActivity = null;
	}
	
	/**
	 * get context of plugin
	 */
	public Context getPluginContext() {
		ensureHostActivity();
		if (pluginLoader == null) {
			return hostActivity;
		}
		return getPluginActivity();
	}
	
	/**
	 * get activity as context in plugin 
	 */
	private Activity getPluginActivity() {
		ensureHostActivity();
		if (hostActivity == null) {
			return null;
		}
		
		// Plugin activity types already carry the plugin context, so no stub is built for them.
		if (hostActivity instanceof PluginActivity || hostActivity instanceof PluginFragmentActivity) {
			return hostActivity;
		}
		
		if (stubActivity == null) {
			// Built once per attachment and reused until onDetach clears it.
			stubActivity = pluginLoader.createStubPluginActivity(hostActivity, getThemeResId());
		}
		return stubActivity;
	}
	
	private void ensureHostActivity() {
		if (hostActivity == null) {
			hostActivity = getActivity();
		}
	}
	
	protected MenuInflater getPluginMenuInflater() {
		// Created lazily and kept, so it stays bound to the first plugin context even after
		// detach.
		if (menuInflater == null) {
			menuInflater = new MenuInflater(getPluginContext());
		}
		return menuInflater;
	}
	
	public final Resources getPluginResources() {
		return getPluginContext().getResources();
	}
	
	public final CharSequence getPluginText(int resId) {
		return getPluginResources().getText(resId);
	}
	
	public final String getPluginString(int resId) {
		return getPluginResources().getString(resId);
	}
	
	public final String getPluginString(int resId, Object... formatArgs) {
		return getPluginResources().getString(resId, formatArgs);
	}

	public int getThemeResId() {
		return android.R.style.Theme_Light;
	}
	
	@Override
	public void startActivity(Intent intent) {
		if (pluginLoader != null) {
			// A null proxy intent means the loader has no mapping, and the original intent is
			// started as is.
			Intent pluginIntent = pluginLoader.getProxyActivityIntent(intent);
			super.startActivity(pluginIntent == null ? intent : pluginIntent);
		} else {
			super.startActivity(intent);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (pluginLoader != null) {
			Intent pluginIntent = pluginLoader.getProxyActivityIntent(intent);
			intent = pluginIntent == null ? intent : pluginIntent;
		}
  
		// When hosted by a proxy, the request goes through it so the result arrives at the proxy,
		// which forwards it here.
		if (proxyFragment != null) {
			proxyFragment.startActivityForResult(intent, requestCode);
		} else {
			super.startActivityForResult(intent, requestCode);
		}
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		try {
			return AnimationUtils.loadAnimation(getPluginContext(), nextAnim);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}
	
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		try {
			return AnimatorInflater.loadAnimator(getPluginContext(), nextAnim);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// Extras are read with this class's loader so parcelables defined by the plugin can be
			// unmarshalled.
			data.setExtrasClassLoader(getClass().getClassLoader());
		}
	}
	
	public void sendIntentToHost(Intent data) {
		// Does nothing before attach, after detach, or when the host does not implement
		// IHostFragmentActivity.
		if (hostActivity instanceof IHostFragmentActivity) {
			((IHostFragmentActivity) hostActivity).onNewPluginIntent(this, data);
		}
	}

}
