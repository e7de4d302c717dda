/*
 * Sets the toolbar's phone and tablet sizes to the same value: the tablet size on tablets, the
 * phone size otherwise.
 */
package com.ralderia.module.signature;

import android.content.Context;

import com.ralderia.app.AppCore;
import com.ralderia.view.toolbar.imp.ToolbarImpl;

public class SignatureToolbar extends ToolbarImpl {

	public SignatureToolbar(Context context) {
		super(context);
		if(AppCore.getInstance().getDisplay().isTablet()){
			mPhoneSize=mTabletSize;
		}else{
			mTabletSize=mPhoneSize;
		}
	}

}
