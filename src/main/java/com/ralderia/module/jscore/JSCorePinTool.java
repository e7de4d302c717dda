/*
 * Lets JavaScript plugins place pins on document pages. addPin registers a PinToolHandler per
 * plugin, together with a menu button and a text-selection menu entry. A page tap while this tool
 * is current, or the selection action, then reports a preCreatePin event through the shared
 * JSC_ToolHandler. The update* methods form the return path: they apply pin changes reported for a
 * plugin to its handler and refresh the page, and onDraw asks every handler to paint its pins.
 * currentPin, chosen by setCurrentPin on a button click, decides which plugin a page tap is
 * credited to, so the click must come before the tap.
 */
package com.ralderia.module.jscore;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.module.textannot.TextSelectTool;
import com.ralderia.read.ReaderCore;
import com.ralderia.config.MenuGroupNames;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MenuManager;

import java.util.ArrayList;

class JSCorePinTool implements com.ralderia.doc.Tool {
    static int maxPins = 1000;
    JSC_ToolHandler toolHandler;
    ReaderCore reader;
    com.ralderia.doc.DocView docManager;
    /**
     * Pin types in registration order; findPin and onDraw walk it from the front, and removePins
     * empties it.
     */
    ArrayList<PinToolHandler> pins;
    /**
     * Plugin type the next page tap belongs to; set only when setCurrentPin activates this tool,
     * and left unchanged when the tool is turned off.
     */
    PinToolHandler currentPin;

