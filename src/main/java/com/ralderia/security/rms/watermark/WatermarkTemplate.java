/*
 * Holds a named watermark template: a list of WatermarkItem entries and a content string, with
 * fromText recording how load was called. load stores plain-text sources directly and passes other
 * sources, with this template, to WatermarkXmlIo.sendToRms.
 */
package com.ralderia.security.rms.watermark;

import java.util.ArrayList;

public class WatermarkTemplate {
    private String name = "";
    private boolean fromText = false;
    private ArrayList<WatermarkItem> items = new ArrayList<>();
    private String content;

    public WatermarkTemplate() {

    }

    /**
     * The copy has its own item list holding new WatermarkItem copies, so editing it does not
     * change the source list.
     */
    public WatermarkTemplate(WatermarkTemplate t) {
        name = t.getName();
        items = new ArrayList<>();
        for (WatermarkItem watermark : t.getItems()) {
            items.add(new WatermarkItem(watermark));
        }
        content = t.getContent();
        fromText = t.isFromText();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, so callers that change it change the template.
     */
    public ArrayList<WatermarkItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<WatermarkItem> items) {
        this.items = items;
    }

    public void load(final String source, final boolean fromText) {
        this.fromText = fromText;
        // With fromText true only content is set; the items stay as they were.
        if (fromText) {
            this.content = source;
            return;
        }

        WatermarkXmlIo.sendToRms(source, this, null);
    }

    public String getContent() {
        return content;
    }

    public boolean isFromText() {
        return fromText;
    }
}
