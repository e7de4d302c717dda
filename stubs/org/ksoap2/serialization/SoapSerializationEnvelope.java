// Stand-in for ksoap2: writes the request envelope and reads the response envelope (SOAP 1.1).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The request as SOAP 1.1 XML. */
    public String writeRequest() {
        SoapObject op = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<soapenv:Envelope xmlns:soapenv=\"").append(ENV11).append("\">");
        sb.append("<soapenv:Body>");
        // Properties are written as plain untyped elements without a namespace prefix, while
        // ksoap2's serializer by default also writes xsi:type attributes.
        sb.append("<n0:").append(op.getName()).append(" xmlns:n0=\"").append(escape(op.getNamespace())).append("\">");
        for (int i = 0; i < op.getPropertyCount(); i++) {
            String n = op.getPropertyName(i);
            Object v = op.getProperty(i);
            sb.append('<').append(n).append('>');
            if (v != null) sb.append(escape(v.toString()));
            sb.append("</").append(n).append('>');
        }
        sb.append("</n0:").append(op.getName()).append('>');
        sb.append("</soapenv:Body></soapenv:Envelope>");
        return sb.toString();
    }

    /** Parses a response envelope into bodyIn. */
    public void parseResponse(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            try {
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            Element body = firstChild(doc.getDocumentElement(), "Body");
            Element content = body == null ? null : firstChild(body, null);
            if (content == null) {
                throw new IOException("no SOAP body");
            }
            if ("Fault".equals(localName(content))) {
                Element code = firstChild(content, "faultcode");
                Element text = firstChild(content, "faultstring");
                // Only faultcode and faultstring are read; ksoap2 also keeps faultactor and
                // detail.
                bodyIn = new SoapFault(code == null ? null : code.getTextContent(), text == null ? null : text.getTextContent());
                return;
            }
            SoapObject result = new SoapObject(content.getNamespaceURI(), localName(content));
            for (Node c = content.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() == Node.ELEMENT_NODE) {
                    // Each child becomes one property holding its whole text, so nested elements
                    // flatten into one string, while ksoap2 parses them into nested SoapObjects.
                    result.addProperty(localName(c), c.getTextContent());
                }
            }
            bodyIn = result;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad SOAP response: " + e.getMessage(), e);
        }
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().replaceFirst("^.*:", "");
    }

    private static Element firstChild(Element parent, String name) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(c)))) {
                return (Element) c;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
