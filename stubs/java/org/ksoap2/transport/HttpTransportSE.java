// Replacement for ksoap2's HttpTransportSE: POSTs a SOAP 1.1 envelope to the service URL with its
// SOAPAction header over HttpURLConnection and parses the answer into the envelope. An HTTP error
// status is read as well, since a SOAP Fault comes with status 500.
package org.ksoap2.transport;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {

    private static final int TIMEOUT = 20000;

    private final String mUrl;

    /** When set, the request and response are logged. */
    public boolean debug;

    public HttpTransportSE(String url) {
        mUrl = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);

        ByteArrayOutputStream request = new ByteArrayOutputStream();
        XmlSerializer xs = factory.newSerializer();
        xs.setOutput(request, "UTF-8");
        xs.startDocument("UTF-8", null);
        envelope.write(xs);
        xs.endDocument();
        byte[] body = request.toByteArray();
        // With debug set, ksoap2 keeps the request and response texts in the transport's
        // requestDump and responseDump fields, while this stub only logs them and keeps neither.
        if (debug) {
            Log.d("HttpTransportSE", "request: " + new String(body, "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                response.write(buffer, 0, n);
            }
            in.close();
            if (debug) {
                Log.d("HttpTransportSE", "response " + status + ": " + response.toString("UTF-8"));
            }

            XmlPullParser xp = factory.newPullParser();
            xp.setInput(new ByteArrayInputStream(response.toByteArray()), null);
            try {
                envelope.parse(xp);
            } catch (XmlPullParserException e) {
                if (status >= 400) {
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
                throw e;
            }
        } finally {
            connection.disconnect();
        }
    }
}
