// Stand-in for ksoap2: a SOAP envelope holding the request and the parsed response body.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    /** The request body (a SoapObject). */
    public Object bodyOut;
    /** The parsed response body: a SoapObject, or a SoapFault. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
