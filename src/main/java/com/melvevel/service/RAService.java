/*
 * Queries a remote SOAP 1.1 registration web service for certificates and submits PKCS#10 requests
 * to it, using ksoap2 over HTTP with a 30 second timeout. fetchCerts sends the fetchCert operation
 * with a match type and value, takes the string "return" property of the reply and hands it to
 * readFetchCertResult. That method parses the string as XML into a Certificates list, and
 * fetchCertByUid keeps only the first entry and converts it to an X509Certificate. reqCertByP10
 * sends the request text and returns the service's answer without parsing it. The only state is
 * the endpoint URL, which falls back to a default the first time it is read while unset.
 */
package com.melvevel.service;

import java.io.IOException;
import java.io.StringReader;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class RAService {

    /**
     * Intended values for fetchCerts' matchType; they are passed to the service as given, and this
     * class never checks matchType against them.
     */
    public static final String CERT_QUERY_TYPE_SERIALNUMBER = "SN";
    public static final String CERT_QUERY_TYPE_DN = "DN";
    public static final String CERT_QUERY_TYPE_CN = "CN";
    public static final String CERT_QUERY_TYPE_EMAIL = "E";
    public static final String CERT_QUERY_TYPE_UID = "UID";
    /**
     * The namespace and each SOAP action go out with every call and must match what the service
     * expects for the operation name used with them.
     */
    private static final String WS_NAMESPACE = "http://ws.ejbra.vendor.example/";
    private static final String DEFAULT_ENDPOINT = "http://www.vendor.example/ra/GetCertsWS";
    private static final String REQ_CERT_BY_P10_ACTION = "http://ws.ejbra.vendor.example/GetCertsWS/reqCertByP10Request";
    private static final String FETCH_CERT_ACTION = "http://ws.ejbra.vendor.example/GetCertsWS/fetchCertRequest";
    private static final String REQ_CERT_BY_P10_OPERATION = "reqCertByP10";
    private static final String FETCH_CERT_OPERATION = "fetchCert";
    /**
     * Passed to HttpTransportSE as its timeout in milliseconds, so each call waits at most 30
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Stays null until it is set or first read; getServiceEndpoint replaces null with the default.
     */
    private String serviceEndpoint;

    /**
     * Finds the first element with that tag anywhere beneath element, not only among its direct
     * children, and returns its text. A missing tag gives null because item(0) on an empty list is
     * null.
     */
    private static String getElementText(Element element, String tagName) {
        return getNodeText(element.getElementsByTagName(tagName).item(0));
    }

    /**
     * Returns only the first direct text child. Text split by a comment node yields just its first
     * piece, and an element holding only CDATA, only child elements or nothing yields null.
     */
    private static final String getNodeText(final Node node) {
        if (node != null && node.hasChildNodes()) {
            for (Node cur = node.getFirstChild(); cur != null; cur = cur.getNextSibling()) {
                if (cur.getNodeType() == Node.TEXT_NODE) {
                    return cur.getNodeValue();
                }
            }
        }
        return null;
    }

    /**
     * 呼叫GetCertsWS的fetchCert取得憑證
     * @param uid 身份證號碼
     * @return 網路簽章憑證, 查無憑證時回傳 null
     */
    public X509Certificate fetchCertByUid(String uid) throws
            IOException,
            CertificateException,
            ParserConfigurationException,
            SAXException,
            XmlPullParserException {

        // readFetchCertResult always builds a new list, so the list checked below is never null.
        Certificates certs = fetchCerts(CERT_QUERY_TYPE_UID, uid);

        // Only the first entry is converted and any further ones are ignored. An entry without
        // encoded text also ends in null through toX509Certificate.
        if (certs.getCertificates().size() > 0) {
            return ((Certificate) certs.getCertificates().get(0)).toX509Certificate();
        }

        return null;
    }

    /**
     * 呼叫GetCertsWS的fetchCert取得憑證
     * @param matchType 查詢類別,請使用本類別提供的靜態值
     * @param matchValue for CERT_QUERY_TYPE_UID 表示 身份證號
     *                   for CERT_QUERY_TYPE_DN
     *                       DN string is represented as a sequence of relative distinguished names, 
     *                       each of which is an attribute-value pair. For example, "/C=US/O=test organization/CN=some untitled user".
     *                   for CERT_QUERY_TYPE_CN 表示 common name(CN)
     *                   for CERT_QUERY_TYPE_EMAIL 表示 email
     * @return Certificates 憑證集合
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws XmlPullParserException
     */
    public Certificates fetchCerts(String matchType, String matchValue) throws
            IOException,
            ParserConfigurationException,
            SAXException,
            XmlPullParserException {

        //建立遠端服務的 Operation Request
        SoapObject entry = new SoapObject(WS_NAMESPACE, FETCH_CERT_OPERATION);
        //建立 Soap Envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        //將相關參數加入 Operation Request
        entry.addProperty("matchType", matchType);
        entry.addProperty("matchValue", matchValue);

        //將 Operation Request 設定成 Envelope 的主體
        envelope.setOutputSoapObject(entry);

        //建立連接器(Connect Endpoint)
        HttpTransportSE conn = new HttpTransportSE(
                getServiceEndpoint(),
                RAService.TIMEOUT_MILLIS);

        //發出呼叫，等待回覆
        conn.call(FETCH_CERT_ACTION, envelope);

        //從回覆中取出 SoapObject
        SoapObject obj = (SoapObject) envelope.bodyIn;

        //取得結果
        String xmlResult = obj.getPropertyAsString("return");

        // 讀取XML中的憑證資料至集合中
        return readFetchCertResult(xmlResult);
    }

    /**
     * The default is stored on first read. A later setServiceEndpoint(null) therefore falls back
     * to the default again on the next call.
     */
    public String getServiceEndpoint() {

        if (serviceEndpoint == null) {
            serviceEndpoint = DEFAULT_ENDPOINT;
        }

        return serviceEndpoint;
    }

    /**
     * 由XML中讀取憑證資料
     * @param xmlResult xml字串
     * @return 憑證集合
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public Certificates readFetchCertResult(String xmlResult) throws
            IOException,
            ParserConfigurationException,
            SAXException {

        // A new parser is built on every call. The factory is not namespace aware by default, so
        // tag lookups below match literal names, and a prefixed element such as a prefixed serial
        // tag would not match.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // If the parser does not know this feature, the exception is swallowed and parsing goes on
        // with its default DOCTYPE handling.
        try {
            // 禁止 DOCTYPE, 避免載入外部實體
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 解析器不支援此設定
        }
        DocumentBuilder builder = dbf.newDocumentBuilder();

        // Reading from a character stream means the string is taken as already decoded text, and
        // any encoding named in the XML declaration does not change how it is read.
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xmlResult));

        // Malformed XML propagates to the caller as SAXException.
        Document doc = builder.parse(is);
        Element element = doc.getDocumentElement();

        Certificates certs = new Certificates();

        // Only direct children of the root are scanned, and every element child becomes one
        // Certificate whatever its name. For example, a root holding two certificate elements
        // separated by newlines has five child nodes: text, element, text, element, text. The
        // three text nodes are skipped, giving two records.
        NodeList certNodesList = element.getChildNodes();

        for (int i = 0; i < certNodesList.getLength(); i++) {

            if (certNodesList.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Certificate cert = new Certificate();
            Element certElement = (Element) certNodesList.item(i);
            // A field whose tag is absent stays null, and each lookup searches the whole subtree
            // of this child.
            cert.setSerial(getElementText(certElement, Certificate.SERIAL_TAG));
            cert.setIssuer(getElementText(certElement, Certificate.ISSUER_TAG));
            cert.setBase64Encoded(getElementText(certElement, Certificate.CERT_ENCODED_TAG));

            cert.setStatus(getElementText(certElement, Certificate.STATUS_TAG));

            // Records keep document order, which fetchCertByUid relies on when it takes index 0.
            certs.addCertificate(cert);
        }

        return certs;
    }

    /**
     * 呼叫GetCertsWS執行憑證申請
     * @return 申請結果
     * @throws Exception 當發生錯誤時,會丟出Exception
     */
    public String reqCertByP10(String p10, String encode) throws Exception {

        String res;

        try {
            //建立遠端服務的 Operation Request
            SoapObject entry = new SoapObject(WS_NAMESPACE, REQ_CERT_BY_P10_OPERATION);
            //建立 Soap Envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            //將相關參數加入 Operation Request
            entry.addProperty("p10", p10);
            entry.addProperty("encode", encode);

            //將 Operation Request 設定成 Envelope 的主體
            envelope.setOutputSoapObject(entry);

            //建立連接器(Connect Endpoint)
            HttpTransportSE conn = new HttpTransportSE(
                    getServiceEndpoint(),
                    RAService.TIMEOUT_MILLIS);

            //發出呼叫，等待回覆
            conn.call(REQ_CERT_BY_P10_ACTION, envelope);

            //從回覆中取出 SoapObject
            SoapObject obj = (SoapObject) envelope.bodyIn;

            //取得結果
            res = obj.getPropertyAsString("return");

            // A null, empty or whitespace-only reply counts as failure and becomes an exception;
            // the empty if branch lets a non-blank result pass unchanged.
            if (res != null && res.trim().length() > 0) {
            } else {
                throw new Exception("request certificate error!");
            }

        } catch (Exception e) {
            // Every failure, including the one thrown just above, is printed and then rethrown
            // unchanged, so callers see the original exception type.
            e.printStackTrace();
            throw e;
        }

        return res;
    }

    /**
     * Both operations read the endpoint at call time, so a change applies to the next request.
     */
    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }
}
