/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (not served by any registry here):
 * the envelope with the settings the app gives it; getResponse() is the method's result.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean implicitTypes;
    public boolean addAdornments = true;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /**
     * bodyIn is the result itself here; ksoap2 unwraps its properties.
     */
    public Object getResponse() {
        return bodyIn;
    }
}
