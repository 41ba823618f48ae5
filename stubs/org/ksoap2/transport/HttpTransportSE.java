/*
 * Stand-in for ksoap2-android's HttpTransportSE (not served by any registry here): a SOAP 1.1
 * client that POSTs the envelope with its SOAPAction header and reads the answer into it,
 * keeping the answer in responseDump when debug is on. A SOAP fault or an HTTP error throws.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    private final String url;
    public boolean debug;
    public String responseDump;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        String request = envelope.write();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(answer);
            }
        }
        String response = answer.toString(StandardCharsets.UTF_8);
        // ksoap2 keeps requestDump too when debug is on; this stub keeps only the answer.
        if (debug) responseDump = response;
        if (status >= 400 && !response.contains("Fault")) {
            throw new IOException("HTTP " + status);
        }
        envelope.parse(response);
        if (status >= 400) {
            throw new IOException("HTTP " + status);
        }
    }
}
