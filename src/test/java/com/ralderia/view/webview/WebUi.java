package com.ralderia.view.webview;

import static com.ralderia.home.HomeRun.choose;
import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.row;

import android.app.Activity;
import android.view.View;

import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** What the web page tests do: the converter's port, a PDF, the local list's share menu, the pages the web view loads. */
public class WebUi {

    /** The web view as the host has it (it fetches nothing), noting each address it is asked to load. */
    @Implements(android.webkit.WebView.class)
    public static class LoadedUrls extends ShadowWebView {
        static final List<String> urls = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /** The last web page (not script) that a web view was asked to load. */
    public static String page() {
        String page = null;
        for (String url : LoadedUrls.urls)
            if (url.startsWith("http"))
                page = url;
        return page;
    }

    static int port(String setting) throws Exception {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/res/raw/config_core.properties")) {
            config.load(in);
        }
        return Integer.parseInt(config.getProperty(setting).replaceAll(".*:", ""));
    }

    static File pdf(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        cs.beginText();
        cs.setFont(PDType1Font.HELVETICA, 14);
        cs.newLineAtOffset(72, 700);
        cs.showText(text);
        cs.endText();
        cs.close();
        doc.save(file);
        doc.close();
        return file;
    }

    /** In the Documents tab's list of all files: the file's menu, Share, then the given row of the share menu. */
    static void share(Activity main, String name, String row) throws Exception {
        click(main, R.id.sohu_item_doc);
        click(main, R.id.fb_local_item_document);
        choose("All files");
        View root = main.getWindow().getDecorView();
        row(root, name).findViewById(R.id.fb_item_func).performClick();
        StartApp.settle();
        choose("Share");
        choose(row);
    }

    /** Fetches the page as the web view would, following redirects. */
    public static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0)
            buf.write(b, 0, n);
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
