/*
 * Hosts the signature capture screen as a fragment, forcing landscape while it is attached and
 * restoring the earlier orientation on detach. A listener, and optionally SignatureParams, must be
 * set before attach; otherwise the fragment pops itself off the back stack. The SignatureContainer
 * is created in doAttach, shown from doCreateView at landscape size, and reset in doDetach. The
 * viewCreated flag stops onConfigurationChanged from showing the container a second time.
 */
package com.ralderia.module.signature;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.plat.FxFragment;

public class SignatureFragment extends FxFragment{ 
    
    private SignatureCallback listener;
    private SignatureContainer signatureView;
    private int savedOrientation;
    /**
     * Set only after doAttach completes, so doDetach restores the orientation only when it was
     * changed.
     */
    private boolean attached;
    /**
     * Once true, onConfigurationChanged no longer calls show on the container.
     */
    private boolean viewCreated;
    private SignatureParams params;

    interface SignatureCallback {
        public void onSignatureResult(boolean accepted, Bitmap signature, Rect bounds, int pageIndex, String docuId);

        public void onClose();
    }
    
    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        log("onCreate");
    }
    
    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        log("onActivityCreated");
    }

    boolean isAttached() {
        return attached;
    }

    void setListener(SignatureCallback listener) {
        this.listener = listener;
    }
    
    void setListenerAndParams(SignatureCallback listener, SignatureParams params) {
        this.listener = listener;
        this.params = params;
    }

    /**
     * A listener is the only requirement for setup; params may stay null, which leads to the
     * default show call.
     */
    private boolean isInitialized() {
        log("CheckInit:...");
        return listener != null;
    }

    @Override
    public void doAttach(Activity activity) {
        super.doAttach(activity);
        log("onAttach");
        if (!isInitialized()) {
            // Without a listener the fragment removes itself instead of building a container.
            this.getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // The container is kept across detach and attach cycles and is created only the first
        // time.
        if (signatureView == null)
            signatureView = new SignatureContainer(listener);
        
        // Saved so doDetach can put back whatever orientation the activity asked for before.
        savedOrientation = activity.getRequestedOrientation();
        
        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists only from API 9, so Froyo and earlier use
        // fixed landscape.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        attached = true;
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
       
        // A null container means doAttach bailed out for lack of a listener.
        if (signatureView == null) {
            this.getActivity().getSupportFragmentManager().popBackStack();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // A View can have only one parent, so the reused container view is detached from its old
        // parent before it is returned again.
        ViewGroup parent = (ViewGroup) signatureView.getView().getParent();
        if (parent != null) {
            log("view != null");
            parent.removeView(signatureView.getView());
        }
        
        signatureView.pause();
        viewCreated = true;
        
        // Example: a 720x1280 portrait screen gives 720 and 1280, which are swapped, so show
        // receives 1280 then 720; on a 1280x720 landscape screen the values stay as they are.
        int measuredHeight = AppCore.getInstance().getDisplay().getScreenWidth();
        int measuredWidth =  AppCore.getInstance().getDisplay().getScreenHeight();
        
        // Use landscape dimensions: the larger side first
        if (measuredHeight < measuredWidth) {
            measuredHeight = AppCore.getInstance().getDisplay().getScreenHeight();
            measuredWidth =  AppCore.getInstance().getDisplay().getScreenWidth();
        }

        log("onCreateView init");
        if (params == null) {
            signatureView.show(measuredHeight, measuredWidth);
        } else {
            signatureView.show(measuredHeight, measuredWidth, params.title,
                    params.background, params.bounds, params.penColor,
                    params.penWidth, params.label);
        }

        return signatureView.getView();
    }

   
    @Override
    public void doSaveInstanceState(Bundle outState) {
        super.doSaveInstanceState(outState);
        log("onSaveInstanceState");
    }

    @Override
    public void doViewCreated(View view, Bundle savedInstanceState) {
        super.doViewCreated(view, savedInstanceState);
        log("onViewCreated");

    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log("onConfigurationChanged");
        
        if (viewCreated == true) {
            //nothing
        } else {
            // Shows the container only once the screen has actually become wider than tall.
            if (AppCore.getInstance().getDisplay().getScreenWidth()  > AppCore.getInstance().getDisplay().getScreenHeight()) {
                viewCreated = true;
                log("onConfigurationChanged init");     
                if (params == null) {
                    signatureView.show(AppCore.getInstance().getDisplay().getScreenWidth() , AppCore.getInstance().getDisplay().getScreenHeight());
                } else {
                    signatureView.show( AppCore.getInstance().getDisplay().getScreenWidth() , AppCore.getInstance().getDisplay().getScreenHeight(), 
                            params.title, params.background,params.bounds, params.penColor, params.penWidth, params.label);
                }
            }

        }
    }
    
    @Override
    public void doDetach() {
        super.doDetach();
        if (attached)
            this.getActivity().setRequestedOrientation(savedOrientation);
        log("onDetach");
        
        // The container is reset but kept, so the next attach reuses it.
        if (signatureView != null)
            signatureView.reset();
        
        attached = false;
    }

    void log(Object message) {
        // Every message in this fragment goes out under one fixed debug tag.
        AppLog.debug("##InkSign Module##", message.toString());
    }


    /**
     * Clears by pausing the container, and does nothing when no container exists.
     */
    public void clearSignature() 
    {
        if (signatureView != null)
            signatureView.pause();
    }
}