    JSCorePinTool(JSC_ToolHandler toolHandler) {
        this.pins = new ArrayList();
        this.currentPin = null;
        this.toolHandler = toolHandler;
        this.reader = AppCore.getInstance().getReadModule();
        this.docManager = AppCore.getInstance().getReadModule().getReaderView();
        // Back key consumes the key only while this tool is current and at least one pin type is
        // registered, turning the tool off and switching to read mode 1; otherwise it returns
        // false so other listeners still see the key. The loop body returns on its first pass, so
        // the pin count matters only as zero or not zero.
        this.reader.registerActivityListener(new DefaultActivityListener() {
            public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    for (int i = 0; i < JSCorePinTool.this.pins.size(); ++i) {
                        if (JSCorePinTool.this.reader.getToolManager().getCurrentTool() == JSCorePinTool.this) {
                            JSCorePinTool.this.reader.getToolManager().setCurrentTool((com.ralderia.doc.Tool)null);
                            JSCorePinTool.this.reader.setReadMode(1);
                            return true;
                        }
                    }
                }

                return false;
            }
        });
    }

    public ArrayList<Integer> getDisplayIcons() {
        return new ArrayList();
    }

    public void onActivate() {
        this.reader.getHost().getToolBar().show();
    }

    public void onDeactivate() {
    }

    public void onDraw(com.ralderia.doc.DocView docView, Canvas canvas) {
    }

    /**
     * Each pin handler draws its own pins onto the page in registration order, so later handlers
     * paint over earlier ones.
     */
    public void onDraw(com.ralderia.doc.PageView pageView, Canvas canvas) {
        for (int i = 0; i < this.pins.size(); ++i) {
            this.pins.get(i).drawPins(pageView, canvas);
        }
    }

    public boolean onTouchEvent(com.ralderia.doc.DocView docView, MotionEvent motionEvent, MotionEvent motionEvent2, int event, PointF point) {
        return false;
    }

    /**
     * On a damaged page, event 0 shows a toast and turns the tool off, and every event is consumed
     * so nothing else reacts to the touch.
     */
    public boolean onTouchEvent(com.ralderia.doc.PageView pageView, MotionEvent motionEvent, MotionEvent motionEvent2, int event, PointF point) {
        if (pageView.getPage().isDamaged()) {
            if (event == 0) {
                AppUtil.showDocumentDamagedToast(AppCore.getInstance().getAppContext());
                this.reader.getToolManager().setCurrentTool((com.ralderia.doc.Tool)null);
            }

            return true;
        } else if (event != 0) {
            return true;
        } else {
            // Copies the point before converting it, so the caller's PointF stays in view
            // coordinates while the copy becomes PDF page coordinates.
            PointF location = new PointF(point.x, point.y);
            pageView.convertToPdfPoint(location);
            this.firePreCreatePin(this.currentPin, pageView.getPageIndex(), location);
            // One tap makes one pin request: the tool is turned off and read mode 1 restored at
            // once, so another pin needs another button click.
            this.reader.getToolManager().setCurrentTool((com.ralderia.doc.Tool)null);
            this.reader.setReadMode(1);
            return true;
        }
    }

    public int handleEventFromJni(int eventType, AppParams input, AppParams output) {
        return 0;
    }

    public String getName() {
        return "JSCorePinTool";
    }

    public String getDisplayName() {
        return "";
    }

    public int correspondingReadState() {
        return 0;
    }

    /**
     * Undoes addPin's menu wiring for every pin type by removing its button from the category
     * group and its entry from the text-selection menu, then forgets all handlers. Groups that
     * addPin created are not removed here.
     */
    void removePins() {
        MenuManager menuManager = this.reader.getHost().getMenuManager();

        int i;
        for (i = 0; i < this.pins.size(); ++i) {
            PinToolHandler pin = this.pins.get(i);
            if (pin.propertyView != null) {
                menuManager.removeItem(AnnotJsBridge.mapAnnotCategory(pin.title), pin.propertyView.getId());
            }

            if (pin.propertyPanel != null) {
                TextSelectTool selection = (TextSelectTool)this.reader.getToolManager().findModule("TextSelectTool");
                if (selection != null) {
                    selection.removeItem(pin.propertyPanel);
                }
            }
        }

        this.pins.clear();
    }

    /**
     * The handler is always appended to pins, but a menu button is added only when the category
     * group from mapAnnotCategory(title) has no item with the pin's id yet, so a repeated id keeps
     * the first button. The text-selection entry with menu id 18 is added on every call when the
     * TextSelectTool module exists.
     */
    void addPin(String title, int index, String pluginName, String pinName, String pinIcon, String pinIconSel) {
        final PinToolHandler pin = new PinToolHandler(this.toolHandler, this, pluginName);
        pin.title = title;
        pin.index = index;
        pin.pluginName = pluginName;
        pin.iconName = pinName;
        pin.selectedIconName = pinIcon;
        pin.resourcePath = pinIconSel;
        this.pins.add(pin);
        MenuManager menuManager = this.reader.getHost().getMenuManager();
        int groupId = AnnotJsBridge.mapAnnotCategory(title);
        MenuGroupItem groupItem = menuManager.getGroup(groupId);
        if (groupItem == null) {
            groupItem = new MenuGroupItem(AppCore.getInstance().getAppContext(), groupId, MenuGroupNames.getMenuGroupTitle(groupId));
            menuManager.addGroup(groupItem);
        }

        if (groupItem.getItem(pin.getPinId()) == null) {
            MenuButton propItem = new MenuButton(AppCore.getInstance().getAppContext(), pin.getPinId(), pin.iconName, null, 0, new MenuItemClickListener() {
                // Button click loads the plugin's HTML view if the panel has an entry for it, then
                // toggles the tool through setCurrentPin with this pin type.
                public void onItemClick(MenuButton item) {
                    JSCPluginInfo info = JSCorePinTool.this.toolHandler.mPluginPanel.findItemByName(pin.pluginName);
                    if (info != null) {
                        JSCorePinTool.this.toolHandler.mPluginPanel.lazyLoadHtmlView(info);
                    }

                    JSCorePinTool.this.setCurrentPin(pin);
                }
            });
            groupItem.addItem(propItem);
            pin.propertyView = propItem;
        }

        TextSelectTool text = (TextSelectTool)this.reader.getToolManager().findModule("TextSelectTool");
        if (text != null) {
            TextSelectTool.SelectionMenuItem panelItem = new TextSelectTool.SelectionMenuItem();
            panelItem.menuId = 18;
            panelItem.handler = new TextSelectTool.ActionHandler() {
                // Selection action bypasses the tool state and reports preCreatePin for this pin
                // type at the selection point, converted to PDF coordinates on a copy.
                public void onAction(int actionId, com.ralderia.doc.PageView pageView, PointF point) {
                    JSCPluginInfo info = JSCorePinTool.this.toolHandler.mPluginPanel.findItemByName(pin.pluginName);
                    if (info != null) {
                        JSCorePinTool.this.toolHandler.mPluginPanel.lazyLoadHtmlView(info);
                    }

                    PointF location = new PointF(point.x, point.y);
                    pageView.convertToPdfPoint(location);
                    JSCorePinTool.this.firePreCreatePin(pin, pageView.getPageIndex(), location);
                }
            };
            text.addItem(panelItem);
            pin.propertyPanel = panelItem;
        }

    }

    /**
     * Toggles the tool: activating records pin as currentPin, while a call made with this tool
     * already current only deactivates it, whatever pin is passed.
     */
    void setCurrentPin(PinToolHandler pin) {
        if (this.reader.getToolManager().getCurrentTool() != this) {
            this.reader.getToolManager().setCurrentTool(this);
            this.currentPin = pin;
        } else {
            this.reader.getToolManager().setCurrentTool((com.ralderia.doc.Tool)null);
        }

    }

    /**
     * Returns the first handler whose pluginName matches as text, or null; later handlers with the
     * same plugin name are never returned here.
     */
    PinToolHandler findPin(String pluginName) {
        for (int i = 0; i < this.pins.size(); ++i) {
            if (AppUtil.isEqualText((CharSequence)this.pins.get(i).pluginName, (CharSequence)pluginName)) {
                return this.pins.get(i);
            }
        }

        return null;
    }

    void firePreCreatePin(PinToolHandler pin, int pageIndex, PointF point) {
        this.sendPinEvent(pin, "preCreatePin", pageIndex, point);
    }

    void fireActivePin(PinToolHandler pin, int pageIndex, PointF point) {
        this.sendPinEvent(pin, "activePin", pageIndex, point);
    }

    void fireUnActivePin(PinToolHandler pin, int pageIndex, PointF point) {
        this.sendPinEvent(pin, "unActivePin", pageIndex, point);
    }

    void fireDeletePin(PinToolHandler pin, int pageIndex, PointF point) {
        this.sendPinEvent(pin, "deletePin", pageIndex, point);
    }

    /**
     * Builds a type 101 DM_Event named by type, carrying the plugin name in data slot 0, the page
     * index in slot 1 and the point in slot 2. It passes the event to the tool handler with null
     * extra parameters; pin must be non-null, since its pluginName is read.
     */
    void sendPinEvent(PinToolHandler pin, String type, int pageIndex, PointF point) {
        DM_Event fxe = new DM_Event();
        fxe.mType = 101;
        fxe.mNM = type;
        fxe.mDatas.setValue(0, pin.pluginName);
        fxe.mDatas.setValue(1, pageIndex);
        fxe.mDatas.setValue(2, point);
        this.toolHandler.handleJniEvent(fxe, null, null);
    }

    /**
     * Adds pinId at (x, y) on pageIndex to the plugin's handler, then calls updateBounds(null) on
     * that page's view when one exists. Unknown plugin names and pages without a view change
     * nothing.
     */
    void updatePreCreatePin(String pluginName, String pinId, int pageIndex, float x, float y) {
        PinToolHandler pin = this.findPin(pluginName);
        if (pin != null) {
            pin.addPin(pinId, pageIndex, x, y);
            com.ralderia.doc.PageView pageView = this.reader.getReaderView().getPageView(pageIndex);
            if (pageView != null) {
                pageView.updateBounds((Rect)null);
            }
        }

    }

    /**
     * Hands the pin to the handler's removePin and refreshes the page as updatePreCreatePin does;
     * for a known plugin it also reports deletePin with (x, y) as the point.
     */
    void updateActivePin(String pluginName, String pinId, int pageIndex, float x, float y) {
        PinToolHandler pin = this.findPin(pluginName);
        if (pin != null) {
            pin.removePin(pinId, pageIndex, x, y);
            com.ralderia.doc.PageView pageView = this.reader.getReaderView().getPageView(pageIndex);
            if (pageView != null) {
                pageView.updateBounds((Rect)null);
            }
        }

        // Sent only for a registered pin type, since sendPinEvent reads its plugin name.
        if (pin != null) {
            this.fireDeletePin(pin, pageIndex, new PointF(x, y));
        }
    }

    /**
     * Hands the pin to the handler's selectPin and refreshes the page; no event is sent back.
     */
    void updateUnActivePin(String pluginName, String pinId, int pageIndex, float x, float y) {
        PinToolHandler pin = this.findPin(pluginName);
        if (pin != null) {
            pin.selectPin(pinId, pageIndex, x, y);
            com.ralderia.doc.PageView pageView = this.reader.getReaderView().getPageView(pageIndex);
            if (pageView != null) {
                pageView.updateBounds((Rect)null);
            }
        }

    }
}
