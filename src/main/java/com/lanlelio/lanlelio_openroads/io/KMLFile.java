/*
 * Records and reads back KML track files. In create mode it opens the file with a PrintWriter and
 * writes the XML header, schema, name, description and styles. Each addPlaceMark call then appends
 * one point, and closeFile ends the file with a totals placemark. In read mode it parses the file
 * with DOM into a route, start and end points, three bookmark slots, bounds and per-point speed,
 * altitude and time lists. A third path copies parsed route placemarks into a new file:
 * writeStartPlaceMark(Element or LatLng), then addPlaceMark(Element) for each point, then
 * writeNewEndPlaceMark and closeNewFile, sharing the prevLat, prevLon, prevDist, prevTime,
 * startTime and startDist fields. Static helpers change Document attributes in place, or scan
 * lines for totals without a full parse.
 */
package com.lanlelio.lanlelio_openroads.io;

import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.MainActivity;
import com.lanlelio.lanlelio_openroads.util.Config;
import com.lanlelio.lanlelio_openroads.util.Formats;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance either writes a file (createNew) or holds the data parsed from one. Write methods
 * use mPrinter, which only startFile sets, so they work only on instances built in create mode.
 */
public class KMLFile {
    /**
     * Maps each SimpleData field name to its KML type, and writeSchema emits one SimpleField per
     * entry. Hashtable key order is unspecified, so the written field order need not follow the
     * order of these put calls.
     */
    private static final Hashtable<String, String> SCHEMA = new Hashtable<String, String>();

    static {
        SCHEMA.put("FID", "int");
        SCHEMA.put("Lat", "double");
        SCHEMA.put("Lon", "double");
        SCHEMA.put("Bearing", "double");
        SCHEMA.put("Speed", "double");
        SCHEMA.put("UID", "double");
        SCHEMA.put("Altitude", "double");
        SCHEMA.put("UTC_Date", "string");
        SCHEMA.put("UTC_Time", "string");
        SCHEMA.put("Distance", "double");
        SCHEMA.put("X", "float");
        SCHEMA.put("Y", "float");
        SCHEMA.put("Z", "float");


    }

    long firstPlacemarkTime;
    private String mFilePath;
    /**
     * Created by startFile and kept open until closeFile or closeNewFile. It stays null for parsed
     * files and when startFile throws before assigning it.
     */
    private PrintWriter mPrinter;
    private Date mCreationDate;
    /**
     * Set to false when startFile throws IOException or parseFile hits a parser or IO exception.
     * Callers read it through isValid.
     */
    private boolean mValid = true;
    /**
     * Set by every writeStartPlaceMark overload. Both end writers check it so that a file always
     * gets a start placemark before its end placemark.
     */
    private boolean mStartPlacemarkWritten = false;

    /**
     * Meters in create mode, summed from Location.distanceTo in addPlaceMark(Location). When
     * parsing, processEndpoint overwrites it from the Video end ElapsedDistance value.
     */
    private double mElapsedDistance;
    /**
     * Seconds. Set by writeEndPlaceMark from wall-clock time, or read from the Video end data when
     * parsing.
     */
    private double mElapsedTime;
    private double mAverageSpeed;
    /**
     * Running maxima updated with Math.max in both addPlaceMark overloads, then written into the
     * end placemark. Double.MIN_VALUE is the smallest positive double, so the first positive
     * reading always replaces it. Parsing sets both directly from RouteMaxSpeed and RouteMaxAlt.
     */
    private double mMaxAltitude = Double.MIN_VALUE;
    private double mMaxSpeed = Double.MIN_VALUE;
    /**
     * Copy of the last recorded location. It is null until the first addPlaceMark(Location), which
     * is how that call knows to write the start placemark instead of a segment.
     */
    private Location mPreviousLocation;
    /**
     * Wall-clock milliseconds at construction in create mode. Placemark ids and the final elapsed
     * time are both measured from it.
     */
    private long mStartTime;

    /**
     * DOM NodeLists from parseFile covering every Placemark and Style element in the document.
     * getStyle searches mStyles, and freeResources drops both.
     */
    private NodeList mPlacemarks;
    private NodeList mStyles;
    /**
     * Route placemarks keyed by their id text. Only buildRoute fills it, and getPlacemarkLocation
     * reads it.
     */
    private Hashtable<String, Element> mPlacemarkDictionary;

    /**
     * Only buildRoute sets it, so it stays null after an endpoints-only parse.
     */
    private LatLngBounds mBounds;

    // Dates are stores as UTC time. Use UTC locale when displaying
    private SimpleDateFormat mTimeFormat;
    /**
     * Format each placemark's location time into the UTC_Date and UTC_Time SimpleData text.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * The Document element's id attribute. setID writes it, and isUploaded treats any non-empty
     * value as uploaded.
     */
    private String mUploadID;
    /**
     * Read from the Document title and description attributes. After a successful parse these are
     * "" rather than null when absent, because DOM getAttribute returns an empty string for a
     * missing attribute.
     */
    private String mTitle;
    private String mDescription;

    // XML parsed file data
    private List<LatLng> mRoute;
    private String mStartIconURL;
    private LatLng mStartPoint;
    /**
     * Bookmark data is kept in three numbered slots. Slot 1 uses the unsuffixed field, and slots 2
     * and 3 use the 2 and 3 suffixes, matching the wpmPointBM, wpmLinearBM and numbered style ids.
     */
    private String mBookmarkIconURL;
    private String mBookmarkIconURL2;
    private String mBookmarkIconURL3;
    private List<LatLng> mBookmarkPoint;
    private List<LatLng> mBookmarkPoint2;
    private List<LatLng> mBookmarkPoint3;
    private List<List<LatLng>> mBookmarkRoute;
    private List<List<LatLng>> mBookmarkRoute2;
    private List<List<LatLng>> mBookmarkRoute3;
    private String mEndIconURL;
    private LatLng mEndPoint;
    /**
     * Line colour and width for linear bookmarks per slot, taken from the LineStyle of the
     * matching wpmLinearBM style.
     */
    private int mBMLineColor;
    private int mBMLineColor2;
    private int mBMLineColor3;
    private int mBMLineWidth;
    private int mBMLineWidth2;
    private int mBMLineWidth3;
    /**
     * Colour and width of the route line, read from the wpmRedLine style in parseFile.
     */
    private int mLineColour;
    private int mLineWidth;
    /**
     * Filled by buildRoute. mTime gets one entry per route placemark. mSpeed and mAltitude get one
     * only when that placemark has the field, so they can be shorter than mRoute.
     */
    private List<Double> mSpeed;
    private List<Double> mAltitude;
    private List<Integer> mTime;
    /**
     * Copy-path state. prevLat and prevLon are where the next copied segment starts. prevDist and
     * prevTime are the Distance and UTC_Time of the last copied point. startTime is the first time
     * seen, and startDist is the raw distance that copies subtract.
     */
    private double prevDist;
    private String prevTime;
    private String startTime;
    boolean firstPlacemark = true;
    private double prevLat;
    private double prevLon;
    private double startDist;

    /**
     * Create a new or parse an existing KML file
     *
     * @param filepath     Full path of the file to open
     * @param createNew    whether it is a new or existing file
     * @param buildBounds  if true, build the route polyline and calculate bounds
     */
    public KMLFile(String filepath, boolean createNew, boolean buildBounds) {
        // Both modes share the same path and creation date. The date feeds the description written
        // by startFile.
        mFilePath = filepath;
        mCreationDate = new Date();
        mTimeFormat = Formats.UTC_TIME;
        mDateFormat = Formats.UTC_DATE;
        mUploadID = null;
        mTitle = null;
        mDescription = null;
        // Create mode records the start time before writing the header, so placemark ids count
        // seconds from construction.
        if (createNew) {
            mStartTime = System.currentTimeMillis();
            try {
                startFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                // On failure the PrintWriter may be null, so no write method may be used on this
                // instance.
                mValid = false;
            }
        } else {
            // Read mode does not open a writer; buildBounds picks the full route build or the
            // endpoints-only pass.
            parseFile(buildBounds);
        }
    }

    /**
     * Create a new KML file at the given path.
     *
     * @param filepath Full path of the file to open
     */
    public KMLFile(String filepath) {
        // Shortcut for starting a new recording; nothing is parsed.
        this(filepath, true, false);
    }


    /**
     * Parses the file without building the route and appends whatever title and description it
     * found. If the parse fails before the attributes are read, both fields stay null and nothing
     * is appended.
     */
    public static void getTitleAndDesc(String filepath, StringBuilder title, StringBuilder desc) {
        KMLFile file = new KMLFile(filepath, false, false);
        if (file.mTitle != null) title.append(file.mTitle);
        if (file.mDescription != null) desc.append(file.mDescription);
    }

