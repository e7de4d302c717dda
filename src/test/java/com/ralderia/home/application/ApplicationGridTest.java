/*
 * Opens the Apps tab from the home screen and checks that the tool grid lists three tools, each
 * with title and description. It then taps each tool in turn. Wi-Fi transfer and Cloud documents
 * switch the home module and are left with the back key or the cloud's own back image, each time
 * back to ApplicationModule. Photo to PDF instead starts ScannerCameraActivity, which the shadow
 * application records.
 */
package com.ralderia.home.application;

import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.GridView;

import com.ralderia.app.AppCore;
import com.ralderia.home.HomeRun;
import com.ralderia.home.cloud.CloudManager;
import com.ralderia.home.photo2pdf.activity.ScannerCameraActivity;
import com.ralderia.home.wifi.WifiHomeModule;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The Apps tab: a grid of the tools, each opening its module, and back to the grid. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationGridTest {

    private static View grid(Activity home) {
        // The grid is the first GridView found depth first under the home screen's decor view.
        return HomeRun.find(home.getWindow().getDecorView(), GridView.class);
    }

    @Test
    public void gridOpensEachTool() throws Exception {
        Application app = StartApp.device();
        Activity home = HomeRun.start(app);
        click(home, R.id.sohu_item_application);
        // Texts come in view-tree order, so each tool's title is followed by its description.
        assertEquals(Arrays.asList("Wi-Fi transfer", "Move files between this device and a computer",
                "Cloud documents", "Open documents from your cloud drives",
                "Photo to PDF", "Turn photos into a PDF document"), HomeRun.texts(grid(home)));

        tapText(grid(home), "Wi-Fi transfer");
        assertTrue(AppCore.getInstance().getHomeModule().getActiveModule() instanceof WifiHomeModule);
        HomeRun.back(home);
        assertTrue(AppCore.getInstance().getHomeModule().getActiveModule() instanceof ApplicationModule);

        tapText(grid(home), "Cloud documents");
        assertTrue(AppCore.getInstance().getHomeModule().getActiveModule() instanceof CloudManager);
        // The cloud module is left through its own back image, not the back key, and returns to
        // the grid the same way.
        HomeRun.tapImage(home.getWindow().getDecorView(), R.drawable._30500_cloud_back);
        assertTrue(AppCore.getInstance().getHomeModule().getActiveModule() instanceof ApplicationModule);

        tapText(grid(home), "Photo to PDF");
        // The shadow only records the started activity. It is not created, so the home module
        // stays as it was.
        assertEquals(ScannerCameraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
