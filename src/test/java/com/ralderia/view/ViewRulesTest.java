/*
 * Checks UI-kit behaviour that other screens depend on: which buttons a copy or move folder picker
 * shows, when a common dialog enables OK, what a select view builds at construction, and how a
 * more panel turns its listeners into entries. Before each test, a setup writes one PDF into the
 * Zaltero folder on the SD path and starts the home screen, so every test begins from the home
 * activity with alpha.pdf listed. buttons collects the texts of the visible buttons in view order,
 * so the assertions compare exact ordered lists.
 */
package com.ralderia.view;

import static com.ralderia.home.HomeRun.choose;
import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.dialog;
import static com.ralderia.home.HomeRun.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.RectF;
import android.view.View;
import android.widget.Button;

import com.ralderia.app.util.AppFileUtil;
import com.ralderia.home.HomeRun;
import com.ralderia.start.StartApp;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.propertybar.MorePanel;
import com.readdle.PDFExpert5.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Rules of the UI kit's dialogs and panels that the screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    private Application app;
    private Activity home;

    /**
     * Runs before every test, so each test gets a fresh device, a fresh file and a fresh home
     * activity.
     */
    @Before
    public void start() throws Exception {
        app = StartApp.device();
        HomeRun.pdf(new File(AppFileUtil.getSDPath(), "Zaltero/alpha.pdf"), 1);
        home = HomeRun.start(app);
    }

    /**
     * Hidden buttons are skipped, so button slots in a layout that are not in use do not count.
     */
    private static List<String> buttons(View root) {
        List<String> shown = new ArrayList<String>();
        for (Button button : HomeRun.all(root, Button.class))
            if (button.isShown())
                shown.add(button.getText().toString());
        return shown;
    }

    @Test
    public void folderPickerOffersCancelAndTheAction() throws Exception {
        click(home, R.id.fb_local_item_document);
        choose("All files");
        click(home, R.id.fb_local_item_more);
        choose("Select");
        // Select mode must be on before the row's checkbox can be ticked, and copy and move act on
        // the selected file.
        row(home.getWindow().getDecorView(), "alpha.pdf").findViewById(R.id.fb_item_checkbox).performClick();
        click(home, R.id.fb_local_item_copy);
        List<String> copy = buttons(dialog().getWindow().getDecorView());
        // The order is part of the rule: Cancel comes first, then the action.
        assertEquals("[Cancel, Copy]", copy.toString());
        // The first picker is cancelled so that the Move item can open a second picker on the same
        // selection.
        HomeRun.press(dialog(), "Cancel");
        click(home, R.id.fb_local_item_move);
        assertEquals("[Cancel, Move]", buttons(dialog().getWindow().getDecorView()).toString());
    }

    @Test
    public void commonDialogInputLeavesOkAsTheCallerSetItUntilTheUserTypes() throws Exception {
        CommonDialog dialog = new CommonDialog(home);
        // Setting text before show leaves OK disabled, so a prefilled input does not undo a state
        // the caller set.
        dialog.getOkButton().setEnabled(false);
        dialog.getInputView().setText("draft");
        assertFalse(dialog.getOkButton().isEnabled());
        dialog.show();
        StartApp.settle();
        // Once the dialog is shown, non-blank text enables OK and text of only spaces disables it
        // again.
        dialog.getInputView().setText("draft 2");
        assertTrue(dialog.getOkButton().isEnabled());
        dialog.getInputView().setText("  ");
        assertFalse(dialog.getOkButton().isEnabled());
    }

    @Test
    public void selectDialogViewHoldsTitleAndContentBeforeAnyContentIsSet() throws Exception {
        // The title, its blue line and the content container all exist right after construction,
        // before any content is set.
        BaseSelectView dialog = new BaseSelectView(home);
        View whole = dialog.getDialogView();
        assertNotNull(whole.findViewById(R.id.dlg_top_title));
        assertNotNull(whole.findViewById(R.id.dlg_top_title_line_blue));
        assertSame(dialog.getContentView(), whole.findViewById(R.id.dlg_contentview));
    }

    @Test
    public void morePanelAsksEachListenerForItsIdOnce() throws Exception {
        final List<Integer> clicked = new ArrayList<Integer>();
        MorePanel panel = new MorePanel(home);
        panel.addListener(new MorePanel.MorePanelListener() {
            @Override
            public int getType() {
                // This listener names the id 4, and exactly that id must reach onMoreItemSelected
                // when its entry is tapped.
                return 4;
            }

            @Override
            public void onMoreItemSelected(int itemId) {
                clicked.add(itemId);
            }
        });
        // a listener that names no id still gets its entry
        panel.addListener(new MorePanel.MorePanelListener() {
        });
        // show is given an anchor rectangle, and settle lets the panel lay itself out.
        panel.show(new RectF(10, 10, 50, 50), false);
        StartApp.settle();
        // Two listeners give two visible buttons, including one for the listener that overrides
        // nothing.
        assertEquals(2, buttons(panel.getContentView()).size());
        HomeRun.tapText(panel.getContentView(), home.getString(R.string.am_note_view));
        // The tap on the entry titled am_note_view delivers 4 once and nothing else.
        assertEquals("[4]", clicked.toString());
    }
}
