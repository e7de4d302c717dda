/*
 * Background task that performs the two-step exchange with the licence server. requestLicense GETs
 * the first URL argument and takes a secret key from the text before the first CRLF and a session
 * id from the text after the last CRLF. It encrypts the registration XML natively with that key
 * and POSTs the result, together with the session id, to the second URL. postLicenseRequest
 * decrypts any LicenseKey in the response into the keyFile field. onPostExecute then reads the
 * response's Code element and hands the code and key file to the listener.
 */
package com.ralderia.license;

import com.ralderia.app.logger.AppLog;
import com.ralderia.app.task.BackgroundTask;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.app.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OnlineLicenseRequest extends BackgroundTask {
    private EventListener listener;

    /**
     * Written by postLicenseRequest during the background work and read in onPostExecute; it stays
     * null when the response has no LicenseKey or decryption fails.
     */
    private String keyFile;

    private String requestContent;

    @Override
    public Object doInBackground(Object[] objects) {
        return requestLicense(objects);
    }

    public OnlineLicenseRequest(String requestContent, EventListener listener) {
        super();
        this.requestContent = requestContent;
        this.listener = listener;
    }

    /**
     * params[0] is fetched by GET and params[1] receives the POST; whenever a piece is missing,
     * the method returns null.
     */
    public String requestLicense(Object... params) {
        AppLog.info("==doInBackground", "secretKeyUrl:" + params[0]);
        String result = HttpUtil.httpGet(String.valueOf(params[0]),
                null, null);
        AppLog.info("==doInBackground", "result:" + describeSecret(result));
        if (!AppUtil.isEmpty(result)) {
            int firstRNIndex = result.indexOf("\r\n");
            int latestRNIndex = result.lastIndexOf("\r\n");
            String secretKey = "";
            String sessionId = "";
            // Both separators must sit past index 0, so an empty first line fails. With
            // "K\r\nX\r\nS" the key is "K" and the session id is "S". A response ending in CRLF
            // yields an empty session id, and the method returns null.
            if (firstRNIndex > 0 && latestRNIndex > 0) {
                secretKey = result.substring(0, result.indexOf("\r\n"));
                sessionId = result.substring(result.lastIndexOf("\r\n") + 2);
            }
            AppLog.info("==doInBackground", "secretKey:" + describeSecret(secretKey));
            AppLog.info("==doInBackground", "sessionId:" + describeSecret(sessionId));
            if (!AppUtil.isEmpty(secretKey) && !AppUtil.isEmpty(sessionId)) {
                String content = null;
                try {
                    content = AppNativeUtil.encryptData(requestContent, secretKey);
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    // An encryption failure returns null, the same result as a failed GET.
                    return null;
                }
                AppLog.info("==doInBackground", "mActiveUrl:" + params[1]);
                return postLicenseRequest(String.valueOf(params[1]), secretKey, sessionId, content);
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Object param) {
        super.onPostExecute(param);
        // A null result becomes the text "null", which is not XML, so getXmlValue returns null for
        // it.
        String responseCode = String.valueOf(param);
        if (!AppUtil.isEmpty(responseCode)) {
            String code = getXmlValue(responseCode, "Code");
            if (!AppUtil.isEmpty(code)) {
                // keyFile can be null here even when the code is "OK"; handleResponse checks the
                // key file separately before storing anything.
                listener.onEvent(code, keyFile);
            } else {
                listener.onEvent("", "");
            }
        } else {
            listener.onEvent("", "");
        }
    }

    /**
     * Posts the encrypted data and the session id joined by "&" as the body. The response text is
     * returned whenever it is non-empty, even if no LicenseKey was found or decryption failed, so
     * the server's Code still reaches the listener.
     */
    private String postLicenseRequest(final String mActiveUrl, String secretKey, String sessionId, String encryptedData) {
        if (AppUtil.isEmpty(encryptedData)) {
            return null;
        }
        StringBuilder postData = new StringBuilder();
        postData.append(encryptedData);
        postData.append("&");
        postData.append(sessionId);
        String responseData = HttpUtil.httpPost(mActiveUrl, postData.toString(), null, null);
        AppLog.info("==doInBackground", "responseData:" + describeSecret(responseData));
        if (!AppUtil.isEmpty(responseData)) {
            String licenseKey = getXmlValue(responseData, "LicenseKey");
            AppLog.info("==doInBackground", "licenseKey:" + describeSecret(licenseKey));
            if (!AppUtil.isEmpty(licenseKey)) {
                try {
                    keyFile = AppNativeUtil.decryptData(licenseKey, secretKey);
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    keyFile = null;
                } finally {
                    AppLog.info("==doInBackground", "mKeyFile:" + describeSecret(keyFile));
                }
            }
            return responseData;
        } else {
            return null;
        }
    }


    /**
     * Returns the text of the first child of the first element named param anywhere under the
     * root. It returns null for a missing element, an empty element or a parse error. For
     * "<r><Code>OK</Code></r>" and "Code" it returns "OK".
     */
    private String getXmlValue(String content, String param) {
        if (content == null) {
            return null;
        }
        InputStream inputStream = new ByteArrayInputStream(content.getBytes());
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Turning off external general and parameter entities keeps the parser from
                // loading outside content referenced by the server's XML.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the parser does not support these features; its defaults stay
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            Element root = doc.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName(param);
            if (nodelist.getLength() > 0) {
                Node node = nodelist.item(0).getFirstChild();
                if (node != null) {
                    return node.getNodeValue();
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Logs only the length of a secret value, never the value itself.
    private static String describeSecret(String value) {
        return value == null ? "null" : value.length() + " chars";
    }
}
