package com.ralderia.security.rms;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.config.MenuGroupNames;
import com.ralderia.read.ReaderCore;
import com.ralderia.security.rms.template.RmsTemplateManager;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MenuManager;
import com.readdle.PDFExpert5.R;

/**
 * Rights management in the reader: the "MicrosoftRms" security handler and document gateway, and
 * the menu item that protects the open document.
 */
public class RmsModule implements AppModule {
    private RmsPlugin plugin;
    private MenuButton protectItem;

    @Override
    public String getName() {
        return "RmsModule";
    }

    @Override
    public boolean loadModule() {
        final ReaderCore reader = AppCore.getInstance().getReadModule();
        plugin = new RmsPlugin();
        reader.getSecurityHandlerManager().registerSecurityHandler(plugin);
        AppCore.getInstance().getGatewayRegistry().register(plugin);
        // the user's own protection templates and watermarks, for the template picker
        RmsTemplateManager.getInstance().loadAll(null);
        RmsTemplateManager.getInstance().loadTemplates(null);
        protectItem = new MenuButton(AppCore.getInstance().getAppContext(), 7,
                AppResource.getAppStringRes("menu_more_item_rms", R.string.menu_more_item_rms), null, 0, new MenuItemClickListener() {
            @Override
            public void onClick(MenuButton button) {
                reader.getHost().dismissMenu();
                if (reader.getReaderView().getDocument() != null)
                    plugin.getHandler().protectDocument();
            }
        });
        MenuManager menu = reader.getHost().getMenuManager();
        if (menu.findItem(3) == null)
            menu.addItem(new MenuGroupItem(AppCore.getInstance().getAppContext(), 3, MenuGroupNames.getMenuGroupTitle(3)));
        menu.addItem(3, protectItem);
        return true;
    }

    @Override
    public boolean unloadModule() {
        AppCore.getInstance().getReadModule().getSecurityHandlerManager().unregisterSecurityHandler(plugin);
        AppCore.getInstance().getGatewayRegistry().unregister(plugin);
        AppCore.getInstance().getReadModule().getHost().getMenuManager().removeItem(3, 7);
        return true;
    }
}
