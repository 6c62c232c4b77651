// Replacement for ksoap2's SoapSerializationEnvelope: writes the request SoapObject as the body's
// element with one child element per property (dotNet: the children in the method's namespace,
// as .NET services read them) and reads the response body back into nested SoapObjects.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The result of the call: the first child of the response element (the XxxResult). An element
     * with children comes back as a SoapObject, one with only text as its String; null when the
     * response has no result. A SOAP Fault is thrown as an IOException with its faultstring.
     */
    public Object getResponse() throws IOException {
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject response = (SoapObject) bodyIn;
        if (ENV.equals(response.namespace) && "Fault".equals(response.name)) {
            int index = response.propertyNames.indexOf("faultstring");
            throw new IOException("SOAP Fault: " + (index < 0 ? "" : response.propertyValues.get(index)));
        }
        return response.propertyValues.isEmpty() ? null : response.propertyValues.get(0);
    }

    @Override
    protected void writeBody(XmlSerializer xs) throws IOException {
        SoapObject method = (SoapObject) bodyOut;
        xs.setPrefix(dotNet ? "" : "n0", method.namespace);
        xs.startTag(method.namespace, method.name);
        writeProperties(xs, method);
        xs.endTag(method.namespace, method.name);
    }

    private void writeProperties(XmlSerializer xs, SoapObject object) throws IOException {
        String ns = dotNet ? object.namespace : "";
        for (int i = 0; i < object.propertyNames.size(); i++) {
            String name = object.propertyNames.get(i);
            Object value = object.propertyValues.get(i);
            xs.startTag(ns, name);
            if (value == null) {
                xs.attribute(XSI, "nil", "true");
            } else if (value instanceof SoapObject) {
                writeProperties(xs, (SoapObject) value);
            } else {
                xs.text(value.toString());
            }
            xs.endTag(ns, name);
        }
    }

    @Override
    protected void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException {
        bodyIn = xp.nextTag() == XmlPullParser.START_TAG ? readElement(xp) : null;
    }

    /** Reads the element at its start tag up to its end tag. */
    private Object readElement(XmlPullParser xp) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(xp.getNamespace(), xp.getName());
        boolean nil = "true".equals(xp.getAttributeValue(XSI, "nil"));
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = xp.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = xp.getName();
                object.addProperty(name, readElement(xp));
            } else if (event == XmlPullParser.TEXT) {
                text.append(xp.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", xp, null);
            }
        }
        if (!object.propertyNames.isEmpty()) {
            return object;
        }
        return nil ? null : text.toString();
    }
}
