// Stand-in for kSOAP2, which no registry here serves: the members that the app calls, written from its callers.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element with child elements, its properties by local name: a SoapPrimitive for a child
 * holding only text, a nested SoapObject for one with elements.
 */
public class SoapObject {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public int getPropertyCount() {
        return properties.size();
    }
}
