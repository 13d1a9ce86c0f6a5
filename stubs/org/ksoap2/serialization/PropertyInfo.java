// Stand-in for kSOAP2, which no registry here serves: the members that the app calls, written from its callers.
package org.ksoap2.serialization;

/**
 * Name and type of one KvmSerializable property.
 */
public class PropertyInfo {
    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> BOOLEAN_CLASS = Boolean.class;

    public Object type;
    public String name;
}
