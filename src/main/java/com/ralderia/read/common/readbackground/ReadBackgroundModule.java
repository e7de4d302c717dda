/*
 * Connects the reader's property bar to ColorSettings. Loading the module reads the saved colors
 * and registers a document listener. When pages are inserted, the listener fetches the reader's
 * property bar, shows the saved index there and subscribes to it; when pages are removed, it
 * unsubscribes. A color choice from the bar either applies a preset at once or, for an index
 * outside 0 to 6, opens the custom color dialog and applies the new pair only when that dialog
 * answers 4.
 */
package com.ralderia.read.common.readbackground;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.dialog.base.RateDialog.DialogCallback;
import com.ralderia.view.propertybar.PropertyBar;

public class ReadBackgroundModule implements AppModule {
    DocListener documentListener = new DocListenerAdapter() {
        @Override
        public void onDocOpened(DocumentSettings docSetting) {
        }

        @Override
        public void onDocLoaded(DM_Document doc) {
        }

        @Override
        public void onPageRangeInserted(DM_Document doc, int rangeStart, int rangeEnd) {
            fetchPropertyBar();
            // Passing false keeps updatePropertyBar from setting property 2; only choices made in
            // the bar set it.
            updatePropertyBar(false);
            attachPropertyBarListener();
        }

        @Override
        public void onPageRangeRemoved(DM_Document doc, int rangeStart, int rangeEnd) {
            detachPropertyBarListener();
        }
    };
    /**
     * Reacts only to property type 8, the same type it reports as supported; other types are
     * ignored.
     */
    PropertyBar.PropertyChangeListener propertyBarListener = new PropertyBar.PropertyChangeListener() {

        @Override
        public void onValueChanged(int propertyType, Object newValue) {
            // 8: 背景颜色属性
            if (8 == propertyType) {
                onColorIndexSelected((Integer) newValue);
            }
        }

        @Override
        public int getSupportedProperties() {
            return 8;
        }

        @Override
        public void onDismiss() {

        }
    };
    private AppCore appInstance;
    private PropertyBar propertyBar;
    private ColorSettings colorSettings;
    @Override
    public boolean loadModule() {

        appInstance = AppCore.getInstance();
        // Constructing ColorSettings reads the saved index and custom colors from preferences at
        // once.
        colorSettings = new ColorSettings();
        AppCore.getInstance().getEventManager().registerDocEventListener(documentListener);
        return true;
    }

    @Override
    public boolean unloadModule() {
        AppCore.getInstance().getEventManager().unregisterDocEventListener(documentListener);
        return true;
    }

    @Override
    public String getName() {
        return "ReadBackground";
    }


    private void fetchPropertyBar() {
        // updatePropertyBar uses this field without a null check, so fetchPropertyBar has to run
        // first, as it does in onPageRangeInserted.
        propertyBar = appInstance.getReadModule().getMainFrame().getPropertyBar();
    }

    private void updatePropertyBar(boolean userSelected) {
        propertyBar.setProperty(8, Integer.valueOf(colorSettings.getSelectedIndex()));

        if (userSelected) {
            propertyBar.setProperty(2, Boolean.valueOf(true));
        }
    }

    private void attachPropertyBarListener() {
        if (propertyBar != null && propertyBarListener != null) {
            propertyBar.addPropertyChangeListener(propertyBarListener);
        }
    }

    private void detachPropertyBarListener() {
        if (propertyBar != null && propertyBarListener != null) {
            propertyBar.removePropertyChangeListener(propertyBarListener);
        }
    }

    private void onColorIndexSelected(int index) {
        // Indexes 0 to 6 match the preset arrays in ColorSettings, and any other index means the
        // custom entry. The dialog is handed the current settings, and nothing is saved unless it
        // answers 4; answering 1 only closes it.
        if (index < 0 || index > 6) {
            ReadCustomColorDialog dialog = new ReadCustomColorDialog(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity());
            dialog.setCallback(new DialogCallback() {
                @Override
                public void onResult(long which) {
                    // 4: 应用自定义颜色, 1: 取消
                    if (which == 4L) {
                        // setCustomColors stores index 7 and the new pair before the bar and the
                        // reader are refreshed, so both show the custom choice.
                        colorSettings.setCustomColors(dialog.getBackgroundColor(), dialog.getTextColor());
                        updatePropertyBar(true);
                        applyColorSettings(colorSettings);
                        dialog.dismiss();
                        Statistics.instance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_COLOR_CUSTOM");
                    }
                    if (which == 1L)
                        dialog.dismiss();
                }

                @Override
                public void onBackClick() {

                }
            });
            dialog.setColors(colorSettings);
        } else {
            // The index is saved and the colors resolved first, because updatePropertyBar and
            // applyColorSettings read them back from colorSettings.
            colorSettings.setSelectedIndex(index);
            updatePropertyBar(true);
            applyColorSettings(colorSettings);
            recordColorStatistic(index);
        }
    }

    private void recordColorStatistic(int index) {
        // Only called with 0 to 6 from onColorIndexSelected, so that path never reaches the
        // default branch; the custom path logs its event itself.
        switch (index) {
            case 0: {
                Statistics.instance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_COLOR_DEFAULT");
                break;
            }
            case 1: {
                Statistics.instance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_COLOR_1");
                break;
            }
            case 2: {
                Statistics.instance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_COLOR_2");
                break;
            }
            case 3: {
                Statistics.instance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_COLOR_3");
                break;
            }
            case 4: {
                Statistics.instance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_COLOR_4");
                break;
            }
            case 5: {
                Statistics.instance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_COLOR_5");
                break;
            }
            case 6: {
                Statistics.instance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_COLOR_6");
                break;
            }
            default: {
                Statistics.instance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_COLOR_CUSTOM");
                break;
            }
        }
    }

    private void applyColorSettings(ColorSettings settings) {
        // The last flag is false only for preset 0; every other preset and the custom index 7 pass
        // true.
        appInstance.getSettings().applyReadColors(settings.getBackgroundColor(), settings.getTextColor(), settings.getAccentColor(), settings.getSelectedIndex() != 0);
    }
}
