package com.ralderia.home.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.HistoryManager.HistoryItem;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.home.cloud.box.RepositoryPaths;
import com.ralderia.home.cloud.box.ZalteroDriveStorage;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.read.impl.RD_ReadActivity;
import com.readdle.PDFExpert5.R;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Rendition;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiFunction;

/**
 * The app's own drive in Apps > Cloud documents: signed in with the connected-PDF account, its
 * files kept by the CMIS stand-in (the address from the service's fcp_repository entry).
 */
@RunWith(RobolectricTestRunner.class)
public class ZalteroDriveTest {
    @Rule
    public final CloudUi.Servers servers = new CloudUi.Servers();
    private Activity home;
    private String root;

    @Before
    public void drive() throws Exception {
        CloudUi.register("secret123");
        root = new RepositoryPaths().getReadingPath(CloudUi.EMAIL);
        CloudUi.put(servers.cmis.makeFolders("/fcp", "fxcld", root + "/Reports 2024"), "q1.pdf", 3);
    }

    /** The drive's row of the cloud list, its sign-in, then the drive from the account list. */
    private void openDrive() throws Exception {
        home = CloudUi.start();
        CloudUi.openCloudDrives(home);
        CloudUi.tapRow(home.getWindow().getDecorView(), home.getString(R.string.fx_string_fxdrive_title));
        Dialog signIn = CloudUi.dialog();
        ((EditText) signIn.findViewById(R.id.zaltero_cpdf_email_input)).setText(CloudUi.EMAIL);
        ((EditText) signIn.findViewById(R.id.zaltero_cpdf_password_input)).setText("secret123");
        signIn.findViewById(R.id.zaltero_cloud_signin_btn).performClick();
        AccountUi.waitFor("the drive is added", () -> CloudUi.texts(home).contains(CloudUi.EMAIL));
        CloudUi.tapRow(home.getWindow().getDecorView(), CloudUi.EMAIL);
        CloudUi.settle();
    }

    @Test
    public void signInAddsTheDrive() throws Exception {
        openDrive();

        List<Map<String, String>> accounts = CloudUi.rows("cloudserver");
        assertEquals(1, accounts.size());
        assertEquals("Zaltero Drive", accounts.get(0).get("servername"));
        assertEquals(CloudUi.EMAIL, accounts.get(0).get("user_id"));
        List<String> shown = CloudUi.texts(home);
        assertTrue(shown.toString(), shown.contains("/Zaltero Drive/") && shown.contains("Reports 2024"));
    }

