/*
 * Calls a remote SOAP 1.1 validation service over HTTP with ksoap2 to check a Base64 certificate
 * (certVerify) or a PKCS#7 signature over Base64 data (signatureVerify). Each of those returns the
 * service's XML reply as text. The matching getCertificateVerifyStatus and
 * getSignatureVerifyStatus overloads parse that XML into a short status code string. The overloads
 * that take request parameters chain the call and the parse, and turn any VAServiceException into
 * "-1". Failures inside the calls are wrapped in VAServiceException, the service URL is fixed at
 * construction, and fileToBase64 and the two main methods are command-line helpers that read local
 * files and print results.
 */
package com.melvevel.service;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VAService {

    /**
     * The namespace, actions and operation names go out with each request and must agree with what
     * the service expects.
     */
    private static final String WS_NAMESPACE = "http://webservice.va.vendor.example/";
    private static final String CERT_VERIFY_ACTION = "http://webservice.va.vendor.example/VAService/certVerifyRequest";
    private static final String PKCS7_VERIFY_ACTION = "http://webservice.va.vendor.example/VAService/pkcs7VerifyRequest";
    private static final String CERT_VERIFY_OPERATION = "certVerify";
    private static final String PKCS7_VERIFY_OPERATION = "pkcs7Verify";
    private static final String SERVICE_NAME = "VAService";
    //  錯誤狀態碼
    private static final String ERROR_STATUS = "-1";
    //        * success
    private static final String VALID_STATUS = "0";
    /**
     * Codes 5 to 9 below are chosen by getCertificateVerifyStatus in a fixed order of rule checks.
     * When several rules fail, only the first in that order is reported.
     */
    private static final String STATUS_CODE_4 = "4";
    //        * certificate or signature is wrong => 簽章錯誤
    private static final String SIGNATURE_INVALID_STATUS = "5";
    //        * certificate expired => 日期過期
    private static final String DATE_INVALID_STATUS = "6";
    //        * certificate revoked in crl => CRL 憑證廢止
    private static final String CRL_STATUS = "7";
    //        * certificate key usage is not correct => 金鑰用法錯誤
    private static final String KEY_USAGE_STATUS = "8";
    //        * CA certificate revoked. => CA 憑證遭廢止.
    //          這個 status 只有憑證查驗才會產生 (getCertificateVerifyStatus)
    private static final String CA_REVOKED_STATUS = "9";
    /**
     * Used unchanged for every request. No timeout is passed to HttpTransportSE here, unlike in
     * RAService, so the transport's default applies.
     */
    private String serviceUrl = null;

    /**
     * 建構子
     * @param serviceUrl 服務網址
     */
    public VAService(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Finds the first element with the tag anywhere beneath element and returns the text of that
     * element's first direct text child, or null when the tag or the text is absent.
     */
    private static String getElementText(Element element, String tagName) {
        return getNodeText(element.getElementsByTagName(tagName).item(0));
    }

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
     * 將檔案轉換為base64字串
     * @param f 檔案
     * @return base64字串, 檔案為空時回傳 null
     */
    public static String fileToBase64(File f) {
        // Reads the whole file into memory in 1 KB chunks, then Base64-encodes all of it at once
        // with no line breaks.
        int bytesRead;
        byte[] buffer = new byte[1024];

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(f);

            while ((bytesRead = fileInputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            // An empty file gives null rather than an empty string.
            if (byteArrayOutputStream.size() > 0) {
                return new String(Base64.encodeBase64(byteArrayOutputStream.toByteArray()));
            }
        } catch (Throwable e) {
            // Any failure, such as a missing file, is rethrown unchanged through sneakyThrow, so a
            // checked IOException escapes even though the method declares none. The throw keyword
            // only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        }

        return null;
    }

    /**
     * Manual check: encodes a local signature file and the signed XML, runs signatureVerify and
     * both getSignatureVerifyStatus overloads, and prints the three results. Because the parameter
     * overload makes its own call, the service is contacted twice.
     */
    public static void main(String argvs[]) {

        try {
            File p7 = new File("/home/developer/NetBeansProjects/temp_va/va/VA/test/test/p7", "signature.p7");
            File srcXml = new File("/home/developer/NetBeansProjects/temp_va/va/VA/test/test/p7", "temp.xml");

            String serviceUrl = "http://192.168.232.51:18080/va3/VAService";
            VAService vaService = new VAService(serviceUrl);

            String sourceId = "YOUR_SOURCE_ID";

            String sig = VAService.fileToBase64(p7);
            String toBeSign = VAService.fileToBase64(srcXml);

            System.out.println("base64Sig:" + sig);
            System.out.println("base64ToBeSign:" + toBeSign);

            String xmlResult = vaService.signatureVerify(sourceId, sig, toBeSign, true, false, "comment");
            String resultCode1 = vaService.getSignatureVerifyStatus(sourceId, sig, toBeSign, true, false, "comment");
            String resultCode2 = vaService.getSignatureVerifyStatus(xmlResult);

            System.out.println("sig resultXML:" + xmlResult);
            System.out.println("sig statusCode1:" + resultCode1);
            System.out.println("sig statusCode2:" + resultCode2);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * main method for testing
     * @param argvs
     */
    public static void main1(String argvs[]) {

        // Manual check: parses a local certificate file, prints its subject, then runs certVerify
        // and both getCertificateVerifyStatus overloads, which also contacts the service twice.
        try {
            File f = new File("/home/developer/certs/g2esign.cer");
            //取得憑證 (從一個檔案)

            X509Certificate crt = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(new
                    FileInputStream(f));

            System.out.println("" + crt.getSubjectDN().getName());
            String serviceUrl = "http://192.168.232.51:18080/va3/VAService";
            VAService vaService = new VAService(serviceUrl);
            String sourceId = "YOUR_SOURCE_ID";
            String xmlResult = vaService.certVerify(sourceId, new String(Base64.encodeBase64String(crt.getEncoded())), false);
            String resultCode1 = vaService.getCertificateVerifyStatus(sourceId, new String(Base64.encodeBase64String(crt.getEncoded())), false);
            String resultCode2 = vaService.getCertificateVerifyStatus(xmlResult);

            System.out.println("resultXML:" + xmlResult);
            System.out.println("resultCode1:" + resultCode1);
            System.out.println("resultCode2:" + resultCode2);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 查驗憑證狀態
     * @param sourceId 來源代號
     * @param certificateBase64Encoded 憑證內容
     * @param withICS 是否以 OCSP 查驗
     * @return 憑證查驗狀態，XML格式字串
     */
    public String certVerify(String sourceId, String certificateBase64Encoded, boolean withICS) {
        String xmlResult = null;

        try {
            //建立遠端服務的 Operation Request
            SoapObject entry = new SoapObject(WS_NAMESPACE, CERT_VERIFY_OPERATION);

            //建立 Soap Envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            //將相關參數加入 Operation Request
            entry.addProperty("sourceId", sourceId);
            entry.addProperty("base64Cert", certificateBase64Encoded);
            // Booleans are sent as the strings "true" or "false", and withICS travels as the
            // verifyByOCSP parameter.
            entry.addProperty("verifyByOCSP", Boolean.toString(withICS));

            //將 Operation Request 設定成 Envelope 的主體
            envelope.setOutputSoapObject(entry);

            //建立連接器(Connect Endpoint)
            HttpTransportSE conn = new HttpTransportSE(serviceUrl);

            //發出呼叫，等待回覆
            conn.call(CERT_VERIFY_ACTION, envelope);

            // On success the reply body is a SoapObject. A SoapFault is thrown so the general
            // catch wraps it, and anything else becomes a VAServiceException with no cause.
            Object response = envelope.bodyIn;

            if (response instanceof SoapObject) {

                //從回覆中取出 SoapObject
                SoapObject obj = (SoapObject) envelope.bodyIn;
                //取得結果
                xmlResult = obj.getPropertyAsString("return");
            } else if (envelope.bodyIn instanceof SoapFault) {
                throw (SoapFault) envelope.bodyIn;
            } else {
                throw new VAServiceException();
            }

        } catch (VAServiceException e) {
            // This catch must stay ahead of the general one so the exception is not wrapped twice.
            // Since the method declares no throws clause, VAServiceException is unchecked.
            throw e;
        } catch (Exception ex) {
            throw new VAServiceException(ex);
        }

        return xmlResult;
    }

    /**
     * 取得憑證查驗狀態代碼
     * @param xmlResult 憑證查驗的Xml回應結果
     * @return 狀態代碼 0: 驗證成功，其他代碼，請參考規格書或本檔宣告的錯誤狀態碼
     * @throws VAServiceException
     */
    public String getCertificateVerifyStatus(String xmlResult) throws VAServiceException {
        // Starts as "-1", which is also returned early when the reply has no certificate element.
        String statusCode = ERROR_STATUS;

        try {
            // A new parser is built per call. A DOCTYPE is refused when the parser supports that
            // feature; otherwise the swallowed exception leaves its default behaviour in place.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // 禁止 DOCTYPE, 避免載入外部實體
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // 解析器不支援此設定
            }

            DocumentBuilder builder = factory.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlResult));

            Document doc = builder.parse(is);
            Element ele = doc.getDocumentElement();

            //
            // 先檢查憑證時是否有效
            //
            NodeList nodeList = ele.getElementsByTagName("certificate");
            // 找不到有效的憑證節點
            if (nodeList.getLength() <= 0) {
                return ERROR_STATUS;
            }

            // 憑證驗證結果
            String verified = getElementText((Element) nodeList.item(0), "certificate-verified");

            // 憑證查驗結果清單
            Map<String, Boolean> ruleMap = new HashMap<String, Boolean>();
            // 取得所有 verify-rule
            NodeList ruleList = ele.getElementsByTagName("verify-rule");
            // 加入規則至map中
            for (int i = 0; i < ruleList.getLength(); i++) {
                final NamedNodeMap attrs = ruleList.item(i).getAttributes();
                final CertificateVerifyRule rule;

                // If either attribute is absent, getNamedItem returns null, and the resulting
                // exception is wrapped by the catch below.
                Node resultNode = attrs.getNamedItem("result");
                Node nameNode = attrs.getNamedItem("name");

                rule = new CertificateVerifyRule();
                rule.name = nameNode.getNodeValue();
                // Counts as true only when the attribute equals "true", ignoring case; any other
                // text is false.
                rule.result = Boolean.parseBoolean(resultNode.getNodeValue());

                ruleMap.put(rule.name, rule.result);
            }

            // 憑證有效
            if (Boolean.parseBoolean(verified)) {
                statusCode = VALID_STATUS;
            }// 判斷失敗原因
            else {
                // A rule name missing from the map makes get return null. Unboxing it throws, and
                // the catch below turns that into VAServiceException.
                if (!ruleMap.get("Signature")) {
                    statusCode = SIGNATURE_INVALID_STATUS; //簽章有問題
                } else if (!ruleMap.get("DateValidity")) {
                    statusCode = DATE_INVALID_STATUS; //時間無效
                } else if (!ruleMap.get("CRL")) {
                    statusCode = CRL_STATUS; //憑證廢止
                } else if (!ruleMap.get("HasDigitalSignatureKeyUsage")) {
                    statusCode = KEY_USAGE_STATUS; //金鑰用法錯誤
                } else if (!ruleMap.get("CAIsRevoked")) {
                    statusCode = CA_REVOKED_STATUS; //CA憑證廢止
                } else {   //can't find any probable reason, return the verified value
                    // When every checked rule passed but verification did not, the raw
                    // certificate-verified text becomes the code, for example "false".
                    statusCode = verified;
                }
            }
        } catch (Exception ex) {
            // Parse errors, a null xmlResult and the failures above all surface as
            // VAServiceException wrapping the cause.
            throw new VAServiceException(ex);
        }

        return statusCode;
    }

    /**
     * 取得憑證查驗狀態代碼
     * @param sourceId 來源代號
     * @param certificateBase64Encoded 憑證內容
     * @param WithOCSP 是否以 OCSP 查驗
     * @return 狀態代碼 0: 驗證成功，其他代碼，請參考規格書或本檔宣告的錯誤狀態碼
     */
    public String getCertificateVerifyStatus(String sourceId, String certificateBase64Encoded, boolean WithOCSP) {
        String statusCode = ERROR_STATUS;

        try {
            String xmlResult = certVerify(sourceId, certificateBase64Encoded, WithOCSP);
            // Chains the SOAP call and the parse. Any VAServiceException from either becomes "-1",
            // so callers cannot tell a network failure from a reply without a certificate element.
            statusCode = getCertificateVerifyStatus(xmlResult);
        } catch (VAServiceException ex) {
            statusCode = ERROR_STATUS;
        }

        return statusCode;
    }

    /**
     * 取得簽章驗證狀態
     * @param xmlResult 簽章驗證的Xml回應結果
     * @return 狀態代碼 0: 驗證成功，其他代碼，請參考規格書或本檔宣告的錯誤狀態碼
     * @throws VAServiceException
     */
    public String getSignatureVerifyStatus(String xmlResult) throws VAServiceException {
        String statusCode = ERROR_STATUS;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // 禁止 DOCTYPE, 避免載入外部實體
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // 解析器不支援此設定
            }

            DocumentBuilder builder = factory.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlResult));

            Document doc = builder.parse(is);
            Element ele = doc.getDocumentElement();

            //
            // 取得 status 節點
            //
            NodeList nodeList = ele.getElementsByTagName("status");

            // getTextContent joins all text under the first status element found anywhere in the
            // reply. With no such element, item(0) is null and the resulting exception is wrapped
            // like any other.
            statusCode = nodeList.item(0).getTextContent();
        } catch (Exception ex) {
            throw new VAServiceException(ex);
        }

        return statusCode;
    }

    /**
     * 取得簽章驗證狀態代碼
     * @param sourceId 來源代號
     * @param p7SignatureBase64 Pkcs7 數位簽章(base64)
     * @param dataBase64 被簽章的原始資料(base64)
     * @param needCertificateVerify 此參數將決定是否必須進行簽章憑證驗證。
     * @param withICS 是否以 OCSP 查驗
     * @param comment 檔案描述
     * @return 狀態代碼 0: 驗證成功，其他代碼，請參考規格書或本檔宣告的錯誤狀態碼
     */
    public String getSignatureVerifyStatus(String sourceId, String p7SignatureBase64, String dataBase64,
            boolean needCertificateVerify, boolean withICS, String comment) {
        String statusCode = ERROR_STATUS;

        try {
            String xmlResult = signatureVerify(sourceId, p7SignatureBase64, dataBase64,
                    needCertificateVerify, withICS, comment);

            // Same chaining as for certificates: a failed call and a failed parse both end as
            // "-1".
            statusCode = getSignatureVerifyStatus(xmlResult);
        } catch (VAServiceException ex) {
            statusCode = ERROR_STATUS;
        }

        return statusCode;
    }

    /**
     * 驗證簽章正確性
     * @param sourceId 來源代號
     * @param p7SignatureBase64 Pkcs7 數位簽章(base64)
     * @param dataBase64 被簽章的原始資料(base64)
     * @param needCertificateVerify 此參數將決定是否必須進行簽章憑證驗證。
     * @param withOCSP 是否以 OCSP 查驗
     * @param comment 檔案描述
     * @return 驗證結果之XML
     */
    public String signatureVerify(String sourceId,
            String p7SignatureBase64,
            String dataBase64,
            boolean needCertificateVerify,
            boolean withOCSP,
            String comment) {
        String xmlResult = null;

        try {
            //建立遠端服務的 Operation Request
            SoapObject entry = new SoapObject(WS_NAMESPACE, PKCS7_VERIFY_OPERATION);

            //建立 Soap Envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            //將相關參數加入 Operation Request
            entry.addProperty("sourceId", sourceId);
            entry.addProperty("base64Pkcs7Signature", p7SignatureBase64);
            entry.addProperty("base64SignedDataFile", dataBase64);
            // Both flags are sent as "true" or "false" strings, and comment is passed through as
            // given.
            entry.addProperty("needCertificateVerify", Boolean.toString(needCertificateVerify));
            entry.addProperty("verifyByOCSP", Boolean.toString(withOCSP));
            entry.addProperty("comment", comment);

            //將 Operation Request 設定成 Envelope 的主體
            envelope.setOutputSoapObject(entry);

            //建立連接器(Connect Endpoint)
            HttpTransportSE conn = new HttpTransportSE(serviceUrl);

            //發出呼叫，等待回覆
            conn.call(PKCS7_VERIFY_ACTION, envelope);

            // Same reply handling as in certVerify: a SoapObject carries the result, a SoapFault
            // is thrown so it gets wrapped, and anything else becomes a bare VAServiceException.
            Object response = envelope.bodyIn;

            if (response instanceof SoapObject) {

                //從回覆中取出 SoapObject
                SoapObject obj = (SoapObject) envelope.bodyIn;
                //取得結果
                xmlResult = obj.getPropertyAsString("return");
            } else if (response instanceof SoapFault) {
                throw (SoapFault) envelope.bodyIn;
            } else {
                throw new VAServiceException();
            }

        } catch (VAServiceException ex) {
            // Rethrown as is so the general catch below does not wrap it a second time.
            throw ex;
        } catch (Exception ex) {
            throw new VAServiceException(ex);
        }

        return xmlResult;
    }

    // 以未宣告的方式重新拋出例外
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. T is
        // inferred as an unchecked type at the call site, so callers need not declare checked
        // exceptions. The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Holds one parsed verify-rule only long enough to copy its name and result into the map. As a
     * non-static inner class, each instance keeps a reference to its enclosing VAService.
     */
    private class CertificateVerifyRule { //憑證查驗規則

        public String name; //名稱
        public boolean result; //結果
    }
}
