package com.ralderia.security.rms.watermark;

import java.util.ArrayList;

public class WatermarkTemplate {
    private String name = "";
    private boolean fromText = false;
    /**
     * A template is either raw text, held in content, or a list of items. The fromText flag tells
     * which one.
     */
    private ArrayList<WatermarkParams2> items = new ArrayList<>();
    private String content;

    public WatermarkTemplate() {

    }

    /**
     * The copy has its own item list holding new WatermarkParams2 copies, so editing it does not
     * change the source list.
     */
    public WatermarkTemplate(WatermarkTemplate t) {
        name = t.getName();
        items = new ArrayList<>();
        for (WatermarkParams2 watermark : t.getItems()) {
            items.add(new WatermarkParams2(watermark));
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

    public ArrayList<WatermarkParams2> getItems() {
        return items;
    }

    public void setItems(ArrayList<WatermarkParams2> items) {
        this.items = items;
    }

    /**
     * Text sources are stored as they are. Other sources are handed to WatermarkXmlIo together
     * with this template.
     */
    public void load(final String source, final boolean fromText) {
        this.fromText = fromText;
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
