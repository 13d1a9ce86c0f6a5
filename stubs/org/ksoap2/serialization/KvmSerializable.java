// Stand-in for kSOAP2, which no registry here serves: the members that the app calls, written from its callers.
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * An object whose fields are exposed as indexed SOAP properties.
 */
public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    String getInnerText();

    void setInnerText(String value);
}