    @Test
    public void downloadAndRead() throws Exception {
        openDrive();
        CloudUi.tapRow(home.getWindow().getDecorView(), "Reports 2024");
        CloudUi.settle();

        CloudUi.tapRow(home.getWindow().getDecorView(), "q1.pdf");
        AccountUi.waitFor("the reader is asked for", () -> shadowOf(home.getApplication()).peekNextStartedActivity() != null);
        Intent open = shadowOf(home.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(RD_ReadActivity.class, open).setup();
        AccountUi.waitFor("the document opens", () -> AppCore.getInstance().getReadModule().getReaderView().getDocument() != null);

        assertEquals(3, AppCore.getInstance().getReadModule().getReaderView().getDocument().getPageCount());
        assertArrayEquals(CloudUi.content(session(), root + "/Reports 2024/q1.pdf"), CloudUi.bytes(new File(open.getStringExtra("filePath"))));
    }

    @Test
    public void uploadLocalFile() throws Exception {
        File notes = CloudUi.pdf(new File(AppFileUtil.getSDPath(), "notes.pdf"), 1);
        openDrive();
        CloudUi.tapRow(home.getWindow().getDecorView(), "Reports 2024");
        CloudUi.settle();

        CloudUi.upload(home, "notes.pdf");

        assertArrayEquals(CloudUi.bytes(notes), CloudUi.content(session(), root + "/Reports 2024/notes.pdf"));
        assertEquals("1", CloudUi.rows("cloudtask").get(0).get("isFinish"));
    }

    @Test
    public void createRenameAndDelete() throws Exception {
        openDrive();
        CloudUi.tapRow(home.getWindow().getDecorView(), "Reports 2024");
        CloudUi.settle();

        CloudUi.addFolder(home, "Scans 2025");
        assertTrue(CloudUi.find(session(), root + "/Reports 2024/Scans 2025") instanceof Folder);

        CloudUi.itemMenu(home, "q1.pdf", home.getString(R.string.fm_rename));
        CloudUi.answer("quarter");
        assertNull(CloudUi.find(session(), root + "/Reports 2024/q1.pdf"));
        assertTrue(CloudUi.find(session(), root + "/Reports 2024/quarter.pdf") != null);

        CloudUi.itemMenu(home, "Scans 2025", home.getString(R.string.remove));
        CloudUi.answer(null);
        assertNull(CloudUi.find(session(), root + "/Reports 2024/Scans 2025"));
        List<String> shown = CloudUi.texts(home);
        assertTrue(shown.toString(), shown.contains("quarter.pdf") && !shown.contains("Scans 2025"));
        assertFalse(shown.contains("q1.pdf"));
    }

    /** the reading position is asked of the server as a drive document opens: one it cannot give leaves the document's own */
    @Test
    public void unansweredReadingPositionKeepsThePage() throws Exception {
        openDrive();
        String path = "1:Zaltero Cloud:" + CloudUi.EMAIL + ":" + CloudUi.find(session(), root + "/Reports 2024/q1.pdf").getId() + ":hash:q1.pdf:1000";
        DocumentSettings doc = new DocumentSettings();
        doc.displayName = path;
        HistoryItem item = new HistoryItem(path);
        item.getDisplayState().pageIndex = 2;

        AppCore.getInstance().getGatewayRegistry().getGateway(path).saveDocument(doc, item);
        CloudUi.settle();

        assertEquals(2, item.getDisplayState().pageIndex);
        assertTrue(CloudUi.toasted(R.string.cloud_synreadingfailed));
    }

    /** a read over three blocks of the file's block cache gives the bytes it asks for */
    @Test
    public void readAcrossThreeBlocks() throws Exception {
        byte[] file = file(3 * BLOCK);
        ZalteroDriveStorage drive = cached("three-blocks", file);

        byte[] buffer = new byte[BLOCK + 20];
        assertEquals(buffer.length, drive.readBlock(BLOCK - 10, buffer, 0, buffer.length));
        assertArrayEquals(Arrays.copyOfRange(file, BLOCK - 10, 2 * BLOCK + 10), buffer);
    }

    /** a read of fewer bytes than the buffer holds gives those bytes, at the index asked */
    @Test
    public void readIntoPartOfTheBuffer() throws Exception {
        byte[] file = file(3 * BLOCK);
        ZalteroDriveStorage drive = cached("part-of-buffer", file);

        byte[] buffer = new byte[100];
        assertEquals(20, drive.readBlock(BLOCK - 10, buffer, 5, 20));
        assertArrayEquals(Arrays.copyOfRange(file, BLOCK - 10, BLOCK + 10), Arrays.copyOfRange(buffer, 5, 25));
    }

    /** a range whose stream ends before it is all delivered reads as nothing */
    @Test
    public void streamEndingEarlyReadsNothing() throws Exception {
        byte[] file = file(2 * BLOCK);
        ZalteroDriveStorage drive = reading("ends-early", file.length, repository(file, 100));

        assertEquals(0, drive.readBlock(0, new byte[10], 0, 10));
    }

    /** reading on through a document keeps the eight blocks fetched last in memory */
    @Test
    public void readingOnKeepsTheLastEightBlocks() throws Exception {
        byte[] file = file(16 * BLOCK);
        ZalteroDriveStorage drive = reading("sixteen-blocks", file.length, repository(file, file.length));

        for (int i = 0; i < 16; i++)
            assertEquals(10, drive.readBlock(i * BLOCK, new byte[10], 0, 10));
        for (int i = 0; i < 16; i++)
            assertEquals("block " + i, i >= 8, blocks().get(i) != null);
    }

    private static final int BLOCK = 512 * 512;

    private static byte[] file(int size) {
        byte[] file = new byte[size];
        for (int i = 0; i < file.length; i++)
            file[i] = (byte) (i * 7);
        return file;
    }

    /** The drive set to read the document of this id and size from the repository given. */
    private static ZalteroDriveStorage reading(String id, int size, Session repository) throws Exception {
        ZalteroDriveStorage drive = new ZalteroDriveStorage();
        ZalteroDriveStorage.initCache(id, size);
        set(drive, "objectId", id);
        set(drive, "fileSize", size);
        set(drive, "session", repository);
        return drive;
    }

    private static void set(ZalteroDriveStorage drive, String name, Object value) throws Exception {
        Field field = ZalteroDriveStorage.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(drive, value);
    }

    /** The drive reading the file, all its blocks in the block cache already. */
    private static ZalteroDriveStorage cached(String id, byte[] file) throws Exception {
        ZalteroDriveStorage drive = reading(id, file.length, null);
        for (int i = 0; i * BLOCK < file.length; i++)
            blocks().set(i, Arrays.copyOfRange(file, i * BLOCK, (i + 1) * BLOCK));
        return drive;
    }

    @SuppressWarnings("unchecked")
    private static Vector<byte[]> blocks() throws Exception {
        Field cache = ZalteroDriveStorage.class.getDeclaredField("blockCache");
        cache.setAccessible(true);
        return (Vector<byte[]>) cache.get(null);
    }

    /** A repository whose documents' linearized rendition streams the file's bytes, at most `served` of each range asked for. */
    private static Session repository(byte[] file, int served) {
        Rendition linearized = proxy(Rendition.class, (method, args) -> method.getName().equals("getKind") ? "smx:linearized_pdf" : "linearized");
        Document document = proxy(Document.class, (method, args) -> method.getName().equals("getRenditions") ? Arrays.asList(linearized)
                : new ContentStreamImpl("q1.pdf", null, "application/pdf", new ByteArrayInputStream(file,
                        ((BigInteger) args[1]).intValue(), Math.min(served, ((BigInteger) args[2]).intValue()))));
        return proxy(Session.class, (method, args) -> method.getName().equals("getObject") ? document : null);
    }

    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> answer.apply(method, args)));
    }

    private Session session() {
        return servers.cmis.session("/fcp", "fxcld");
    }
}
