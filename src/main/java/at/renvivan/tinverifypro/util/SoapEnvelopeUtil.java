/*
 * Parses a SOAP response that is already held as a string, reusing HttpTransportSE's parseResponse
 * on an in-memory stream instead of sending a request.
 */
package at.renvivan.tinverifypro.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SoapEnvelopeUtil extends HttpTransportSE {

	public SoapEnvelopeUtil(String url) {
		super(url);
	}

	public SoapSerializationEnvelope call(String envelope) throws IOException, XmlPullParserException {
		SoapSerializationEnvelope envelopeResponse = new SoapSerializationEnvelope(110);

		// getBytes uses the platform default charset, so how non-ASCII envelope text is decoded
		// depends on that charset.
		InputStream inputStream = new ByteArrayInputStream(envelope.getBytes());

		parseResponse(envelopeResponse, inputStream);

		inputStream.close();

		return envelopeResponse;
	}

}
