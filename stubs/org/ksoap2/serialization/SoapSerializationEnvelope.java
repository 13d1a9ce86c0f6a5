// Stand-in for kSOAP2, which no registry here serves: the members that the app calls, written from its callers.
package org.ksoap2.serialization;

/**
 * A parsed SOAP envelope: bodyIn is the first element inside its Body.
 */
public class SoapSerializationEnvelope {
    public Object bodyIn;

    /** version: the SOAP version, 110 for SOAP 1.1, the only one read here. */
    public SoapSerializationEnvelope(int version) {
    }
}