    /**
     * Reads totals by scanning lines instead of parsing the whole file. It depends on the exact
     * line layout that startFile and the end-placemark writers produce. Any field not found keeps
     * the zero or NEVER default from Statistics.
     */
    public static Statistics getStats(String filepath) {
        Statistics stats = new Statistics();
        LineNumberReader reader = null;
        try {
            reader = new LineNumberReader(new FileReader(filepath));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // The Document start tag is written alone on its line. Appending a closing tag
                // makes that single line a well-formed XML document whose attributes can be read.
                if (line.startsWith("<Document")) {
                    DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
                    Document doc = docBuilder.parse(new InputSource(new StringReader(line + "</Document>")));
                    Element documentElement = doc.getDocumentElement();
                    // A non-empty id means the file was uploaded. A title without an id means the
                    // upload was started but not finished. Neither means it was never uploaded.
                    if (documentElement.getAttribute("id").length() > 0) {
                        stats.uploadStatus = Statistics.UploadStatus.UPLOADED;
                    } else if (documentElement.getAttribute("title").length() > 0) {
                        stats.uploadStatus = Statistics.UploadStatus.INCOMPLETE;
                    } else {
                        stats.uploadStatus = Statistics.UploadStatus.NEVER;
                    }
                } else if (line.equals("<name>Video end</name>")) {
                    line = reader.readLine();
                    line = reader.readLine();
                    line = reader.readLine().trim();
                    // "<value>" is 7 characters and "</value>" is 8, so the substring keeps only
                    // the number. For example, "<value>12.500000</value>" has length 24, and
                    // substring(7, 16) gives "12.500000".
                    stats.elapsedDistance = Double.parseDouble(line.substring(7, line.length() - 8));
                    line = reader.readLine();
                    line = reader.readLine();
                    line = reader.readLine().trim();
                    stats.elapsedTime = Double.parseDouble(line.substring(7, line.length() - 8));
                    // These five reads step over the ElapsedTime closing tag, the whole
                    // AverageSpeed Data block and the RouteMaxSpeed opening tag. That puts the
                    // next read on the maximum-speed value.
                    line = reader.readLine();
                    line = reader.readLine();
                    line = reader.readLine();
                    line = reader.readLine();
                    line = reader.readLine();
                    line = reader.readLine().trim();
                    stats.maxSpeed = Double.parseDouble(line.substring(7, line.length() - 8));
                    line = reader.readLine();
                    line = reader.readLine();
                    line = reader.readLine().trim();
                    stats.maxElevation = Double.parseDouble(line.substring(7, line.length() - 8));
                    line = reader.readLine();
                }
            }
            reader.close();
        } catch (IOException | NumberFormatException | ParserConfigurationException | SAXException ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // The reader is also closed inside the try. Closing a reader that is already
                    // closed has no effect, so this second close only matters when an exception
                    // skipped the first.
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return stats;
    }

