/*
 * Turns GeoJSON text into mapsforge line and point layers for one titled map layer and adds them
 * to a MapView. The text comes from a stream or a string, and parseJSON must run before
 * drawOverlays or setVisible because it is what creates layerList. parseJSON first applies colours
 * and widths from the layer's SLD asset to two shared Paint objects. It then builds an RSLine or
 * RSPoint per feature, names it from the configured lookup property and copies project attributes
 * onto it. Visibility is both pushed to each layer and recorded in MainActivity.mapConfig under
 * the title.
 */
package com.lanlelio.lanlelio_openroads.util;

import android.graphics.Color;

import com.lanlelio.lanlelio_openroads.ui.MainActivity;
import com.lanlelio.lanlelio_openroads.ui.SplashScreenActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class JSONFile {

    private String Title;
    private String json;
    private Paint linePaint;
    private Paint pointPaint;
    private MapView mapView;
    /**
     * Holds RSLine and RSPoint objects only; it stays null until parseJSON runs.
     */
    private List<Object> layerList;
    /**
     * Reflects only setVisible calls; drawOverlays takes its initial visibility from mapConfig
     * instead, so the two can differ until setVisible is called.
     */
    private Boolean visible = true;

    /**
     * Sets blue default paints, 7 wide, stroked for lines and filled for points; getStyles may
     * later overwrite the colour and the line width.
     */
    private JSONFile() {
        linePaint = AndroidGraphicFactory.INSTANCE.createPaint();
        linePaint.setColor(Color.BLUE);
        linePaint.setStrokeWidth(7);
        linePaint.setStyle(Style.STROKE);

        pointPaint = AndroidGraphicFactory.INSTANCE.createPaint();
        pointPaint.setColor(Color.BLUE);
        pointPaint.setStrokeWidth(7);
        pointPaint.setStyle(Style.FILL);

    }

    /**
     * Reads the stream into json at once but does not parse it; parseJSON has to be called
     * afterwards.
     */
    public JSONFile(InputStream is, String title) {
        this();
        createJSONstring(is);
        Title = title;
    }

    public JSONFile(String JSON, String title) {
        this();
        Title = title;
        json = JSON;
    }

    public void setJSON(String JSON) {
        json = JSON;
    }

    /**
     * Rebuilds layerList from scratch on each call. A JSONException, such as from a feature
     * without properties or geometry or without the lookup property, ends the loop, and features
     * already built are kept.
     */
    public void parseJSON() {
        layerList = new ArrayList<Object>();
        try {
            JSONObject geoJSON = new JSONObject(json);
            JSONArray features = geoJSON.getJSONArray("features");

            String name;
            try {
                // Styles are read before the loop because every feature is built with the same
                // shared paints. An IOException, such as a missing SLD asset, is ignored and the
                // current paints are kept.
                getStyles();
            } catch (IOException e) {
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                JSONObject properties = feature.getJSONObject("properties");
                JSONObject geom = feature.getJSONObject("geometry");
                JSONArray coords = geom.getJSONArray("coordinates");

                // Flattens all parts into one point list, so [[[0,0],[1,1]],[[2,2],[3,3]]] becomes
                // one line through four points, joining the end of one part to the start of the
                // next.
                if (geom.getString("type").equalsIgnoreCase("MultiLineString")) {
                    JSONArray lineArray = new JSONArray();
                    name = properties.getString(MainActivity.mapConfig.getLookupField(Title));
                    for (int j = 0; j < coords.length(); j++) {
                        for (int k = 0; k < ((JSONArray) coords.get(j)).length(); k++) {
                            lineArray.put(((JSONArray) coords.get(j)).get(k));
                        }
                    }
                    createPolyline(name, lineArray, properties);
                }

                // Not chained to the MultiLineString test, but a type matches only one of the
                // three comparisons, so each feature yields at most one layer; other types such as
                // Polygon are skipped.
                if (geom.getString("type").equalsIgnoreCase("LineString")) {
                    name = properties.getString(MainActivity.mapConfig.getLookupField(Title));
                    createPolyline(name, coords, properties);

                } else if (geom.getString("type").equalsIgnoreCase("Point")) {
                    name = properties.getString(MainActivity.mapConfig.getLookupField(Title));
                    createPoint(name, coords, properties);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void createJSONstring(InputStream is) {
        try {
            // Sizes the buffer from available() and does a single read, then closes the stream and
            // decodes the bytes as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void createPolyline(String name, JSONArray coords, JSONObject properties) throws JSONException {
        RSLine polyline = new RSLine(linePaint, AndroidGraphicFactory.INSTANCE, name, Title);

        // Points are appended to the list returned by getLatLongs, so they go straight into the
        // polyline.
        List<LatLong> coordinateList = polyline.getLatLongs();
        JSONArray coord;
        for (int i = 0; i < coords.length(); i++) {
            coord = coords.getJSONArray(i);
            // GeoJSON stores positions as [longitude, latitude]; [121.0, 14.5] becomes
            // LatLong(14.5, 121.0).
            coordinateList.add(new LatLong(coord.getDouble(1), coord.getDouble(0)));
        }

        setAttributes(properties, polyline);

        layerList.add(polyline);

    }

    private void createPoint(String name, JSONArray coords, JSONObject properties) throws JSONException {

        // Radius 10 with the same paint for fill and stroke; the coordinates are swapped as for
        // lines.
        RSPoint point = new RSPoint(new LatLong(coords.getDouble(1), coords.getDouble(0)), 10, pointPaint, pointPaint, name, Title);

        setAttributes(properties, point);

        layerList.add(point);
    }

    /**
     * Needs parseJSON to have run first. A layer the layer manager rejects is logged and skipped,
     * so the remaining layers are still added.
     */
    public void drawOverlays(MapView oMap) {
        mapView = oMap;
        for (Object layer : layerList) {
            if (layer instanceof RSLine) {
                ((RSLine) layer).setVisible(MainActivity.mapConfig.getVisible(Title));
                try {
                    mapView.getLayerManager().getLayers().add(((RSLine) layer));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (layer instanceof RSPoint) {
                ((RSPoint) layer).setVisible(MainActivity.mapConfig.getVisible(Title));
                try {
                    mapView.getLayerManager().getLayers().add(((RSPoint) layer));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Updates every built layer and saves the state in mapConfig under this title, so a later
     * drawOverlays uses it too.
     */
    public void setVisible(boolean visible) {
        for (Object feature : layerList) {
            if (feature instanceof RSLine) {
                ((RSLine) feature).setVisible(visible);
            } else if (feature instanceof RSPoint) {
                ((RSPoint) feature).setVisible(visible);
            }
        }
        this.visible = visible;
        MainActivity.mapConfig.setVisible(Title, visible);
    }

    public boolean isVisible() {
        return this.visible;
    }

    public String getTitle() {
        return Title;
    }

    /**
     * Walks the whole SLD document and applies every CssParameter in order, so a later parameter
     * overrides an earlier one of the same kind.
     */
    private void getStyles() throws IOException, XmlPullParserException {

        // Get a factory, ensuring that it is namespace aware
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        selectSLD(xpp);

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if(xpp.getName().equals("CssParameter")) {
                    readCssParameter(xpp);
                }
            }
            eventType = xpp.next();
        }
        System.out.println("End document");
    }



    private void readCssParameter(XmlPullParser xpp) throws IOException, XmlPullParserException {
        // Checks only the first attribute of the tag. A stroke colour goes to both paints, while a
        // width goes only to the line paint, so points keep their width.
        if (xpp.getAttributeValue(0).equals("stroke")) {
            String color = xpp.nextText();
            linePaint.setColor(Color.parseColor(color));
            pointPaint.setColor(Color.parseColor(color));
        } else if (xpp.getAttributeValue(0).equals("width")) {
            float width = Float.parseFloat(xpp.nextText());
            linePaint.setStrokeWidth(width);
        }
    }

    private void selectSLD(XmlPullParser xpp) throws IOException, XmlPullParserException {
        // Falls back to the splash screen's context when MainActivity.Context is null, so layers
        // can be parsed before the main screen exists.
        InputStream is = (MainActivity.Context) != null ?
                (MainActivity.Context).getAssets().open(MainActivity.mapConfig.getSLDFile(Title)) :
                        SplashScreenActivity.context.getAssets().open(MainActivity.mapConfig.getSLDFile(Title));
        if (is != null) {
            xpp.setInput(is, null);
        }
    }

    /**
     * Each property is optional: a missing key keeps its default, an empty string or 0 for the
     * completion percentage, so features with partial attributes still load.
     */
    private void setAttributes(JSONObject properties, Object feature) throws JSONException {
        String contractor = "";
        try {
            contractor = properties.getString("Contractor");
        } catch (org.json.JSONException e) {
        }
        String dateStarted = "";
        try {
            dateStarted = properties.getString("Project_Start_Date");
        } catch (org.json.JSONException e) {}
        String completeDate = "";
        try {
            completeDate = properties.getString("Project_Completed_Date");
        } catch (org.json.JSONException e) {
        }
        String cost = "";
        try {
            cost = properties.getString("Contract_Cost");
        } catch (org.json.JSONException e) {
        }
        String consultant = "";
        try {
            consultant = properties.getString("Construction_Consultant");
        } catch (org.json.JSONException e) {
        }
        String office = "";
        try {
            office = properties.getString("IMP_Office");
        } catch (org.json.JSONException e) {
        }
        String fundSource = "";
        try {
            fundSource = properties.getString("Funding_Source");
        } catch (org.json.JSONException e) {
        }
        int percentComplete = 0;
        try {
            // getInt accepts a number or a numeric string; anything else leaves 0.
            percentComplete = properties.getInt("Percentage_Physical_Completion");
        } catch (org.json.JSONException e) {
        }
        String length = "";
        try {
            length = properties.getString("Length_KM");
        } catch (org.json.JSONException e) {
        }
        String batch = "";
        try {
            batch = properties.getString("Batch");
        } catch (org.json.JSONException e) {
        }
        String userGroup = "";
        try {
            userGroup = properties.getString("Allocated_User_Group");
        } catch (org.json.JSONException e) {
        }

        if (feature instanceof RSLine) {
            ((RSLine) feature).setContractor(contractor);
            ((RSLine) feature).setDateStarted(dateStarted);
            ((RSLine) feature).setCompleteDate(completeDate);
            ((RSLine) feature).setCost(cost);
            ((RSLine) feature).setConsultant(consultant);
            ((RSLine) feature).setOffice(office);
            ((RSLine) feature).setFundSource(fundSource);
            ((RSLine) feature).setPercentComplete(percentComplete);
            ((RSLine) feature).setLength(length);
            ((RSLine) feature).setBatch(batch);
            ((RSLine) feature).setUserGroup(userGroup);
        } else if (feature instanceof RSPoint) {
            ((RSPoint) feature).setContractor(contractor);
            ((RSPoint) feature).setDateStarted(dateStarted);
            ((RSPoint) feature).setCompleteDate(completeDate);
            ((RSPoint) feature).setCost(cost);
            ((RSPoint) feature).setConsultant(consultant);
            ((RSPoint) feature).setOffice(office);
            ((RSPoint) feature).setFundSource(fundSource);
            ((RSPoint) feature).setPercentComplete(percentComplete);
            ((RSPoint) feature).setLength(length);
            ((RSPoint) feature).setBatch(batch);
            ((RSPoint) feature).setUserGroup(userGroup);
        }
    }
}
