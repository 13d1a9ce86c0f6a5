/*
 * Holds the result of one TIN check, read from a ksoap2 SoapObject and exposed back to ksoap2
 * through KvmSerializable's index-based access. The SoapObject constructor fills four fields, and
 * getProperty and getPropertyInfo map them to the same fixed index order: 0 countryCode, 1
 * tinNumber, 2 requestDate, 3 validStructure. getPropertyCount must stay in step with both
 * switches. responseFileName is outside that scheme and is set only through its setter or direct
 * assignment.
 */
package at.renvivan.tinverifypro.tin;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * This class represents the response of a TIN check SOAP call.
 * 
 */
public class TinResponse implements KvmSerializable {

	public String getResponseFileName() {
		return responseFileName;
	}

	public void setResponseFileName(String responseFileName) {
		this.responseFileName = responseFileName;
	}

	/**
	 * Tax identification number of the TIN that was checked.
	 */
	public String tinNumber;

	/**
	 * Country code of the TIN that was checked.
	 */
	public String countryCode;

	/**
	 * Date of the TIN check.
	 */
	public String requestDate;

	/**
	 * Whether the TIN has a valid structure.
	 */
	public boolean validStructure;
	
	/**
	 * Filename for local storage of the response file.
	 */
	public String responseFileName;

	public TinResponse() {
		super();
	}

	/**
	 * Any property that is missing, null or neither a SoapPrimitive nor a String leaves its field
	 * at the default (null, or false for validStructure); a null soapObject gives a response with
	 * every field at its default.
	 */
	public TinResponse(SoapObject soapObject) {
		super();

		if (soapObject == null) {
			return;

		}

		if (soapObject.hasProperty("tinNumber")) {
			Object property = soapObject.getProperty("tinNumber");

			// This compares the exact class, so an instance of a SoapPrimitive subclass is not
			// taken by this branch.
			if (property != null && property.getClass().equals(SoapPrimitive.class)) {
				tinNumber = property.toString();
			} else if (property != null && property instanceof String) {
				tinNumber = (String) property;
			}
		}

		if (soapObject.hasProperty("countryCode")) {
			Object property = soapObject.getProperty("countryCode");

			if (property != null && property.getClass().equals(SoapPrimitive.class)) {
				countryCode = property.toString();
			} else if (property != null && property instanceof String) {
				countryCode = (String) property;
			}
		}

		if (soapObject.hasProperty("requestDate")) {
			Object property = soapObject.getProperty("requestDate");
			if (property != null && property.getClass().equals(SoapPrimitive.class)) {
				requestDate = property.toString();
			} else if (property != null && property instanceof String) {
				requestDate = (String) property;
			}
		}

		if (soapObject.hasProperty("validStructure")) {
			Object property = soapObject.getProperty("validStructure");

			if (property != null && property.getClass().equals(SoapPrimitive.class)) {
				// Boolean.parseBoolean returns true only for "true" in any letter case; for
				// example "1" or "yes" yields false.
				validStructure = Boolean.parseBoolean(property.toString());
			} else if (property != null && property instanceof String) {
				validStructure = Boolean.parseBoolean((String) property);
			}
		}

	}

	@Override
	public Object getProperty(int index) {
		Object outObj = null;

		switch (index) {
		case 0:
			outObj = countryCode;
			break;
		case 1:
			outObj = tinNumber;
			break;
		case 2:
			outObj = requestDate;
			break;
		case 3:
			// The primitive boolean is autoboxed to a Boolean here.
			outObj = validStructure;
			break;
		}

		return outObj;
	}

	@Override
	public int getPropertyCount() {
		// Four is the number of cases handled in getProperty and getPropertyInfo, and
		// responseFileName is not among them.
		return 4;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {

		switch (index) {
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "countryCode";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "tinNumber";
			break;
		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "requestDate";
			break;
		case 3:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "validStructure";
			break;
		// Indices outside 0 to 3 leave info unchanged.
		default:
			break;
		}
	}

	@Override
	public String getInnerText() {
		return null;
	}

	@Override
	public void setInnerText(String value) {
	}

	/**
	 * Incoming values are discarded, so fields are filled only by the SoapObject constructor or by
	 * direct assignment.
	 */
	@Override
	public void setProperty(int index, Object value) {

	}

}