    /**
     * Parses the whole file, sets the Document id attribute and writes the tree back over the same
     * file with an identity Transformer. Any exception is printed and the method returns normally,
     * so callers get no failure signal.
     */
    public static void setID(String filepath, String id) {
        File file = new File(filepath);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            Document document = db.parse(file);

            // The root element is kml. getElementsByTagName searches its descendants, and the
            // first Document found is the one changed.
            Element doc = (Element) document.getDocumentElement().getElementsByTagName("Document").item(0);
            doc.setAttribute("id", id);

            // Save the document to the disk file
            TransformerFactory tranFactory = TransformerFactory.newInstance();
            Transformer aTransformer = tranFactory.newTransformer();

            DOMSource source = new DOMSource(document);
            // Writing to the File that was just parsed replaces its contents with the serialised
            // DOM. The new layout comes from the Transformer, not from the line layout that
            // startFile wrote.
            StreamResult result = new StreamResult(file);
            aTransformer.transform(source, result);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read-modify-write as setID. A null argument leaves that attribute as it was, so one
     * field can change without touching the other.
     */
    public static void setTitleAndDesc(String filepath, String title, String description) {
        File file = new File(filepath);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            Document document = db.parse(file);

            Element doc = (Element) document.getDocumentElement().getElementsByTagName("Document").item(0);
            if (title != null) {
                doc.setAttribute("title", title);
            }
            if (description != null) {
                doc.setAttribute("description", description);
            }

            // Save the document to the disk file
            TransformerFactory tranFactory = TransformerFactory.newInstance();
            Transformer aTransformer = tranFactory.newTransformer();

            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(file);
            aTransformer.transform(source, result);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read-modify-write as setID for the tag attribute. A null tag rewrites the file without
     * changing any attribute.
     */
    public static void setTag(String filepath, String tag) {
        File file = new File(filepath);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            Document document = db.parse(file);

            Element doc = (Element) document.getDocumentElement().getElementsByTagName("Document").item(0);
            if (tag != null) {
                doc.setAttribute("tag", tag);
            }

            // Save the document to the disk file
            TransformerFactory tranFactory = TransformerFactory.newInstance();
            Transformer aTransformer = tranFactory.newTransformer();

            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(file);
            aTransformer.transform(source, result);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes a Point placemark whose description is PointBM and which has no id attribute.
     * buildRoute classifies it as a static bookmark instead of a route point for both of those
     * reasons.
     */
    public void addStaticBookmark(Location location, int icon) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        mPrinter.println("<Placemark>");
        // The name text comes from Config.getBookmarkTitle for this icon index.
        mPrinter.printf("<name>%s</name>\n", Config.getBookmarkTitle(icon));
        mPrinter.println("<description>PointBM</description>");
        // load static bookmark icon and closest wpm_PointBM icon
        switch (Config.getBookmarkIconId(icon)) {
            case R.drawable.bm1:
                mPrinter.println("<styleUrl>#wpmPointBM</styleUrl>");
                break;
            case R.drawable.bm2:
                mPrinter.println("<styleUrl>#wpmPointBM2</styleUrl>");
                break;
            case R.drawable.bm3:
                mPrinter.println("<styleUrl>#wpmPointBM3</styleUrl>");
                break;
        }
        mPrinter.println("<Point>");
        mPrinter.println("\t<extrude>0</extrude>");
        mPrinter.println("\t<tessellate>0</tessellate>");
        mPrinter.println("\t<altitudeMode>clampToGround</altitudeMode>");
        // KML coordinates are longitude first. Locale.US keeps a dot as the decimal separator
        // whatever the device locale, which the Double.parseDouble calls in the readers rely on.
        mPrinter.printf(Locale.US, "\t<coordinates>%f,%f</coordinates>\n", longitude, latitude);
        mPrinter.println("</Point>");
        mPrinter.println("</Placemark>");
    }


    /**
     * Writes a LineString placemark with description LinearBM and no id, which buildRoute routes
     * to processLinearBookmark.
     */
    public void addLinearBookmark(ArrayList<Location> linearbm_route, int icon) {
        mPrinter.println("<Placemark>");
        mPrinter.printf("<name>%s</name>\n", Config.getBookmarkTitle(icon));
        mPrinter.println("<description>LinearBM</description>");
        // load linear boomark icon and closest wpm_LinearBM icon
        switch (Config.getBookmarkIconId(icon)) {
            case R.drawable.btn_linear_bookmark:
                mPrinter.println("<styleUrl>#wpmLinearBM</styleUrl>");
                break;
            case R.drawable.btn_linear_bookmark_2:
                mPrinter.println("<styleUrl>#wpmLinearBM2</styleUrl>");
                break;
            case R.drawable.btn_linear_bookmark_3:
                mPrinter.println("<styleUrl>#wpmLinearBM3</styleUrl>");
                break;
        }
        mPrinter.println("<LineString>");
        mPrinter.println("\t<extrude>0</extrude>");
        mPrinter.println("\t<tessellate>0</tessellate>");
        mPrinter.println("\t<altitudeMode>clampToGround</altitudeMode>");
        mPrinter.print("\t<coordinates>");
        // Tuples are separated by single spaces and written as lon,lat, matching the split(" ")
        // and split(",") in processLinearBookmark. Two points give, for example,
        // "-1.000000,51.000000 -1.100000,51.100000". An empty list writes empty coordinates.
        for (int i = 0; i < linearbm_route.size(); i++) {
            if (i > 0) mPrinter.print(" ");
            mPrinter.printf(Locale.US, "%f,%f", linearbm_route.get(i).getLongitude(), linearbm_route.get(i).getLatitude());
        }
        mPrinter.print("</coordinates>");
        mPrinter.println("</LineString>");
        mPrinter.println("</Placemark>");
    }


    /**
     * write route points in to KML file
     */
    public void addPlaceMark(Location location, float x, float y, float z) {
        // Whole seconds since construction, truncated; for example, 12,345 ms gives 12. It becomes
        // the id, name, FID and UID. Two calls within the same second share an id, and
        // buildRoute's dictionary then keeps only the later placemark.
        int timeStamp = (int) ((System.currentTimeMillis() - mStartTime) / 1000.0);
        double Bearing = location.getBearing();
        double Speed = location.getSpeed();
        // Maxima are updated even for the first location, which writes no segment.
        mMaxSpeed = Math.max(mMaxSpeed, Speed);
        double Altitude = location.getAltitude();
        mMaxAltitude = Math.max(mMaxAltitude, Altitude);
        double Latitude = location.getLatitude();
        double Longitude = location.getLongitude();

        // The first location only becomes the start placemark. Segments and distance begin with
        // the second location.
        if (mPreviousLocation == null) {
            writeStartPlaceMark(location);
        } else {

            // The non-empty numeric id is what buildRoute uses to treat this placemark as a route
            // point and to parse it into mTime.
            mPrinter.printf("<Placemark id=\"%d\">\n", timeStamp);
            mPrinter.printf("<name>%d</name>\n", timeStamp);
            mPrinter.println("<description></description>");
            mPrinter.println("<styleUrl>#wpmRedLine</styleUrl>");
            mPrinter.println("<ExtendedData>");
            mPrinter.println("    <SchemaData schemaUrl=\"#GeoVideo\">");
            mPrinter.printf("        <SimpleData name=\"FID\">%d</SimpleData>\n", timeStamp);
            mPrinter.printf(Locale.US, "        <SimpleData name=\"Lat\">%f</SimpleData>\n", Latitude);
            mPrinter.printf(Locale.US, "        <SimpleData name=\"Lon\">%f</SimpleData>\n", Longitude);
            mPrinter.printf(Locale.US, "        <SimpleData name=\"Bearing\">%f</SimpleData>\n", Bearing);
            mPrinter.printf(Locale.US, "        <SimpleData name=\"Speed\">%f</SimpleData>\n", Speed);
            mPrinter.printf("        <SimpleData name=\"UID\">%d</SimpleData>\n", timeStamp);
            mPrinter.printf(Locale.US, "        <SimpleData name=\"Altitude\">%f</SimpleData>\n", Altitude);

            // Location.getTime is epoch milliseconds. The shared formatters turn it into UTC date
            // and time text.
            Date date = new Date(location.getTime());
            mPrinter.printf("        <SimpleData name=\"UTC_Date\">%s</SimpleData>\n",
                    mDateFormat.format(date));
            mPrinter.printf("        <SimpleData name=\"UTC_Time\">%s</SimpleData>\n",
                    mTimeFormat.format(date));
            // Added before writing, so Distance is cumulative up to and including this point. For
            // example, after segments of 10 m and 15 m the second point writes 25.000000.
            mElapsedDistance += mPreviousLocation.distanceTo(location);
            mPrinter.printf(Locale.US, "        <SimpleData name=\"Distance\">%f</SimpleData>\n", mElapsedDistance);
            mPrinter.printf(Locale.US, "        <SimpleData name=\"X\">%f</SimpleData>\n", x);
            mPrinter.printf(Locale.US, "        <SimpleData name=\"Y\">%f</SimpleData>\n", y);
            mPrinter.printf(Locale.US, "        <SimpleData name=\"Z\">%f</SimpleData>\n", z);

            mPrinter.println("    </SchemaData>");
            mPrinter.println("</ExtendedData>");
            mPrinter.println("<LineString>");
            mPrinter.println("    <extrude>0</extrude>");
            mPrinter.println("    <tessellate>0</tessellate>");
            mPrinter.println("    <altitudeMode>clampToGround</altitudeMode>");
            // Each route placemark is a two-point line from the previous location to this one, so
            // the whole route is drawn as consecutive segments.
            mPrinter.printf(Locale.US, "     <coordinates>%f,%f\n", mPreviousLocation.getLongitude(), mPreviousLocation.getLatitude());
            mPrinter.printf(Locale.US, "        %f,%f\n", Longitude, Latitude);
            mPrinter.println("    </coordinates>");
            mPrinter.println("</LineString>");
            mPrinter.println("</Placemark>");
        }
        // Make a copy of the location so that we don't use the same variable
        // for recording and processing the location
        mPreviousLocation = new Location(location);
    }

    /**
     * Copies a parsed route placemark into this file, keeping its id and rebasing its distance.
     * Missing SimpleData fields are written as 0 or empty text. The segment starts at prevLat and
     * prevLon, which stay 0.0 unless a writeStartPlaceMark overload or an earlier copy has set
     * them.
     */
    public void addPlaceMark(Element placemark) {

        // Assumes the placemark has ExtendedData with SchemaData; without them the cast result is
        // null and the next lookup throws.
        Element extendedData = (Element) placemark.getElementsByTagName("ExtendedData").item(0);
        Element schemaData = (Element) extendedData.getElementsByTagName("SchemaData").item(0);
        NodeList simpleData = schemaData.getElementsByTagName("SimpleData");
        double Latitude = 0.0, Longitude = 0.0, Speed = 0.0, Altitude = 0.0, Bearing = 0.0, Distance = 0.0;
        String Date = "", Time = "";
        double X = 0, Y = 0, Z = 0;
        for (int field = 0; field < simpleData.getLength(); field++) {
            Element data = (Element) simpleData.item(field);
            String name = data.getAttribute("name");
            if (name.equalsIgnoreCase("Lon")) {
                Longitude = Double.parseDouble(data.getTextContent());
            } else if (name.equalsIgnoreCase("Lat")) {
                Latitude = Double.parseDouble(data.getTextContent());
            } else if (name.equalsIgnoreCase("Bearing")) {
                Bearing = Double.parseDouble(data.getTextContent());
            } else if (name.equalsIgnoreCase("Speed")) {
                Speed = Double.parseDouble(data.getTextContent());
            } else if (name.equalsIgnoreCase("Altitude")) {
                Altitude = Double.parseDouble(data.getTextContent());
            } else if (name.equalsIgnoreCase("UTC_Date")) {
                Date = data.getTextContent();
            } else if (name.equalsIgnoreCase("UTC_Time")) {
                Time = data.getTextContent();
            } else if (name.equalsIgnoreCase("Distance")) {
                // Subtracting startDist makes copied distances count from the chosen start point.
                // For example, with startDist 250 a placemark Distance of 400 is written as 150.
                Distance = Double.parseDouble(data.getTextContent()) - startDist;
            } else if (name.equalsIgnoreCase("X")) {
                X = Double.parseDouble(data.getTextContent());
            } else if (name.equalsIgnoreCase("Y")) {
                Y = Double.parseDouble(data.getTextContent());
            } else if (name.equalsIgnoreCase("Z")) {
                Z = Double.parseDouble(data.getTextContent());
            }
        }
        mMaxSpeed = Math.max(mMaxSpeed, Speed);
        mMaxAltitude = Math.max(mMaxAltitude, Altitude);
        // Records the first copied time only if writeStartPlaceMark(Element) has not already set
        // startTime through extractDistance.
        if (startTime == null) startTime = Time;

        // The original id is reused verbatim as id, name, FID and UID; it is not renumbered, so
        // the copy keeps the source's seconds offsets.
        mPrinter.printf("<Placemark id=\"%s\">\n", placemark.getAttribute("id"));
        mPrinter.printf("<name>%s</name>\n", placemark.getAttribute("id"));
        mPrinter.println("<description></description>");
        mPrinter.println("<styleUrl>#wpmRedLine</styleUrl>");
        mPrinter.println("<ExtendedData>");
        mPrinter.println("    <SchemaData schemaUrl=\"#GeoVideo\">");
        mPrinter.printf("        <SimpleData name=\"FID\">%s</SimpleData>\n", placemark.getAttribute("id"));
        mPrinter.printf(Locale.US, "        <SimpleData name=\"Lat\">%f</SimpleData>\n", Latitude);
        mPrinter.printf(Locale.US, "        <SimpleData name=\"Lon\">%f</SimpleData>\n", Longitude);
        mPrinter.printf(Locale.US, "        <SimpleData name=\"Bearing\">%f</SimpleData>\n", Bearing);
        mPrinter.printf(Locale.US, "        <SimpleData name=\"Speed\">%f</SimpleData>\n", Speed);
        mPrinter.printf("        <SimpleData name=\"UID\">%s</SimpleData>\n", placemark.getAttribute("id"));
        mPrinter.printf(Locale.US, "        <SimpleData name=\"Altitude\">%f</SimpleData>\n", Altitude);
        mPrinter.printf("        <SimpleData name=\"UTC_Date\">%s</SimpleData>\n", Date);
        mPrinter.printf("        <SimpleData name=\"UTC_Time\">%s</SimpleData>\n", Time);
        mPrinter.printf(Locale.US, "        <SimpleData name=\"Distance\">%f</SimpleData>\n", Distance);
        mPrinter.printf(Locale.US, "        <SimpleData name=\"X\">%f</SimpleData>\n", X);
        mPrinter.printf(Locale.US, "        <SimpleData name=\"Y\">%f</SimpleData>\n", Y);
        mPrinter.printf(Locale.US, "        <SimpleData name=\"Z\">%f</SimpleData>\n", Z);
        mPrinter.println("    </SchemaData>");
        mPrinter.println("</ExtendedData>");
        mPrinter.println("<LineString>");
        mPrinter.println("    <extrude>0</extrude>");
        mPrinter.println("    <tessellate>0</tessellate>");
        mPrinter.println("    <altitudeMode>clampToGround</altitudeMode>");
        mPrinter.printf(Locale.US, "     <coordinates>%f,%f\n", prevLon, prevLat);
        mPrinter.printf(Locale.US, "        %f,%f\n", Longitude, Latitude);
        mPrinter.println("    </coordinates>");
        mPrinter.println("</LineString>");
        mPrinter.println("</Placemark>");

        // This point becomes the start of the next segment. Its time and rebased distance feed
        // writeNewEndPlaceMark.
        prevLat = Latitude;
        prevLon = Longitude;
        prevTime = Time;
        prevDist = Distance;
    }

    /**
     * Placemarks refer to this Schema through schemaUrl "#GeoVideo", so the id must stay in step
     * with the SchemaData elements that the addPlaceMark overloads write.
     */
    private void writeSchema() {
        mPrinter.println("<Schema name=\"GeoVideo\" id=\"GeoVideo\">");
        for (String key : SCHEMA.keySet()) {
            mPrinter.printf("<SimpleField name=\"%s\" type=\"%s\" />\n", key, SCHEMA.get(key));
        }
        mPrinter.println("</Schema>");
        mPrinter.flush();
    }

    /**
     * These ids are what styleUrl values point at and what getStyle looks up. parseFile needs
     * wpmRedLine to have a color and a width. Endpoint and static bookmark styles need IconStyle,
     * Icon and href, and linear bookmark styles need LineStyle color and width.
     */
    private void writeStyles() {
        mPrinter.println("<Style id=\"red-pushpin\">");
        mPrinter.println("<IconStyle>");
        mPrinter.println("<color>ff0000ff</color>");
        mPrinter.println("<Icon>");
        // The href text ends with a line break before its closing tag. processEndpoint trims the
        // text to remove it.
        mPrinter.println("<href>http://www.app.example/Portals/0/Images/red_pin.png");
        mPrinter.println("</href>");
        mPrinter.println("</Icon>");
        mPrinter.println("<hotSpot x=\"13\" y=\"4\" xunits=\"pixels\" yunits=\"pixels\" />");
        mPrinter.println("</IconStyle>");
        mPrinter.println("</Style>");

        mPrinter.println("<Style id=\"grn-pushpin\">");
        mPrinter.println("<IconStyle>");
        mPrinter.println("<color>ff00ff00</color>");
        mPrinter.println("<Icon>");
        mPrinter.println("<href>http://www.app.example/Portals/0/Images/green_pin.png");
        mPrinter.println("</href>");
        mPrinter.println("</Icon>");
        mPrinter.println("<hotSpot x=\"13\" y=\"4\" xunits=\"pixels\" yunits=\"pixels\" />");
        mPrinter.println("</IconStyle>");
        mPrinter.println("</Style>");

        // This style is not used by the application
        mPrinter.println("<Style id=\"yellowLineGreenPoly\">");
        mPrinter.println("<LineStyle>");
        mPrinter.println("<color>7f00ffff</color>");
        mPrinter.println("<width>4</width>");
        mPrinter.println("</LineStyle>");
        mPrinter.println("<PolyStyle>");
        mPrinter.println("<color>7f00ff00</color>");
        mPrinter.println("</PolyStyle>");
        mPrinter.println("</Style>");

        mPrinter.println("<Style id=\"wpmRedLine\">");
        mPrinter.println("<LineStyle>");
        // parseFile reads this color and width. It prefixes the color with "#" for
        // Color.parseColor and parses the width as an int, so both must stay plain values.
        mPrinter.println("<color>7f4000cd</color>");
        mPrinter.println("<width>4</width>");
        mPrinter.println("</LineStyle>");
        mPrinter.println("<PolyStyle>");
        mPrinter.println("<color>7f00ff00</color>");
        mPrinter.println("</PolyStyle>");
        mPrinter.println("</Style>");

        mPrinter.println("<Style id=\"wpmPointBM\">");
        mPrinter.println("<IconStyle>");
        mPrinter.println("<Icon>");
        mPrinter.println("\t<href>http://www.app.example/Portals/0/Images/turquoise_pin.png</href>");
        mPrinter.println("</Icon>");
        mPrinter.println("<hotSpot x=\"13\" y=\"4\" xunits=\"pixels\" yunits=\"pixels\"/>");
        mPrinter.println("</IconStyle>");
        mPrinter.println("</Style>");

        mPrinter.println("<Style id=\"wpmPointBM2\">");
        mPrinter.println("<IconStyle>");
        mPrinter.println("<Icon>");
        mPrinter.println("\t<href>http://www.app.example/Portals/0/Images/purple_pin.png</href>");
        mPrinter.println("</Icon>");
        mPrinter.println("<hotSpot x=\"13\" y=\"4\" xunits=\"pixels\" yunits=\"pixels\"/>");
        mPrinter.println("</IconStyle>");
        mPrinter.println("</Style>");

        mPrinter.println("<Style id=\"wpmPointBM3\">");
        mPrinter.println("<IconStyle>");
        mPrinter.println("<Icon>");
        mPrinter.println("\t<href>http://www.app.example/Portals/0/Images/yellow_pin.png</href>");
        mPrinter.println("</Icon>");
        mPrinter.println("<hotSpot x=\"13\" y=\"4\" xunits=\"pixels\" yunits=\"pixels\"/>");
        mPrinter.println("</IconStyle>");
        mPrinter.println("</Style>");

        // processLinearBookmark passes this color to Color.parseColor after a "#" and parses the
        // width with Integer.parseInt.
        mPrinter.println("<Style id=\"wpmLinearBM\">");
        mPrinter.println("<LineStyle>");
        mPrinter.println("<color>ff09fcff</color>");
        mPrinter.println("<width>6</width>");
        mPrinter.println("</LineStyle>");
        mPrinter.println("</Style>");

        mPrinter.println("<Style id=\"wpmLinearBM2\">");
        mPrinter.println("<LineStyle>");
        mPrinter.println("<color>ff6600CC</color>");
        mPrinter.println("<width>6</width>");
        mPrinter.println("</LineStyle>");
        mPrinter.println("</Style>");

        mPrinter.println("<Style id=\"wpmLinearBM3\">");
        mPrinter.println("<LineStyle>");
        mPrinter.println("<color>ffecea40</color>");
        mPrinter.println("<width>6</width>");
        mPrinter.println("</LineStyle>");
        mPrinter.println("</Style>");

        mPrinter.flush();
    }

    /**
     * Creating the PrintWriter from a path creates the file or truncates an existing one. The
     * Document element is left open for the close methods to finish.
     */
    private void startFile() throws IOException {
        mPrinter = new PrintWriter(mFilePath);
        mPrinter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        mPrinter.println("<kml>");
        // The id starts empty, so getStats and isUploaded report the file as not uploaded until
        // setID fills it. The tag stays on its own line because getStats parses that line alone.
        mPrinter.println("<Document id=\"\">");
        writeSchema();
        mPrinter.println("<name>iGeoVideo</name>");
        // writeDescription ends without a newline, so the first Style tag follows on the same
        // line; XML does not care.
        writeDescription();
        writeStyles();
        mPrinter.flush();
    }

    /**
     * Write the "Video start" placemark
     */
    private void writeStartPlaceMark(Location loc) {
        // Reached on the first recorded location, and from writeEndPlaceMark when nothing was
        // recorded. A null location writes 0.0,0.0. The coordinate text has a line break before
        // its closing tag, which processEndpoint trims.
        mPrinter.println("<Placemark>");
        mPrinter.println("<name>Video start</name>");
        mPrinter.println("<description></description>");
        mPrinter.println("<styleUrl>#grn-pushpin</styleUrl>");
        mPrinter.println("<Point>");
        if (loc == null) {
            mPrinter.printf("    <coordinates>%s\n", "0.0,0.0");
        } else {
            mPrinter.printf(Locale.US, "    <coordinates>%f,%f\n", loc.getLongitude(), loc.getLatitude());
        }
        mPrinter.println("    </coordinates>");
        mPrinter.println("</Point>");
        mPrinter.println("</Placemark>");
        mPrinter.flush();
        mStartPlacemarkWritten = true;
    }

    /**
     * Starts a copy at a parsed route placemark. Its position comes from the ExtendedData Lat and
     * Lon. extractDistance sets startDist, startTime, prevTime and prevDist, so later copied
     * distances count from this point.
     */
    public void writeStartPlaceMark(Element placemark) {
        // extractPoint runs before any check on placemark, so the placemark must be a route
        // placemark with ExtendedData and SchemaData.
        LatLng loc = extractPoint(placemark);
        mPrinter.println("<Placemark>");
        mPrinter.println("<name>Video start</name>");
        mPrinter.println("<description></description>");
        mPrinter.println("<styleUrl>#grn-pushpin</styleUrl>");
        mPrinter.println("<Point>");
        if (placemark == null) {
            mPrinter.printf("    <coordinates>%s\n", "0.0,0.0");
        } else {
            mPrinter.printf(Locale.US, "    <coordinates>%f,%f\n", loc.longitude, loc.latitude);
        }
        mPrinter.println("    </coordinates>");
        mPrinter.println("</Point>");
        mPrinter.println("</Placemark>");
        mPrinter.flush();
        mStartPlacemarkWritten = true;
        // The first copied segment will start here.
        prevLat = loc.latitude;
        prevLon = loc.longitude;
        startDist = extractDistance(placemark);
    }

    /**
     * Starts a copy at a plain position. startDist is reset to 0, so copied distances keep their
     * original values. startTime is not set here, so the first addPlaceMark(Element) sets it.
     */
    public void writeStartPlaceMark(LatLng loc) {
        mPrinter.println("<Placemark>");
        mPrinter.println("<name>Video start</name>");
        mPrinter.println("<description></description>");
        mPrinter.println("<styleUrl>#grn-pushpin</styleUrl>");
        mPrinter.println("<Point>");
        if (loc == null) {
            mPrinter.printf("    <coordinates>%s\n", "0.0,0.0");
        } else {
            mPrinter.printf(Locale.US, "    <coordinates>%f,%f\n", loc.longitude, loc.latitude);
        }
        mPrinter.println("    </coordinates>");
        mPrinter.println("</Point>");
        mPrinter.println("</Placemark>");
        mPrinter.flush();
        mStartPlacemarkWritten = true;
        // A null position puts the first segment's start at 0.0,0.0, the same as the written
        // coordinates.
        prevLat = loc == null ? 0.0 : loc.latitude;
        prevLon = loc == null ? 0.0 : loc.longitude;
        startDist = 0;
    }

    private void writeDescription() {
        // The creation date is formatted with Formats.KML_FILE_DESCRIPTION when the header is
        // written.
        mPrinter.printf("<description>iGeoVideo created %s</description>", Formats.KML_FILE_DESCRIPTION.format(mCreationDate));
        mPrinter.flush();
    }

    /**
     * Ends a live recording. The end placemark with totals comes before the closing tags.
     * PrintWriter.close flushes the buffer, and further writes after it are silently dropped
     * because PrintWriter does not throw IOException.
     */
    public void closeFile() {
        writeEndPlaceMark();
        mPrinter.println("</Document>");
        mPrinter.println("</kml>");
        mPrinter.close();
    }

    /**
     * Ends a copied file without writing an end placemark. writeNewEndPlaceMark is the end writer
     * for the copy path.
     */
    public void closeNewFile() {
        mPrinter.println("</Document>");
        mPrinter.println("</kml>");
        mPrinter.close();
    }

    /**
     * Releases the parsed DOM lists and the id dictionary. getPlacemarks re-parses the file when
     * they are gone, but getPlacemarkLocation needs the dictionary and so cannot be used after
     * this.
     */
    public void freeResources() {
        if (mPlacemarkDictionary != null) {
            mPlacemarkDictionary.clear();
            mPlacemarkDictionary = null;
        }
        if (mPlacemarks != null) {
            mPlacemarks = null;
        }
        if (mStyles != null) {
            mStyles = null;
        }
    }

    /**
     * Write the "Video end" placemark
     */
    private void writeEndPlaceMark() {
        // Elapsed time and average speed are computed when the file is closed
        mElapsedTime = (System.currentTimeMillis() - mStartTime) / 1000.0;
        // Meters over seconds gives meters per second; for example, 1500 m over 300 s gives 5.0. A
        // zero elapsed time gives NaN or Infinity under double division instead of throwing.
        mAverageSpeed = mElapsedDistance / mElapsedTime;

        // Runs only when no location was recorded, since the first location writes the start
        // placemark. mPreviousLocation is then null, so the start is placed at 0.0,0.0.
        if (!mStartPlacemarkWritten) {
            writeStartPlaceMark(mPreviousLocation);
        }

        // The line order and count here must match the fixed skips in getStats. The Data names
        // must match those processEndpoint reads, so adding or reordering lines breaks both
        // readers.
        mPrinter.println("<Placemark>");
        mPrinter.println(" <name>Video end</name>");
        mPrinter.println(" <ExtendedData>");
        mPrinter.println("  <Data name=\"ElapsedDistance\">");
        mPrinter.printf(Locale.US, "    <value>%f</value>\n", mElapsedDistance);
        mPrinter.println("  </Data>");
        mPrinter.println("  <Data name=\"ElapsedTime\">");
        mPrinter.printf(Locale.US, "    <value>%f</value>\n", mElapsedTime);
        mPrinter.println("  </Data>");
        mPrinter.println("  <Data name=\"AverageSpeed\">");
        mPrinter.printf(Locale.US, "    <value>%f</value>\n", mAverageSpeed);
        mPrinter.println("  </Data>");

        mPrinter.println("  <Data name=\"RouteMaxSpeed\">");
        mPrinter.printf(Locale.US, "    <value>%f</value>\n", mMaxSpeed);
        mPrinter.println("  </Data>");
        mPrinter.println("  <Data name=\"RouteMaxAlt\">");
        mPrinter.printf(Locale.US, "    <value>%f</value>\n", mMaxAltitude);
        mPrinter.println("  </Data>");

        mPrinter.println(" </ExtendedData>");
        mPrinter.println(" <description></description>");
        mPrinter.println(" <styleUrl>#red-pushpin</styleUrl>");
        mPrinter.println(" <Point>");

        // Fall back to 0,0 when no location was recorded
        if (mPreviousLocation == null) {
            mPrinter.println("   <coordinates>0.0,0.0");
        } else {
            // The last recorded location is the end point.
            mPrinter.printf(Locale.US, "   <coordinates>%f,%f\n",
                    mPreviousLocation.getLongitude(),
                    mPreviousLocation.getLatitude());
        }

        mPrinter.println("  </coordinates>");
        mPrinter.println(" </Point>");
        mPrinter.println("</Placemark>");
    }

    /**
     * Writes the end placemark for the copy path with totals built from the copy state. Times are
     * parsed with the pattern kk:mm:ss, so UTC_Time text that does not match throws ParseException
     * to the caller.
     */
    public void writeNewEndPlaceMark() throws ParseException {
        double elapsedTime;
        // With a known start time, elapsed time is the gap between the first and last copied
        // times. For example, 10:00:05 to 10:02:35 gives 150.0 seconds.
        if (startTime != null) {
            SimpleDateFormat f = new SimpleDateFormat("kk:mm:ss", Locale.US);
            Date endDate = f.parse(prevTime);
            Date startDate = f.parse(startTime);
            elapsedTime = (endDate.getTime() - startDate.getTime()) / 1000.0;
            Log.i("Time", Double.toString(elapsedTime));
        } else if (prevTime != null) {
            SimpleDateFormat f = new SimpleDateFormat("kk:mm:ss", Locale.US);
            double previousTime = f.parse(prevTime).getTime();
            double startingTime = previousTime - ((MainActivity) MainActivity.Context).preRecordTime;
            elapsedTime = (previousTime - startingTime) / 1000.0;
        } else {
            // With no copied times at all, preRecordTime alone sets the elapsed time.
            elapsedTime = ((MainActivity) MainActivity.Context).preRecordTime / 1000.0;
        }
        // prevDist is the rebased distance of the last copied point. For example, 150 m over 150 s
        // gives 1.0.
        mAverageSpeed = prevDist / elapsedTime;

        // In the copy path mPreviousLocation is set only if addPlaceMark(Location) was also used,
        // so this start placemark normally lands at 0.0,0.0.
        if (!mStartPlacemarkWritten) {
            writeStartPlaceMark(mPreviousLocation);
        }
        // Same layout as writeEndPlaceMark, so getStats and processEndpoint read copied files the
        // same way.
        mPrinter.println("<Placemark>");
        mPrinter.println(" <name>Video end</name>");
        mPrinter.println(" <ExtendedData>");
        mPrinter.println("  <Data name=\"ElapsedDistance\">");
        mPrinter.printf(Locale.US, "    <value>%f</value>\n", prevDist);
        mPrinter.println("  </Data>");
        mPrinter.println("  <Data name=\"ElapsedTime\">");
        mPrinter.printf(Locale.US, "    <value>%f</value>\n", elapsedTime);
        mPrinter.println("  </Data>");
        mPrinter.println("  <Data name=\"AverageSpeed\">");
        mPrinter.printf(Locale.US, "    <value>%f</value>\n", mAverageSpeed);
        mPrinter.println("  </Data>");

        mPrinter.println("  <Data name=\"RouteMaxSpeed\">");
        mPrinter.printf(Locale.US, "    <value>%f</value>\n", mMaxSpeed);
        mPrinter.println("  </Data>");
        mPrinter.println("  <Data name=\"RouteMaxAlt\">");
        mPrinter.printf(Locale.US, "    <value>%f</value>\n", mMaxAltitude);
        mPrinter.println("  </Data>");

        mPrinter.println(" </ExtendedData>");
        mPrinter.println(" <description></description>");
        mPrinter.println(" <styleUrl>#red-pushpin</styleUrl>");
        mPrinter.println(" <Point>");

        // The end point is the last copied point, or the start position if nothing was copied
        // after it.
        mPrinter.printf(Locale.US, "   <coordinates>%f,%f\n", prevLon, prevLat);

        mPrinter.println("  </coordinates>");
        mPrinter.println(" </Point>");
        mPrinter.println("</Placemark>");
    }

    public boolean isValid() {
        return mValid;
    }


    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filepath) {
        mFilePath = filepath;
    }

    /**
     * Null unless the file was parsed with buildBounds set.
     */
    public List<LatLng> getRoute() {
        return mRoute;
    }

    public String getStartIconURL() {
        return mStartIconURL;
    }

    private void setStartIconURL(String url) {
        mStartIconURL = url;
    }

    /**
     * Returns 0,0 instead of null when no Video start placemark was parsed, and for new files.
     */
    public LatLng getStartPoint() {
        return mStartPoint == null ? new LatLng(0, 0) : mStartPoint;
    }

    private void setStartPoint(LatLng point) {
        mStartPoint = point;
    }

    /**
     * Slot numbers 1 to 3 pick a list; other values are ignored. The lists exist only after
     * buildRoute.
     */
    private void setBookmarkPoint(LatLng point, int icon) {
        switch (icon) {
            case 1:
                mBookmarkPoint.add(point);
                break;
            case 2:
                mBookmarkPoint2.add(point);
                break;
            case 3:
                mBookmarkPoint3.add(point);
                break;
        }
    }


    private void setBookmarkIconURL(String url, int icon) {
        switch (icon) {
            case 1:
                mBookmarkIconURL = url;
                break;
            case 2:
                mBookmarkIconURL2 = url;
                break;
            case 3:
                mBookmarkIconURL3 = url;
                break;
        }
    }

    private void setBookmarkRoute(List<LatLng> bookmarkRoute, int icon) {
        switch (icon) {
            case 1:
                mBookmarkRoute.add(bookmarkRoute);
                break;
            case 2:
                mBookmarkRoute2.add(bookmarkRoute);
                break;
            case 3:
                mBookmarkRoute3.add(bookmarkRoute);
                break;
        }
    }


    /**
     * Any slot number other than 2 or 3 falls back to slot 1, as in the other bookmark getters
     * below.
     */
    public String getBookmarkIconURL(int icon) {
        String iconURL = mBookmarkIconURL;
        switch (icon) {
            case 1:
                iconURL = mBookmarkIconURL;
                break;
            case 2:
                iconURL = mBookmarkIconURL2;
                break;
            case 3:
                iconURL = mBookmarkIconURL3;
                break;
        }
        return iconURL;
    }

    public List<LatLng> getBookmarkPoint(int icon) {
        List<LatLng> point = mBookmarkPoint;
        switch (icon) {
            case 1:
                point = mBookmarkPoint;
                break;
            case 2:
                point = mBookmarkPoint2;
                break;
            case 3:
                point = mBookmarkPoint3;
                break;
        }
        return point;
    }


    /**
     * Called by processLinearBookmark; values outside 1 to 3 change nothing.
     */
    public void setBookmarkLineWidth(int width, int icon) {
        switch (icon) {
            case 1:
                mBMLineWidth = width;
                break;
            case 2:
                mBMLineWidth2 = width;
                break;
            case 3:
                mBMLineWidth3 = width;
                break;
        }

    }


    public void setBookmarkLineColor(int color, int icon) {
        switch (icon) {
            case 1:
                mBMLineColor = color;
                break;
            case 2:
                mBMLineColor2 = color;
                break;
            case 3:
                mBMLineColor3 = color;
                break;
        }
    }

    public int getBookmarkLineColor(int icon) {
        int LineColor = mBMLineColor;
        switch (icon) {
            case 1:
                LineColor = mBMLineColor;
                break;
            case 2:
                LineColor = mBMLineColor2;
                break;
            case 3:
                LineColor = mBMLineColor3;
                break;
        }
        return LineColor;
    }

    public int getBookmarkLineWidth(int icon) {
        int LineWidth = mBMLineWidth;
        switch (icon) {
            case 1:
                LineWidth = mBMLineWidth;
                break;
            case 2:
                LineWidth = mBMLineWidth2;
                break;
            case 3:
                LineWidth = mBMLineWidth3;
                break;
        }
        return LineWidth;
    }


    /**
     * Each entry is one linear bookmark's point list, in file order.
     */
    public List<List<LatLng>> getBookmarkRoute(int icon) {
        List<List<LatLng>> route = mBookmarkRoute;
        switch (icon) {
            case 1:
                route = mBookmarkRoute;
                break;
            case 2:
                route = mBookmarkRoute2;
                break;
            case 3:
                route = mBookmarkRoute3;
                break;
        }
        return route;
    }


    /**
     * Null unless buildRoute ran.
     */
    public List<Double> getSpeedArray() {
        return mSpeed;
    }

    public List<Double> getAltitudeArray() {
        return mAltitude;
    }

    /**
     * Each entry is a route placemark id, that is whole seconds from the start of recording.
     */
    public List<Integer> getTimeArray() {
        return mTime;
    }

    public String getEndIconURL() {
        return mEndIconURL;
    }

    public int getLineColour() {
        return mLineColour;
    }

    public int getLineWidth() {
        return mLineWidth;
    }

    /**
     * Meters. Summed during recording, or read from the Video end placemark when parsing.
     */
    public double getElapsedDistance() {
        return mElapsedDistance;
    }

    /**
     * Converts seconds to milliseconds and truncates; for example, 12.3456 s gives 12345.
     */
    public long getElapsedTimeMillis() {
        return (long) (mElapsedTime * 1000);
    }

    /**
     * Looks the id up as decimal text, which matches the %d ids written by addPlaceMark(Location).
     * It needs buildRoute to have run, and returns null for an unknown id.
     */
    public LatLng getPlacemarkLocation(int id) {
        Element placemark = mPlacemarkDictionary.get(String.valueOf(id));
        LatLng point = null;
        if (placemark != null) {
            point = extractPoint(placemark);
        }
        return point;
    }

    private void setEndIconURL(String url) {
        mEndIconURL = url;
    }

    /**
     * Returns 0,0 when no Video end placemark was parsed.
     */
    public LatLng getEndPoint() {
        return mEndPoint == null ? new LatLng(0, 0) : mEndPoint;
    }

    private void setEndPoint(LatLng point) {
        mEndPoint = point;
    }

    /**
     * Parses the whole file into a DOM, then reads Document attributes, the route line style and
     * the placemarks. Only parser-configuration, SAX and IO exceptions are caught, and they set
     * mValid to false, leaving fields not yet read at their previous values.
     */
    private void parseFile(boolean buildBounds) {
        File file = new File(mFilePath);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            Document document = db.parse(file);

            Element doc = (Element) document.getDocumentElement().getElementsByTagName("Document").item(0);
            mUploadID = doc.getAttribute("id");
            mTitle = doc.getAttribute("title");
            mDescription = doc.getAttribute("description");


            // Both lists are searched over the whole document, so every Placemark and Style
            // element is included wherever it sits.
            mPlacemarks = document.getElementsByTagName("Placemark");
            mStyles = document.getElementsByTagName("Style");
            // The route style must exist with color and width children; the next lines dereference
            // them directly.
            Element lineStyle = getStyle("wpmRedLine");
            Element colour = (Element) lineStyle.getElementsByTagName("color").item(0);
            // Color.parseColor needs a leading "#", which the KML text does not have.
            mLineColour = Color.parseColor("#" + colour.getTextContent());
            Element width = (Element) lineStyle.getElementsByTagName("width").item(0);
            mLineWidth = Integer.parseInt(width.getTextContent());

            // Don't build route in some cases (not needed)
            if (buildBounds) {
                buildRoute();
            } else {
                buildEndpointsOnly();
            }
        } catch (ParserConfigurationException e) {
            mValid = false;
        } catch (SAXException e) {
            mValid = false;
        } catch (IOException e) {
            mValid = false;
        }
    }

