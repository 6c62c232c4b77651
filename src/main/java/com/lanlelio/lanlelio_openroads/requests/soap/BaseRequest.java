/*
 * Sends SOAP 1.1 calls to the LanleLio web service on the host taken from Config. Subclasses name
 * the method in the constructor and fill mProperties. execute copies these into a request object,
 * posts it with a SOAPAction made of the namespace plus the method name, and returns the raw
 * response. On an I/O or XML parse failure it returns the exception message instead. The three
 * static methods make the same kind of call directly, without a request object, and each handles
 * its result in its own way.
 */
package com.lanlelio.lanlelio_openroads.requests.soap;

import com.lanlelio.lanlelio_openroads.util.Config;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseRequest {

    /**
     * The %s is filled with Config.getHost() on each call.
     */
    private static final String SERVICE_URL_TEMPLATE   = "https://%s/DesktopModules/LanleLioModule/LanleLioService.asmx";
    private static final String NAMESPACE              = "http://www.soapnamespace.example";
    /**
     * Returned by the two static validation calls when the call fails.
     */
    private static final String ERROR                  = "ERROR";

    /**
     * Maps parameter names to values. Hashtable iteration order is unspecified, so the order of
     * parameters in the envelope can vary, and null values cannot be stored.
     */
    protected Hashtable<String, Object> mProperties    = new Hashtable<String, Object>();

    private String                      mMethodName;

    public BaseRequest(String methodName) {
        mMethodName = methodName;
    }

    protected Object execute() {

        Object result = null;
        String methodName = mMethodName;

        try {
            SoapObject rpc = new SoapObject(NAMESPACE, methodName);

            // Add parameters.
            for (Map.Entry<String, Object> property : mProperties.entrySet()) {
                rpc.addProperty(property.getKey(), property.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The dotNet flag makes ksoap2 serialize the envelope in the style that an ASP.NET
            // .asmx service expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            String url = String.format(SERVICE_URL_TEMPLATE, Config.getHost());
            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            androidHttpTransport.debug = true;
            // The SOAPAction header is the namespace, a slash and the method name. This call
            // blocks the calling thread until the reply arrives.
            androidHttpTransport.call(NAMESPACE + "/" + methodName, envelope);

            // A primitive reply comes back as a primitive value, while a complex reply comes back
            // as a SoapObject. A SOAP fault is thrown as ksoap2's SoapFault, which is an
            // IOException, so it lands in the catch below.
            result = envelope.getResponse();

        } catch (IOException e) {
            e.printStackTrace();
            // The caller gets the exception message in place of a response. Subclasses that check
            // for a String pass it on unchanged, and a message can itself be null.
            result = e.getMessage();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            result = e.getMessage();
        }

        return result;
    }

    public static String HelloWorld() {
        String resultString;

        try {
            String methodName = "HelloWorld";
            SoapObject rpc = new SoapObject(NAMESPACE, methodName);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            String url = String.format(SERVICE_URL_TEMPLATE, Config.getHost());
            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            androidHttpTransport.debug = true;
            androidHttpTransport.call(NAMESPACE + "/" + methodName, envelope);

            // On success the reply's string form is returned, and on failure the exception message
            // is returned instead.
            resultString = envelope.getResponse().toString();

        } catch (IOException e) {
            e.printStackTrace();
            resultString = e.getMessage();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            resultString = e.getMessage();
        }

        return resultString;
    }

    public static String ValidateUserYT(String username, String password) {
        // Prepare string to return.
        String resultString;

        try {
            String methodName = "ValidateUserYT";
            SoapObject rpc = new SoapObject(NAMESPACE, methodName);
            rpc.addProperty("username", username);
            rpc.addProperty("password", password);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            String url = String.format(SERVICE_URL_TEMPLATE, Config.getHost());
            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            androidHttpTransport.debug = true;
            androidHttpTransport.call(NAMESPACE + "/" + methodName, envelope);

            // The cast expects a structured reply, from which the ErrType property is read as the
            // result.
            SoapObject response = (SoapObject) envelope.getResponse();

            resultString = response.getPropertyAsString("ErrType");

        } catch (IOException e) {
            e.printStackTrace();
            // Unlike execute, failures here become the fixed ERROR string rather than the
            // exception message.
            resultString = ERROR;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            resultString = ERROR;
        }

        return resultString;
    }

    /**
     * Works like ValidateUserYT but also sends portalID.
     */
    public static String ValidateUserRS(int portalID, String username, String password) {
        // Prepare string to return.
        String resultString;

        try {
            String methodName = "ValidateUserRS";
            SoapObject rpc = new SoapObject(NAMESPACE, methodName);
            rpc.addProperty("portalID", portalID);
            rpc.addProperty("username", username);
            rpc.addProperty("password", password);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            String url = String.format(SERVICE_URL_TEMPLATE, Config.getHost());
            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            androidHttpTransport.debug = true;
            androidHttpTransport.call(NAMESPACE + "/" + methodName, envelope);

            SoapObject response = (SoapObject) envelope.getResponse();

            resultString = response.getPropertyAsString("ErrType");

        } catch (IOException e) {
            e.printStackTrace();
            resultString = ERROR;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            resultString = ERROR;
        }

        return resultString;
    }
}
