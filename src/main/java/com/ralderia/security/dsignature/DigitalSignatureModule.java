package com.ralderia.security.dsignature;

import android.content.Context;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.doc.ToolManager;
import com.ralderia.security.cert.impl.PkiCertVerifier;

/**
 * Digital signatures with certificate files: signs and verifies signature fields for the document
 * engine, and shows the verify bar on a signed field.
 */
public class DigitalSignatureModule implements AppModule {
    private DigitalSignatureHandler signatureHandler;
    private DigitalSignatureAnnotHandler annotHandler;

    @Override
    public String getName() {
        return "DigitalSignatureModule";
    }

    @Override
    public boolean loadModule() {
        Context context = AppCore.getInstance().getAppContext();
        signatureHandler = new DigitalSignatureHandler(context, new PkiCertVerifier());
        annotHandler = new DigitalSignatureAnnotHandler(context, signatureHandler);
        ToolManager tools = AppCore.getInstance().getReadModule().getDocumentView();
        tools.addViewTool(signatureHandler);
        tools.addAnnotHandler(annotHandler);
        return true;
    }

    @Override
    public boolean unloadModule() {
        ToolManager tools = AppCore.getInstance().getReadModule().getDocumentView();
        tools.removeViewTool(signatureHandler);
        tools.removeAnnotHandler(annotHandler);
        return true;
    }
}