    /**
     * Build the route, the bookmarks and the bounds from all placemarks
     */
    private void buildRoute() {
        // Every list is created anew here, so a repeated build replaces earlier results instead of
        // appending to them.
        mRoute = new ArrayList<LatLng>();
        mBookmarkRoute = new ArrayList<List<LatLng>>();
        mBookmarkRoute2 = new ArrayList<List<LatLng>>();
        mBookmarkRoute3 = new ArrayList<List<LatLng>>();
        mBookmarkPoint = new ArrayList<LatLng>();
        mBookmarkPoint2 = new ArrayList<LatLng>();
        mBookmarkPoint3 = new ArrayList<LatLng>();
        mSpeed = new ArrayList<Double>();
        mTime = new ArrayList<Integer>();
        mAltitude = new ArrayList<Double>();
        mPlacemarkDictionary = new Hashtable<String, Element>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (int i = 0; i < mPlacemarks.getLength(); i++) {
            // Placemarks with an id are route points; the others are
            // endpoints or bookmarks
            Element placemark = (Element) mPlacemarks.item(i);
            String placemarkID = placemark.getAttribute("id");
            // Every placemark must have name and description children; getting the first name or
            // description of one without them throws.
            String placemarkName = placemark.getElementsByTagName("name").item(0).getTextContent();
            String placemarkDescription = placemark.getElementsByTagName("description").item(0).getTextContent();


            // Bookmark checks come before the endpoint fallback. addStaticBookmark and
            // addLinearBookmark put the marker in the description, and the name checks cover files
            // that put it in the name instead.
            if (placemarkID.equals("")) {
                if (placemarkName.equals("LinearBM")) {
                    processLinearBookmark(placemark, builder);
                } else if (placemarkName.equals("PointBM")) {
                    processStaticBookmark(placemark, builder);
                } else if (placemarkDescription.equals("PointBM")) {
                    processStaticBookmark(placemark, builder);
                } else if (placemarkDescription.equals("LinearBM")) {
                    processLinearBookmark(placemark, builder);
                } else {
                    processEndpoint(placemark, builder);
                }
            } else {
                // Route ids must be integer text, or Integer.parseInt throws
                // NumberFormatException, which parseFile does not catch.
                mTime.add(Integer.parseInt(placemarkID));
                // The point comes from the ExtendedData Lat and Lon, not from the LineString
                // coordinates.
                LatLng point = extractPoint(placemark);
                extractSpeedAltitude(placemark);
                mRoute.add(point);
                builder.include(point);
                // Duplicate ids keep the later placemark.
                mPlacemarkDictionary.put(placemarkID, placemark);
            }
        }
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so a
        // file with no route points and no endpoints cannot build bounds.
        mBounds = builder.build();
    }

