// Stand-in for kSOAP2, which no registry here serves: the members that the app calls, written from its callers.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * SOAP transport; only parseResponse, which reads an answer envelope into a
 * SoapSerializationEnvelope, is used here, so the service url is not kept.
 */
public class HttpTransportSE {

    public HttpTransportSE(String url) {
    }

    /**
     * Sets envelope.bodyIn to the first element inside the envelope's Body. A SOAP Fault there
     * throws an IOException with its faultstring.
     */
    protected void parseResponse(SoapSerializationEnvelope envelope, InputStream is)
            throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(is, null);
        while (parser.next() != XmlPullParser.START_TAG || !"Body".equals(parser.getName())) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("no SOAP Body");
            }
        }
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        String name = parser.getName();
        SoapObject body = readElement(parser, new StringBuilder());
        if ("Fault".equals(name)) {
            throw new IOException(String.valueOf(body.getProperty("faultstring")));
        }
        envelope.bodyIn = body;
    }

    /** Reads the current element's children up to its end tag; its own text goes to text. */
    private SoapObject readElement(XmlPullParser parser, StringBuilder text)
            throws IOException, XmlPullParserException {
        SoapObject element = new SoapObject();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                StringBuilder childText = new StringBuilder();
                SoapObject child = readElement(parser, childText);
                element.addProperty(name, child.getPropertyCount() > 0 ? child : new SoapPrimitive(childText.toString()));
            } else {
                text.append(parser.getText());
            }
        }
        return element;
    }
}
