/*
 * Stand-in for ksoap2-android's SoapPrimitive (not served by any registry here): a simple
 * value read from a SOAP answer, whose text is its toString().
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    /**
     * ksoap2 also takes a namespace and name.
     */
    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
