/*
 * Converts a watermark template to and from a "WatermarkSettings" XML document and passes the
 * settings to the RMS module. save builds the XML with toXml, which also writes it to a file in
 * the watermark directory. It then calls sendToRms, which encodes the text as UTF-16LE and sends
 * it as a document event; on success the returned string is loaded into the same template and
 * handed to the callback. load reads such a file back, building one item per TextMarkup element
 * and then loading the whole document text into the template. Element names and item fields do not
 * match one-to-one (Scale holds the X offset, PageRange's type holds the Y offset), so the writer
 * and the reader must change together.
 */
package com.ralderia.security.rms.watermark;

import android.graphics.Color;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.security.rms.template.ResultCallback;
import com.ralderia.security.rms.template.RmsTemplateManager;
import com.ralderia.security.rms.template.XrmlBuilder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WatermarkXmlIo
{
  public static void save(final WatermarkTemplate templateIn, final ResultCallback<WatermarkTemplate> callback)
  {
    // save always writes the file before sending; callers that only need the XML string can call
    // toXml with false.
    final boolean isSaveFile = true;
    String xml = toXml(templateIn, isSaveFile);
    sendToRms(xml, templateIn, callback);
  }

  public static String toXml(WatermarkTemplate templateIn, boolean isSaveFile)
  {
    Document document = createDocument();
    List<WatermarkItem> items = templateIn.getItems();
    for (WatermarkItem wp : items) {
      appendTextMarkup(document.getRootElement(), wp);
    }
    if (isSaveFile)
      XrmlBuilder.saveDocument(new File(RmsTemplateManager.watermarkDir + templateIn.getName() + ".xml"), document, null);
    return document.asXML();
  }

  private static Document createDocument()
  {
    Element element = DocumentHelper.createElement("WatermarkSettings");
    Document document = DocumentHelper.createDocument(element);
    document.setXMLEncoding("UTF-8");
    element.addAttribute("version", "1");
    return document;
  }

  private static Element appendTextMarkup(Element parent, WatermarkItem wp)
  {
    Element watermark = parent.addElement("TextMarkup");
    // The item's text goes in the "name" attribute and its label in the element body; load reads
    // them back the same way and trims whitespace from the body.
    watermark.addAttribute("name", wp.getText());
    watermark.setText(wp.getLabel());

    Element fontElement = watermark.addElement("Font");
    fontElement.addAttribute("name", wp.getFontName());
    // Values are written with their Java string form, and the reader parses each one with
    // Float.parseFloat or Integer.parseInt. The getter's type must therefore match that parser,
    // for example a font size of 12.0f is written as "12.0" and read back as a float.
    fontElement.addAttribute("size", wp.getFontSize() + "");
    fontElement.addAttribute("underline", wp.getStyle() + "");

    Element colorElement = watermark.addElement("Color");
    // Only the red, green and blue channels are stored. readColor rebuilds the colour with
    // Color.rgb, which sets alpha to fully opaque, so 0x80FF0000 is saved as r=255, g=0, b=0 and
    // loads as 0xFFFF0000.
    colorElement.addAttribute("r", Color.red(wp.getColor()) + "");
    colorElement.addAttribute("g", Color.green(wp.getColor()) + "");
    colorElement.addAttribute("b", Color.blue(wp.getColor()) + "");

    Element textAlignElement = watermark.addElement("TextAlign");
    textAlignElement.addAttribute("value", wp.getFlags() + "");

    Element rotationElement = watermark.addElement("Rotation");
    rotationElement.addAttribute("value", wp.getRotation() + "");

    Element opacityElement = watermark.addElement("Opacity");
    opacityElement.addAttribute("value", wp.getOpacity() + "");

    Element scaleElement = watermark.addElement("Scale");
    scaleElement.addAttribute("value", wp.getOffsetX() + "");

    Element pageRangeElement = watermark.addElement("PageRange");
    pageRangeElement.addAttribute("type", wp.getOffsetY() + "");
    // The "pages" attribute is written only when the Y offset equals 2. readPageRange reads it in
    // every case, so for any other type setPath receives null.
    if (wp.getOffsetY() == 2) {
      pageRangeElement.addAttribute("pages", wp.getPath());
    }
    pageRangeElement.addAttribute("subtype", wp.getSpacingX() + "");
    pageRangeElement.addAttribute("from", wp.getSpacingY() + "");
    pageRangeElement.addAttribute("to", wp.getPageIndex() + "");

    Element locationElement = watermark.addElement("Location");
    locationElement.addAttribute("type", wp.getLayer() + "");
    locationElement.addAttribute("unit", wp.getZOrder() + "");
    locationElement.addAttribute("horizvalue", wp.getScale() + "");
    locationElement.addAttribute("vertvalue", wp.getDimension() + "");

    // Returns the parent rather than the new TextMarkup element; toXml ignores the result.
    return parent;
  }

  public static WatermarkTemplate load(File file)
  {
    SAXReader reader = new SAXReader();
    // Keep external entities out of the parsed settings file
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      // If the reader rejects a feature, the exception is only printed and parsing goes ahead with
      // the reader's defaults.
      e.printStackTrace();
    }
    try
    {
      Document document = reader.read(file);
      // A file whose root is not WatermarkSettings returns null, just as a DocumentException does.
      if ((document != null) && ("WatermarkSettings".equals(document.getRootElement().getName())))
      {
        WatermarkTemplate template = new WatermarkTemplate();
        String name = file.getName();
        // For example, "Draft.xml" gives the name "Draft".
        template.setName(name.substring(0, name.length() - 4));

        ArrayList<WatermarkItem> list = new ArrayList<WatermarkItem>();
        List<Element> nodeList = document.getRootElement().elements("TextMarkup");
        if ((nodeList != null) && (nodeList.size() > 0))
          for (Element element : nodeList) {
            WatermarkItem params = new WatermarkItem();
            params.setText(element.attributeValue("name"));
            params.setLabel(element.getText().trim());
            readFont(element, params);
            readColor(element, params);
            // Each child element is expected to be present. A missing one makes selectSingleNode
            // return null and causes a NullPointerException, and a non-numeric value throws
            // NumberFormatException; the DocumentException handler below catches neither.
            Element e = (Element)element.selectSingleNode("TextAlign");
            params.setFlags(Integer.parseInt(e.attributeValue("value")));
            e = (Element)element.selectSingleNode("Rotation");
            params.setRotation(Integer.parseInt(e.attributeValue("value")));
            e = (Element)element.selectSingleNode("Opacity");
            params.setOpacity(Integer.parseInt(e.attributeValue("value")));
            e = (Element)element.selectSingleNode("Scale");
            params.setOffsetX(Integer.parseInt(e.attributeValue("value")));
            readPageRange(element, params);
            readLocation(element, params);
            list.add(params);
          }
        template.setItems(list);
        // The flag is false here and true when sendToRms loads the RMS reply.
        template.load(document.asXML(), false);
        return template;
      }
    } catch (DocumentException e) {
      e.printStackTrace();
    }
    return null;
  }

  private static void readFont(Element element, WatermarkItem params) {
    Element e = (Element)element.selectSingleNode("Font");
    params.setFontName(e.attributeValue("name"));
    params.setFontSize(Float.parseFloat(e.attributeValue("size")));
    params.setStyle(Integer.parseInt(e.attributeValue("underline")));
  }

  private static void readColor(Element element, WatermarkItem params) {
    Element e = (Element)element.selectSingleNode("Color");
    int color = Color.rgb(Integer.parseInt(e.attributeValue("r")), Integer.parseInt(e.attributeValue("g")), Integer.parseInt(e.attributeValue("b")));
    params.setColor(color);
  }

  private static void readPageRange(Element element, WatermarkItem params) {
    Element e = (Element)element.selectSingleNode("PageRange");
    params.setOffsetY(Integer.parseInt(e.attributeValue("type")));
    params.setSpacingX(Integer.parseInt(e.attributeValue("subtype")));
    params.setSpacingY(Integer.parseInt(e.attributeValue("from")));
    params.setPageIndex(Integer.parseInt(e.attributeValue("to")));
    params.setPath(e.attributeValue("pages"));
  }

  private static void readLocation(Element element, WatermarkItem params) {
    Element e = (Element)element.selectSingleNode("Location");
    params.setLayer(Integer.parseInt(e.attributeValue("type")));
    params.setZOrder(Integer.parseInt(e.attributeValue("unit")));
    params.setScale(Float.parseFloat(e.attributeValue("horizvalue")));
    params.setDimension(Float.parseFloat(e.attributeValue("vertvalue")));
  }

  // Sends the settings to the RMS module; on success the returned XML is loaded into the template.
  public static void sendToRms(String settingsXml, final WatermarkTemplate template, final ResultCallback<WatermarkTemplate> callback)
  {
    byte[] utf16leBuffer = null;
    try {
      // UTF-16LE produces no byte-order mark. The fallback "UTF-16" charset encodes big-endian
      // with a mark, so the receiver sees a different byte layout in that case.
      utf16leBuffer = settingsXml.getBytes("UTF-16LE");
    } catch (UnsupportedEncodingException e1) {
      try {
        utf16leBuffer = settingsXml.getBytes("UTF-16");
      } catch (UnsupportedEncodingException e2) {
        AppLog.info("RMS_Watermark_t_utf-16 err:", e2.getMessage());
        e2.printStackTrace();
        if (callback != null) {
          // If neither encoding is available, the callback is cancelled and nothing is sent.
          callback.onCancel();
        }
        return;
      }
    }
    DM_Event event = new DM_Event();
    event.mType = 91;
    event.mDatas.setValue(21, utf16leBuffer);
    // The event is sent against the viewer's current document, and the reply arrives later in
    // onEvent.
    AppCore.getInstance().getReadModule().getDocManager().sendEvent(3, "MicrosoftRms", event, AppCore.getInstance().getReadModule().getDocViewer().getCurrentDocument(), new DM_Event.EventCallback()
    {
      @Override
      public void onEvent(DM_Event resultEvent, boolean isSuccess, int index, DM_Page tag) {
        if (isSuccess) {
          Object result = resultEvent.mDatas.getValue(1);
          // On success, the callback fires only when slot 1 holds a String; any other value leads
          // to neither onResult nor onCancel.
          if ((result != null) && ((result instanceof String))) {
            // The same template object passed in by the caller is updated in place and then
            // returned through onResult.
            template.load((String)result, true);
            if (callback != null) {
              callback.onResult(template);
            }
          }
        } else if (callback != null) {
          callback.onCancel();
        }
      }
    });
  }
}