    /**
     * Read only the start and end placemarks, without the route
     */
    private void buildEndpointsOnly() {
        // Leaves the route, bookmark lists, bounds and dictionary unset.
        for (int i = 0; i < mPlacemarks.getLength(); i++) {
            Element placemark = (Element) mPlacemarks.item(i);
            // Placemarks with an id are route points and are skipped.
            if (placemark.getAttribute("id").equals("")) {
                String name = placemark.getElementsByTagName("name").item(0).getTextContent();
                // Bookmarks hold no endpoint data and linear ones have no icon style
                if (name.equalsIgnoreCase("Video start") || name.equalsIgnoreCase("Video end")) {
                    // A null builder tells processEndpoint not to collect bounds.
                    processEndpoint(placemark, null);
                }
            }
        }

    }

    /**
     * Reads Lat and Lon from SimpleData, matching names without regard to case. Missing fields
     * give 0.0. The placemark must have ExtendedData and SchemaData.
     */
    private static LatLng extractPoint(Element placemark) {
        Element extendedData = (Element) placemark.getElementsByTagName("ExtendedData").item(0);
        Element schemaData = (Element) extendedData.getElementsByTagName("SchemaData").item(0);
        NodeList simpleData = schemaData.getElementsByTagName("SimpleData");
        double Latitude = 0.0, Longitude = 0.0;
        for (int field = 0; field < simpleData.getLength(); field++) {
            Element data = (Element) simpleData.item(field);
            String name = data.getAttribute("name");
            if (name.equalsIgnoreCase("Lon")) {
                Longitude = Double.parseDouble(data.getTextContent());
            } else if (name.equalsIgnoreCase("Lat")) {
                Latitude = Double.parseDouble(data.getTextContent());
            }
        }
        return new LatLng(Latitude, Longitude);
    }

