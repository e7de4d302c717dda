/*
 * Provides a home module that contributes no content view or toolbar and instead shows an ad or a
 * registration page in a dialog. loadModule registers it with the home host from AppCore; when the
 * host calls loadHomeModule, the module keeps the context and inflates its ad view once, phone or
 * pad, wiring its close and share buttons. showDialog builds a new dialog on each call, so
 * showDialog(0) needs loadHomeModule to have run first, because it uses contentView and qrImage.
 * The share button reads shareUrl, which only showDialog(0) sets.
 */
package com.ralderia.home.ad;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.SystemHelper;
import com.ralderia.home.HomeModule;
import com.ralderia.iab.upgrade.UpgradeWebView;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.readdle.PDFExpert5.R;

public class ProductAdModule implements AppModule, HomeModule
{
	private Context context;
	private View contentView;
	private ImageView qrImage;
	private View closeButton;
	private View shareButton;
	/**
	 * Null until showDialog(0) picks it by locale; the share button shares whatever it holds.
	 */
	private String shareUrl;
	private View phantomShareButton;
	private View readerShareButton;
	/**
	 * The latest dialog from showDialog; the close button dismisses this one.
	 */
	private BaseSelectView dialog;

	@Override
	public boolean loadModule()
	{
        // Adds itself to the home host and returns that call's result as the load result.
        return AppCore.getInstance().getHomeModule().addModule(this);
    }

    @Override
    public boolean unloadModule()
    {
        return AppCore.getInstance().getHomeModule().removeModule(this);
    }

    @Override
    public View getContentView(Context context)
    {
    	// No content view: this module shows its views only in a dialog.
    	return null;
    }

    @Override
    public View getTopToolbar(Context context)
    {
    	return null;
    }

    @Override
    public String getTag()
    {
		return "HM_ADFOXIT";
	}
	
    @Override
    public void loadHomeModule(Context context)
    {
    	this.context = context;
    	// Despite its name, this private method returns nothing; it inflates and wires the ad
    	// view.
    	getActivity();
    }
    
    @Override
    public void unloadHomeModule(Context context)
    {
    	
    }
    
    @Override
    public String getName()
    {
        return "adfoxit";
    }

    @Override
    public void onActivated()
    {
    	
    }

    @Override
    public void onDeactivated()
    {
    	
    }

    @Override
    public boolean onWillDestroy()
    {
    	return false;
    }

    @Override
    public boolean isNewVersion()
    {
        return false;
    }
    
    private void getActivity()
    {
    	if (!AppCore.getInstance().getDisplay().isPad()) // phone
    	{
    		contentView = View.inflate(context, R.layout._60000_ad_zaltero_view, null);
    	}
    	else
    	{
    		contentView = View.inflate(context, R.layout._60000_ad_zaltero_view_pad, null);
    	}
    	
    	qrImage = (ImageView) contentView.findViewById(R.id.ad_zaltero_mabile_qr);
    	
    	closeButton = contentView.findViewById(R.id.ad_zaltero_close_bt);
    	// The null check covers a click before any dialog exists.
    	closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
			}
		});
    	
    	shareButton = contentView.findViewById(R.id.ad_zaltero_mobile_share);
    	shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppCore.getInstance().getShareManager().share(AppCore.getInstance().getHomeModule().getActivity(), shareUrl);
			}
		});
    	
    	phantomShareButton = contentView.findViewById(R.id.ad_zaltero_phantom_share);
    	phantomShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppCore.getInstance().getShareManager().share(AppCore.getInstance().getHomeModule().getActivity(), 
						"https://www.vendor.example/pdf-editor/");
			}
		});
    	
    	readerShareButton = contentView.findViewById(R.id.ad_zaltero_reader_share);
    	readerShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppCore.getInstance().getShareManager().share(AppCore.getInstance().getHomeModule().getActivity(), 
						"https://www.vendor.example/products/pdf-reader/");
			}
		});
    }
    
    public void showDialog(int type)
    {
    	dialog = new BaseSelectView(AppCore.getInstance().getHomeModule().getActivity());
    	dialog.setTitleVisible(false);
    	dialog.setTitleView(null);
    	
    	// Only 0 selects the ad; every other value, such as 1, falls through to the registration
    	// page.
    	if (type == 0) // AD
    	{
    		dialog.setContentView(contentView);
    		
    		// Only the exact tag zh-CN picks the Chinese QR image and share URL; zh-TW or en-US
    		// gets the other pair.
    		if ("zh-CN".equals(SystemHelper.getLocaleTag()))
        	{
        		qrImage.setImageResource(R.drawable._60000_ad_zaltero_mobile_qr_cn);
        		shareUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.example.mobile.pdf.lite";
        	}
        	else // other locales
        	{
        		qrImage.setImageResource(R.drawable._60000_ad_zaltero_mobile_qr_en);
        		shareUrl = "https://www.vendor.example/products/pdf-reader/mobile/";
        	}
    	}
    	else // REGISTER
    	{
    		UpgradeWebView webView = new UpgradeWebView(AppCore.getInstance().getHomeModule().getActivity());
    		dialog.setContentView(webView.getView());
    		webView.loadUrl("https://www.vendor.example/products/sdk/register.php?product=MobilePDFSDK", dialog);
    	}
    	
    	dialog.show();
    	// On dismiss, the content of the dialog held in the field is set to null, so the reused
    	// contentView is not left inside a closed dialog.
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ProductAdModule.this.dialog.setContentView(null);
			}
		});
    }
}
