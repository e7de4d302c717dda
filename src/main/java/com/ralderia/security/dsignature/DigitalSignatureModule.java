package com.ralderia.security.dsignature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.config.MenuGroupNames;
import com.ralderia.doc.ToolManager;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.read.ReaderCore;
import com.ralderia.security.cert.impl.PkiCertVerifier;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MenuManager;
import com.readdle.PDFExpert5.R;

/**
 * Digital signatures with certificate files: signs and verifies signature fields for the document
 * engine, and shows the verify bar on a signed field. The reader's menu signs the current page
 * with a key file the user chooses.
 */
public class DigitalSignatureModule implements AppModule {
    private DigitalSignatureHandler signatureHandler;
    private DigitalSignatureAnnotHandler annotHandler;
    private MenuButton signItem;

    @Override
    public String getName() {
        return "DigitalSignatureModule";
    }

    @Override
    public boolean loadModule() {
        Context context = AppCore.getInstance().getAppContext();
        signatureHandler = new DigitalSignatureHandler(context, new PkiCertVerifier());
        annotHandler = new DigitalSignatureAnnotHandler(context, signatureHandler);
        ToolManager tools = AppCore.getInstance().getReadModule().getToolManager();
        tools.addViewTool(signatureHandler);
        tools.addAnnotHandler(annotHandler);

        final ReaderCore reader = AppCore.getInstance().getReadModule();
        final String title = AppResource.getAppStringRes("rv_security_dsg_title", R.string.rv_security_dsg_title);
        signItem = new MenuButton(context, 6, title, null, 0, new MenuItemClickListener() {
            @Override
            public void onClick(MenuButton button) {
                reader.getHost().dismissMenu();
                if (reader.getReaderView().getDocument() == null)
                    return;
                // the field goes to the bottom left of the current page, in page space
                RectF box = new RectF(36, 108, 252, 36);
                signatureHandler.signWithKeyFile(signatureImage(title), reader.getReaderView().getCurrentPage(), box, new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
                        if (success)
                            reader.getReaderView().getDocument().setModified(false);
                        Toast.makeText(reader.getHost().getActivity(), success ? R.string.rv_security_dsg_sign_success
                                : R.string.rv_security_dsg_sign_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        MenuManager menu = reader.getHost().getMenuManager();
        if (menu.findItem(3) == null)
            menu.addItem(new MenuGroupItem(context, 3, MenuGroupNames.getMenuGroupTitle(3)));
        menu.addItem(3, signItem);
        return true;
    }

    /** the look of the signature field: its title in a frame */
    static Bitmap signatureImage(String text) {
        Bitmap bitmap = Bitmap.createBitmap(432, 144, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x20, 0x40, 0x90));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRect(2, 2, 430, 142, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(40);
        canvas.drawText(text, 24, 88, paint);
        return bitmap;
    }

    @Override
    public boolean unloadModule() {
        ToolManager tools = AppCore.getInstance().getReadModule().getToolManager();
        tools.removeViewTool(signatureHandler);
        tools.removeAnnotHandler(annotHandler);
        AppCore.getInstance().getReadModule().getHost().getMenuManager().removeItem(3, 6);
        return true;
    }
}
