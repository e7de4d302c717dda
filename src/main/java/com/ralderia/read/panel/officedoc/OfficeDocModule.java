/*
 * Builds and manages a reader side panel that lists office-document items, and adds it to the
 * panel host only for documents whose file descriptor reports open type 3. loadModule creates the
 * views, then registers three listeners: a document-view listener, a document-event listener and
 * an activity listener. When a document opens, an RD_OfficeDocSupport subclass is created that
 * routes its adapter, item list and state changes into this module's ListView and visibility
 * logic. Page-range insertion adds the panel tab, page-range removal takes it away and clears the
 * items, and unloadModule unregisters all three listeners.
 */
package com.ralderia.read.panel.officedoc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityEventListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.panel.PanelTab;
import com.ralderia.view.panel.PanelHost;
import com.ralderia.view.panel.ViewCallback;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class OfficeDocModule implements AppModule
{    
    /**
     * Set in loadModule; every listener below reads these, so none of them may fire before
     * loadModule has run.
     */
    private AppCore appInstance;
    private ReaderCore docReader;
    private Context context;
    private PanelHost tabHost;
    private ViewCallback tabPanel;
    
    /**
     * Views found inside the inflated top-bar layout; pad and phone screens style them differently
     * in initViews.
     */
    private FrameLayout topBarView;
    private RelativeLayout topBarLayout;
    private ImageView closeButton;
    private TextView titleView;
    
    /**
     * Content hierarchy built in code: contentLayout holds listLayout (header with back button,
     * divider, list) with emptyView layered over it.
     */
    private RelativeLayout contentLayout;
    private LinearLayout listLayout;
    private LinearLayout headerLayout;
    private ImageView backButton;
    private ImageView divider;
    private ListView listView;
    private TextView emptyView;
    
    /**
     * Last state value passed to updateListState; it is kept so that onActivated can replay it
     * when the tab is shown again.
     */
    private int selectedIndex = 0;
    /**
     * One list instance for the whole module lifetime; showItems copies items into it, and
     * updateListState, onActivated and onPageRangeRemoved all read or clear this same object.
     */
    private ArrayList<RD_OfficeDocSupport.OfficeDocItem> officeDocItems = new ArrayList<RD_OfficeDocSupport.OfficeDocItem>();
    
    /**
     * Replaced with a new instance on every onDocumentOpened and stays null until the first
     * document opens.
     */
    private RD_OfficeDocSupport officeDocSupport;

    /**
     * True while tabPanel is in tabHost, so repeated page insertions add the panel only once and
     * removal happens only when it was added.
     */
    private boolean docOpened = false;
    
    private DocView.DocumentListener documentListener = new DocView.DocumentListener() {
        @Override
        public void onDocumentOpened(DM_Document paramDocument) {
            // A fresh support object per opened document; it is given backButton and the reader
            // view, and the three overrides connect its output to this module's views.
            officeDocSupport = new RD_OfficeDocSupport(context, docReader.getReaderView(), backButton) {
                @Override
                public void setAdapter(BaseAdapter adapter) {
                    listView.setAdapter(adapter);
                }
                
                @Override
                public void showItems(ArrayList<RD_OfficeDocSupport.OfficeDocItem> items) {
                    // Clears and refills the existing list instead of replacing the reference, so
                    // every other holder of officeDocItems sees the new contents.
                    officeDocItems.clear();
                    officeDocItems.addAll(items);
                }
                
                @Override
                public void updateListState(int state, int oldXY) {
                    // Stored before any view changes so a later onActivated replays the same
                    // state.
                    selectedIndex = state;
                    
                    // The second argument only chooses the placeholder text: 1 loads the
                    // loading-start string, while 0 and 2 both load the no-info string; any other
                    // value leaves the text as it was.
                    switch (oldXY) {
                        case 1:
                        {
                            emptyView.setText(context.getResources().getString(
                                    AppResource.resolveResourceId(AppResource.R2.string, "rv_panel_annot_loading_start", R.string.rv_panel_annot_loading_start)));
                            break;
                        }
                        case 2:
                        {
                            emptyView.setText(context.getResources().getString(
                                    AppResource.resolveResourceId(AppResource.R2.string, "rv_panel_officedoc_noinfo", R.string.rv_panel_officedoc_noinfo)));
                            break;
                        }
                        case 0:
                        {
                            emptyView.setText(context.getResources().getString(
                                    AppResource.resolveResourceId(AppResource.R2.string, "rv_panel_officedoc_noinfo", R.string.rv_panel_officedoc_noinfo)));
                            break;
                        }
                        default:
                            break;
                    }
                    // With items present the list is shown and the placeholder hidden; with none,
                    // the list, header and divider are hidden and emptyView shows the text chosen
                    // above.
                    if (officeDocItems.size() > 0)
                    {
                        listLayout.setVisibility(View.VISIBLE);
                        
                        // The header row with the back button and its divider appear only for a
                        // state above zero; for example, state 0 with five items shows the bare
                        // list, while state 2 also shows the header.
                        if (selectedIndex > 0)
                        {
                            headerLayout.setVisibility(View.VISIBLE);
                            divider.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            headerLayout.setVisibility(View.GONE);
                            divider.setVisibility(View.GONE);
                        }
                        emptyView.setVisibility(View.GONE);
                    }
                    else
                    {
                        listLayout.setVisibility(View.GONE);
                        headerLayout.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            };
        }
        @Override
        public void onDocumentClosed(DM_Document paramDocument) {
        }};
    
    /**
     * Ties panel presence to page events: insertion adds the tab, removal takes it away and resets
     * the list state.
     */
    private DocListener documentEventListener = new DocListenerAdapter() {

        @Override
        public void onDocLoaded(DM_Document document) {
        }
        
        @Override
        public void onDocOpened(DocumentSettings descriptor) {
            AppLog.info("==/", "descriptor.mDocOpenType=" + descriptor.page + ", descriptor.mFilePath=" + descriptor.displayName);
        }
        
        @Override
        public void onPageRangeInserted(DM_Document document, int pageStart, int pageEnd)
        {
            // the panel is only offered for documents of open type 3
            if (!docOpened && document.getFileDescriptor().page == 3)
            {
                // Setting docOpened right after the add blocks a second addPanel on later
                // insertions into the same document.
                tabHost.addPanel(tabPanel);
                docOpened = true;
            }
        }
        
        @Override
        public void onPageRangeRemoved(DM_Document document, int pageStart, int pageEnd)
        {
            // tabHost is checked here too, so removal is skipped if the host was never obtained.
            if (docOpened && tabHost != null)
            {
                tabHost.removePanel(tabPanel);
                docOpened = false;
            }
            
            if(officeDocItems != null && officeDocSupport != null)
            {
                // Clears the shared list and puts the support back in mode 0; officeDocSupport is
                // null until a document has opened, hence the guard.
                officeDocItems.clear();
                officeDocSupport.setMode(0);
            }
        }
    };
    
    /**
     * Only onLanguageChanged does work; the other overrides return the neutral values false and
     * true, or do nothing.
     */
    private ActivityEventListener languageListener = new DefaultActivityListener() {

        @Override
        public void onConfigurationChanged(Activity activity, Configuration configuration) {
            
        }
        
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            
        }
        
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            return false;
        }
        
        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            return true;
        }
        
        @Override
        public void onUserInteraction(Activity activity) {
            
        }

        @Override
        public void onLanguageChanged(Activity activity){
            // Reloads the placeholder text for the new locale; this overwrites a loading message
            // that was on screen with the no-info text.
            emptyView.setText(context.getResources().getString(
                    AppResource.resolveResourceId(AppResource.R2.string, "rv_panel_officedoc_noinfo", R.string.rv_panel_officedoc_noinfo)));
            // The title text is refreshed only on non-pad displays.
            if (!appInstance.getDisplay().isPad())
            {
                titleView.setText(context.getResources().getString(
                        AppResource.resolveResourceId(AppResource.R2.string, "rv_panel_phone_top_officedoc", R.string.rv_panel_phone_top_officedoc)));
            }
        }
    };
    
    @Override
    public boolean loadModule() {
        // Order matters: the context and reader must be set before initViews, and the views must
        // exist before the listeners are registered, because every callback touches them.
        appInstance = AppCore.getInstance();
        context = appInstance.getAppContext();
        
        docReader = appInstance.getReadModule();
        tabHost = docReader.getHost().getPanelHost();
        
        // Builds tabPanel too, which onPageRangeInserted later adds to tabHost.
        initViews();
        
        AppCore.getInstance().getEventManager().registerDocEventListener(documentEventListener);
        docReader.getReaderView().registerDocumentListener(documentListener);
        docReader.registerActivityListener(languageListener);
        return true;
    }

    
    @Override
    public boolean unloadModule() {
        // Reverses the three registrations made in loadModule; views and a panel already added to
        // tabHost are left as they are.
        AppCore.getInstance().getEventManager().unregisterDocEventListener(documentEventListener);
        docReader.getReaderView().unregisterDocumentListener(documentListener);
        docReader.unregisterActivityListener(languageListener);
        return true;
    }
    
    
    /**
     * Inflates the top bar from a layout resource but builds the content area in code; pad and
     * phone branches set sizes from separate dimension resources.
     */
    private void initViews()
    {
        topBarView = (FrameLayout) LayoutInflater.from(context).inflate(
                AppResource.resolveResourceId(AppResource.R2.layout, "panel_officedoc_topbar", R.layout._30500_panel_officedoc_topbar), null, false);
        topBarLayout = (RelativeLayout)topBarView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "panel_officedoc_topbar", R.id.panel_officedoc_topbar));
        closeButton = (ImageView)topBarView.findViewById(
                AppResource.resolveResourceId(AppResource.R2.id, "panel_officedoc_topbar_close", R.id.panel_officedoc_topbar_close));
        titleView = (TextView)topBarView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "panel_officedoc_topbar_title", R.id.panel_officedoc_topbar_title));
        
        // On pad the close button is hidden and the bar takes the pad toolbar height; the close
        // button's margin is still set.
        if (appInstance.getDisplay().isPad())
        {
            closeButton.setVisibility(View.GONE);
            
            FrameLayout.LayoutParams topToobarParams = (FrameLayout.LayoutParams) topBarLayout.getLayoutParams();
            topToobarParams.height = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad));
            topBarLayout.setLayoutParams(topToobarParams);
            
            RelativeLayout.LayoutParams closeBtnparams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
            closeBtnparams.leftMargin = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad));
            closeButton.setLayoutParams(closeBtnparams);
        }
        else
        {
            closeButton.setVisibility(View.VISIBLE);
            
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            // A subject of 0 removes the CENTER_IN_PARENT rule, so the phone title becomes
            // vertically centred and left-aligned 70 dp in, leaving room for the visible close
            // button.
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            textParams.addRule(RelativeLayout.CENTER_VERTICAL);
            textParams.leftMargin = com.ralderia.app.AppCore.getInstance().getDisplay().dp2px(70.0F);
            titleView.setLayoutParams(textParams);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the whole panel through the reader host rather than removing this tab.
                AppCore.getInstance().getReadModule().getHost().hidePanel();
            }
        });
        
        contentLayout = new RelativeLayout(context);
        // LinearLayout parameters are used because PanelTab places contentLayout in its container.
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        contentLayout.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_white", R.color.ui_color_white));
        
        listLayout = new LinearLayout(context);
        listLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        listLayout.setOrientation(LinearLayout.VERTICAL);
        
        headerLayout = new LinearLayout(context);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The header shares the item background drawable so it looks like a list row.
        headerLayout.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rv_panel_bkot_item_bg", R.drawable._30500_rv_panel_bkot_item_bg));
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        listLayout.addView(headerLayout);
        
        backButton = new ImageView(context);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The parameters are read from headerLayout after it has been added to listLayout, so they
        // are LinearLayout.LayoutParams and the cast holds.
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
        if (com.ralderia.app.AppCore.getInstance().getDisplay().isPad())
        {
            headerParams.height = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_pad", R.dimen.ux_list_item_height_1l_pad));
            backParams.leftMargin = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad));
            backParams.rightMargin = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad));
        }
        else
        {
            headerParams.height = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_phone", R.dimen.ux_list_item_height_1l_phone));
            backParams.leftMargin = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone));
            backParams.rightMargin = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone));
        }
        headerLayout.setLayoutParams(headerParams);
        
        backButton.setLayoutParams(backParams);
        backButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "panel_outline_back_selector", R.drawable._30500_panel_outline_back_selector));        
        // 5 dp of top and bottom padding; FIT_START keeps the back image at the start of the
        // full-width row.
        backButton.setPadding(0, com.ralderia.app.AppCore.getInstance().getDisplay().dp2px(5.0F), 0, com.ralderia.app.AppCore.getInstance().getDisplay().dp2px(5.0F));
        backButton.setScaleType(ImageView.ScaleType.FIT_START);
        // Not focusable, so a click on the header row is not absorbed by focus handling.
        backButton.setFocusable(false);
        headerLayout.addView(backButton);
        
        divider = new ImageView(context);
        // A fixed 1-pixel line filled with the grey colour, matching the list divider below it.
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        divider.setImageResource(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1));
        listLayout.addView(divider);
        
        listView = new ListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The translucent cache colour hint stops an opaque colour flash over the white background
        // while scrolling.
        listView.setCacheColorHint(context.getResources().getColor(
                AppResource.resolveResourceId(AppResource.R2.color, "ui_color_translucent", R.color.ui_color_translucent)));
        listView.setDivider(context.getResources().getDrawable(
                AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1)));
        // One pixel, the same as the divider under the header.
        listView.setDividerHeight(1);
        listView.setFastScrollEnabled(false);
        listLayout.addView(listView);
        
        emptyView = new TextView(context);
        RelativeLayout.LayoutParams emptyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Fills the parent and centres its text, so the message sits in the middle of the panel.
        emptyParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyView.setLayoutParams(emptyParams);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(context.getResources().getString(
                AppResource.resolveResourceId(AppResource.R2.string, "rv_panel_officedoc_noinfo", R.string.rv_panel_officedoc_noinfo)));
        emptyView.setTextColor(context.getResources().getColor(R.color.ui_color_grey_ff212121));
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                context.getResources().getDimension(R.dimen.ux_text_height_body2));
        
        // emptyView is added after listLayout, so it is drawn on top; updateListState keeps
        // exactly one of the two visible.
        contentLayout.addView(listLayout);
        contentLayout.addView(emptyView);
        
        // The tab uses the inflated top bar as its header and contentLayout as its body.
        tabPanel = new PanelTab(
                AppResource.resolveResourceId(AppResource.R2.drawable, "panel_tabimg_officedoc_selector", R.drawable._30500_panel_tabimg_officedoc_selector), topBarView,
                contentLayout, 5) {
            
            @Override
            public void onActivated() {
                // Replays the stored state with the support's current mode each time the tab is
                // shown; this expects onDocumentOpened to have created officeDocSupport first.
                officeDocSupport.updateListState(selectedIndex, officeDocSupport.getMode());
                AppLog.info( "==/",  "mContent.getVisibility():" + "(VISIBLE:"+View.VISIBLE+", INVISIBLE:"+View.INVISIBLE+", GONE:"+View.GONE+"):" + listLayout.getVisibility() + ", mOfficeDocArr.size():" + officeDocItems.size());
                // The superclass call comes after the list state is refreshed, so the tab's own
                // activation sees the updated visibility.
                super.onActivated();
            }
            
            @Override
            public void onDeactivated() {
                super.onDeactivated();
            }
        };
    }

    @Override
    public String getName() {
        // Fixed module name returned to the module system.
        return "OfficeDocModule";
    }
    
}
