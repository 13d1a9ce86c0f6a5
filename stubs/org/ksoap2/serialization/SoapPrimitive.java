// Stand-in for kSOAP2, which no registry here serves: the members that the app calls, written from its callers.
package org.ksoap2.serialization;

/**
 * An element holding only text.
 */
public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