    /**
     * Besides returning the raw Distance, it stores the UTC_Time in startTime and copies the
     * distance and time into prevDist and prevTime, setting up the copy state. Only
     * writeStartPlaceMark(Element) calls it.
     */
    private double extractDistance(Element placemark) {
        Element extendedData = (Element) placemark.getElementsByTagName("ExtendedData").item(0);
        Element schemaData = (Element) extendedData.getElementsByTagName("SchemaData").item(0);
        NodeList simpleData = schemaData.getElementsByTagName("SimpleData");
        double Distance = 0;
        for (int field = 0; field < simpleData.getLength(); field++) {
            Element data = (Element) simpleData.item(field);
            String name = data.getAttribute("name");
            if (name.equalsIgnoreCase("Distance")) {
                Distance = Double.parseDouble(data.getTextContent());
            } else if (name.equalsIgnoreCase("UTC_Time")) {
                startTime = data.getTextContent();
            }
        }
        prevDist = Distance;
        prevTime = startTime;
        return Distance;
    }

    /**
     * Appends to mSpeed and mAltitude only for fields that are present, so their indexes line up
     * with mRoute only when every placemark has both.
     */
    private void extractSpeedAltitude(Element placemark) {
        Element extendedData = (Element) placemark.getElementsByTagName("ExtendedData").item(0);
        Element schemaData = (Element) extendedData.getElementsByTagName("SchemaData").item(0);
        NodeList simpleData = schemaData.getElementsByTagName("SimpleData");

        for (int field = 0; field < simpleData.getLength(); field++) {
            Element data = (Element) simpleData.item(field);
            String name = data.getAttribute("name");
            if (name.equalsIgnoreCase("Speed")) {
                mSpeed.add(Double.parseDouble(data.getTextContent()));
            } else if (name.equalsIgnoreCase("Altitude")) {
                mAltitude.add(Double.parseDouble(data.getTextContent()));
            }
        }
    }

