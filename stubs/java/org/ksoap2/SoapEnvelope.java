// Replacement for ksoap2's SoapEnvelope: a SOAP 1.1 envelope, written around the request body and
// read back to the response body; what goes in the body is up to the subclass.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void write(XmlSerializer xs) throws IOException {
        xs.setPrefix("soap", ENV);
        xs.setPrefix("xsi", XSI);
        xs.startTag(ENV, "Envelope");
        xs.startTag(ENV, "Body");
        writeBody(xs);
        xs.endTag(ENV, "Body");
        xs.endTag(ENV, "Envelope");
    }

    public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
        xp.nextTag();
        xp.require(XmlPullParser.START_TAG, ENV, "Envelope");
        xp.nextTag();
        if (xp.getName().equals("Header")) {
            // Skips the header's content up to its end tag.
            for (int depth = 1; depth > 0; ) {
                int event = xp.next();
                depth += event == XmlPullParser.START_TAG ? 1 : event == XmlPullParser.END_TAG ? -1 : 0;
            }
            xp.nextTag();
        }
        xp.require(XmlPullParser.START_TAG, ENV, "Body");
        parseBody(xp);
    }

    protected abstract void writeBody(XmlSerializer xs) throws IOException;

    /** Called on the Body start tag. */
    protected abstract void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException;
}
