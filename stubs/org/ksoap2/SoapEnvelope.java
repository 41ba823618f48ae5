/*
 * Stand-in for ksoap2-android's SoapEnvelope (not served by any registry here): a SOAP 1.1
 * envelope that writes its outgoing SoapObject as XML and reads the result of the answer.
 */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public String env = "http://schemas.xmlsoap.org/soap/envelope/";
    public String encodingStyle;
    public Object bodyOut;
    public Object bodyIn;
    public boolean dotNet;

    /**
     * This stub ignores the version and always keeps the SOAP 1.1 namespace in env, while ksoap2's
     * constructor chooses env and the encoding namespaces from the version, using the SOAP 1.2
     * ones for VER12.
     */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The request: the method element holds one element per property. */
    public String write() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(escape(env)).append("\"><v:Body>");
        String method = dotNet ? request.getName() : "n0:" + request.getName();
        xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(request.getNamespace())).append("\">");
        for (Map.Entry<String, Object> property : request.getProperties().entrySet()) {
            xml.append('<').append(property.getKey()).append('>')
                    .append(escape(String.valueOf(property.getValue())))
                    .append("</").append(property.getKey()).append('>');
        }
        xml.append("</").append(method).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    /** Reads the answer: a SOAP fault throws, otherwise bodyIn is the method's result. */
    public void parse(String answer) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
            body = (Element) document.getElementsByTagNameNS(env, "Body").item(0);
        } catch (Exception e) {
            throw new IOException("not a SOAP answer", e);
        }
        if (body == null) throw new IOException("not a SOAP answer");
        Element response = firstElement(body);
        if (response != null && "Fault".equals(response.getLocalName())) {
            Node reason = response.getElementsByTagName("faultstring").item(0);
            throw new IOException("SOAP fault: " + (reason == null ? "" : reason.getTextContent()));
        }
        Element result = response == null ? null : firstElement(response);
        bodyIn = result == null ? null
                : new SoapPrimitive(result.getTextContent());
    }

    private static Element firstElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) return (Element) child;
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