    /**
     * Reads an endpoint's icon URL and coordinates. If the name is Video start or Video end (in
     * any case), it stores them; other names are parsed and ignored. The Video end placemark also
     * overwrites the totals fields from its Data values.
     */
    private void processEndpoint(Element placemark, LatLngBounds.Builder builder) {
        String name = placemark.getElementsByTagName("name").item(0).getTextContent();
        String styleUrl = placemark.getElementsByTagName("styleUrl").item(0).getTextContent();
        // styleUrl values start with "#", which is removed to get the style id. Without a matching
        // style, getStyle returns null and the next line throws.
        Element style = getStyle(styleUrl.substring(1));
        Element iconStyle = (Element) style.getElementsByTagName("IconStyle").item(0);
        Element icon = (Element) iconStyle.getElementsByTagName("Icon").item(0);
        Element href = (Element) icon.getElementsByTagName("href").item(0);
        String url = href.getTextContent().trim();
        Element pointElement = (Element) placemark.getElementsByTagName("Point").item(0);
        Element coordsElement = (Element) pointElement.getElementsByTagName("coordinates").item(0);
        String coordsText = coordsElement.getTextContent().trim();
        // Trimmed text such as "-1.5,52.0" splits into longitude -1.5 and latitude 52.0. An
        // optional third altitude value would be ignored.
        String[] coords = coordsText.split(",");
        double Longitude = Double.parseDouble(coords[0]);
        double Latitude = Double.parseDouble(coords[1]);
        LatLng point = new LatLng(Latitude, Longitude);


        if (name.equalsIgnoreCase("Video start")) {
            setStartIconURL(url);
            setStartPoint(point);
            if (builder != null) builder.include(point);

        } else if (name.equalsIgnoreCase("Video end")) {
            setEndIconURL(url);
            setEndPoint(point);
            if (builder != null) builder.include(point);
            // These Data names are the ones writeEndPlaceMark and writeNewEndPlaceMark write;
            // unknown names are skipped.
            Element extendedData = (Element) placemark.getElementsByTagName("ExtendedData").item(0);
            NodeList dataElements = extendedData.getElementsByTagName("Data");
            for (int i = 0; i < dataElements.getLength(); i++) {
                Element data = (Element) dataElements.item(i);
                Element value = (Element) data.getElementsByTagName("value").item(0);
                String field = data.getAttribute("name");
                if (field.equals("RouteMaxSpeed")) {
                    mMaxSpeed = Double.parseDouble(value.getTextContent());
                } else if (field.equals("RouteMaxAlt")) {
                    mMaxAltitude = Double.parseDouble(value.getTextContent());
                } else if (field.equals("AverageSpeed")) {
                    mAverageSpeed = Double.parseDouble(value.getTextContent());
                } else if (field.equals("ElapsedDistance")) {
                    mElapsedDistance = Double.parseDouble(value.getTextContent());
                } else if (field.equals("ElapsedTime")) {
                    mElapsedTime = Double.parseDouble(value.getTextContent());
                }
            }
        }
    }

    /**
     * Parses the same way as processEndpoint, then places the point in a slot by exact styleUrl
     * match. A style id other than the three wpmPointBM ones still has to resolve, but the point
     * is dropped.
     */
    private void processStaticBookmark(Element placemark, LatLngBounds.Builder builder) {
        String styleUrl = placemark.getElementsByTagName("styleUrl").item(0).getTextContent();
        Element style = getStyle(styleUrl.substring(1));
        Element iconStyle = (Element) style.getElementsByTagName("IconStyle").item(0);
        Element icon = (Element) iconStyle.getElementsByTagName("Icon").item(0);
        Element href = (Element) icon.getElementsByTagName("href").item(0);
        String url = href.getTextContent().trim();
        Element pointElement = (Element) placemark.getElementsByTagName("Point").item(0);
        Element coordsElement = (Element) pointElement.getElementsByTagName("coordinates").item(0);
        String coordsText = coordsElement.getTextContent().trim();
        String[] coords = coordsText.split(",");
        double Longitude = Double.parseDouble(coords[0]);
        double Latitude = Double.parseDouble(coords[1]);
        LatLng point = new LatLng(Latitude, Longitude);


        if (styleUrl.equals("#wpmPointBM")) {
            setBookmarkIconURL(url, 1);
            setBookmarkPoint(point, 1);
        } else if (styleUrl.equals("#wpmPointBM2")) {
            setBookmarkIconURL(url, 2);
            setBookmarkPoint(point, 2);
        } else if (styleUrl.equals("#wpmPointBM3")) {
            setBookmarkIconURL(url, 3);
            setBookmarkPoint(point, 3);
        }
    }

    /**
     * The first coordinates element in the placemark is used, wherever it sits.
     */
    private void processLinearBookmark(Element placemark, LatLngBounds.Builder builder) {
        String styleUrl = placemark.getElementsByTagName("styleUrl").item(0).getTextContent();
        Element style = getStyle(styleUrl.substring(1));
        Element LineStyle = (Element) style.getElementsByTagName("LineStyle").item(0);
        Element color = (Element) LineStyle.getElementsByTagName("color").item(0);
        Element width = (Element) LineStyle.getElementsByTagName("width").item(0);

        Element coordsElement = (Element) placemark.getElementsByTagName("coordinates").item(0);
        String coordsText = coordsElement.getTextContent().trim();
        // Tuples must be separated by exactly one space. A double space gives an empty token,
        // which fails to parse and throws NumberFormatException.
        String[] locs = coordsText.split(" ");
        List<LatLng> bookRoute = new ArrayList<LatLng>();
        for (int i = 0; i < locs.length; i++) {
            String[] coords = locs[i].split(",");
            double Longitude = Double.parseDouble(coords[0]);
            double Latitude = Double.parseDouble(coords[1]);
            LatLng point = new LatLng(Latitude, Longitude);
            bookRoute.add(point);
        }

        // Both the width and the color are parsed from the matched style and stored in the same
        // slot as the route.
        if (styleUrl.equals("#wpmLinearBM")) {
            setBookmarkRoute(bookRoute, 1);
            setBookmarkLineWidth(Integer.parseInt(width.getTextContent()), 1);
            setBookmarkLineColor(Color.parseColor("#" + color.getTextContent()), 1);
        } else if (styleUrl.equals("#wpmLinearBM2")) {
            setBookmarkRoute(bookRoute, 2);
            setBookmarkLineWidth(Integer.parseInt(width.getTextContent()), 2);
            setBookmarkLineColor(Color.parseColor("#" + color.getTextContent()), 2);
        } else if (styleUrl.equals("#wpmLinearBM3")) {
            setBookmarkRoute(bookRoute, 3);
            setBookmarkLineWidth(Integer.parseInt(width.getTextContent()), 3);
            setBookmarkLineColor(Color.parseColor("#" + color.getTextContent()), 3);
        }


    }

    /**
     * Linear scan of the parsed Style elements with an exact id match; returns null when none
     * matches. Needs mStyles from parseFile.
     */
    private Element getStyle(String id) {
        for (int i = 0; i < mStyles.getLength(); i++) {
            Element style = (Element) mStyles.item(i);
            if (style.getAttribute("id").equals(id)) return style;
        }
        return null;
    }

    public double getMaxSpeed() {
        return mMaxSpeed;
    }

    public double getMaxElevation() {
        return mMaxAltitude;
    }

    /**
     * Null for new files, and "" for parsed files without an id attribute; both count as not
     * uploaded.
     */
    public boolean isUploaded() {
        return mUploadID != null && mUploadID.length() > 0;
    }

    /**
     * Null unless buildRoute ran.
     */
    public LatLngBounds getBounds() {
        return mBounds;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns only placemarks with an id, which are the route points, in document order. If the
     * lists were freed or never parsed, it parses again without the route. This also re-reads
     * title, description and endpoints. If parsing leaves mPlacemarks null, the result is null
     * instead of an empty list.
     */
    public ArrayList<Element> getPlacemarks() {
        ArrayList<Element> list = new ArrayList<Element>();
        if (mPlacemarks != null) {
            for (int i = 0; i < mPlacemarks.getLength(); i++) {
                Element placemark = (Element) mPlacemarks.item(i);
                if (!placemark.getAttribute("id").equals("")) {
                    list.add(placemark);
                }
            }
        } else {
            parseFile(false);
            if (mPlacemarks != null) {
                for (int i = 0; i < mPlacemarks.getLength(); i++) {
                    Element placemark = (Element) mPlacemarks.item(i);
                    if (!placemark.getAttribute("id").equals("")) {
                        list.add(placemark);
                    }
                }
            } else {
                list = null;
            }
        }
        return list;
    }

    /**
     * Holder filled by getStats. The defaults stay when a file has no Video end placemark or the
     * scan stops early.
     */
    public static class Statistics {
        /**
         * Set from the Document id and title attributes as described in getStats.
         */
        public enum UploadStatus {NEVER, INCOMPLETE, UPLOADED}

        public double maxSpeed;
        public double maxElevation;
        public UploadStatus uploadStatus;
        public double elapsedTime;
        public double elapsedDistance;

        public Statistics() {
            maxSpeed = 0;
            maxElevation = 0;
            uploadStatus = UploadStatus.NEVER;
            elapsedTime = 0;
            elapsedDistance = 0;
        }

        @Override
        public String toString() {
            // Reports the upload state as true only for UPLOADED; INCOMPLETE and NEVER both print
            // false.
            return String.format(Locale.US, "Elapsed time: %f Max speed: %f Max alt: %f Uploaded: %s", elapsedTime, maxSpeed, maxElevation, uploadStatus == UploadStatus.UPLOADED);
        }
    }
}
