/*
 * Loads the map configuration once, when the object is built, from RS_JSON/layers.cfg on external
 * storage. It fills three maps: layer settings keyed by title, filter names to filter values, and
 * basemaps keyed by name. The getters and setters read and change these maps in memory only, and
 * saveConfig writes all three sections back to the same file. updateOverlay adds an OGC filter to
 * a layer's URL and downloads it with getJSON. It then writes the result to the layer's file and
 * refreshes or adds the matching JSONFile in the shared MainActivity.projLayers list.
 */
package com.lanlelio.lanlelio_openroads.util;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lanlelio.lanlelio_openroads.ui.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapConfigFile {

	/**
	 * Raw text of layers.cfg. It stays null when reading fails, and parseConfigFile checks for
	 * that.
	 */
	private String json;
    /**
     * Property name put into the filter of every overlay except "Tasks". saveConfig writes it back
     * as Filter.Field.
     */
    private String filterField;
    private List filterValues;
	/**
	 * Layer settings keyed by Title. A later layer with the same Title replaces an earlier one.
	 */
	private Map<String, LayerConfig> layerConfigs = new HashMap<String, LayerConfig>();
    /**
     * A TreeMap keeps filter names in sorted order. Index i of getFilterNames therefore matches
     * index i of getFilterValues.
     */
    private Map<String, String> filterList = new TreeMap<String,String>();
    /**
     * Basemaps keyed by Name. As a HashMap it gives getBasemapNames no fixed order.
     */
    private Map<String,Basemap> basemaps = new HashMap<String,Basemap>();

	/**
	 * Failures in either step are only printed, so a bad or missing file leaves an object with
	 * empty maps.
	 */
	public MapConfigFile() {		
		readJSONFile();
		parseConfigFile();
	}
	
	/**
	 * The buffer is sized from available() and filled by one read call. On any IOException, json
	 * stays null.
	 */
	private void readJSONFile() {
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(
					new File(Environment.getExternalStorageDirectory() + "/RS_JSON/layers.cfg")));
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A missing key or wrong type throws JSONException, which ends parsing at that point. Entries
	 * already added stay. For example, without a "Filter" object the layers load, but filterField
	 * stays null and no basemaps are read.
	 */
	private void parseConfigFile() {
		// No file was read: the config stays empty.
		if (json == null) return;
		try {
            JSONObject file = new JSONObject(json);

            JSONArray layers = file.getJSONArray("Layers");
			for(int i = 0; i < layers.length(); i++) {
				JSONObject layer = layers.getJSONObject(i);
				LayerConfig layerCon = new LayerConfig();
				
				String title = layer.getString("Title");
				layerCon.setTitle(title);
				
				// Visible is stored as a string. parseBoolean gives true only for "true" in any
				// case, and false for anything else.
				layerCon.setVisible(Boolean.parseBoolean(layer.getString("Visible")));
				
				layerCon.setURL(layer.getString("URL"));
				
				layerCon.setFilePath(layer.getString("FilePath"));
				
				layerCon.setLookupField(layer.getString("LookupField"));
				
				layerCon.setSLDfile(layer.getString("SLD"));
				
				layerConfigs.put(title, layerCon);
			}

            // Filter holds the field name and an array of Name/Value pairs. Sorting comes from the
            // TreeMap, not from file order.
            JSONObject filter = file.getJSONObject("Filter");
            filterField = filter.getString("Field");
            JSONArray values = filter.getJSONArray("Values");
            for (int i=0;i<values.length();i++){
                JSONObject value = values.getJSONObject(i);
                filterList.put(value.getString("Name"),value.getString("Value"));
            }

            JSONArray basemapArray = file.getJSONArray("Maps");
            for (int i=0;i<basemapArray.length();i++){
                JSONObject map = basemapArray.getJSONObject(i);
                Basemap basemap = new Basemap(map.getString("Name"),map.getString("URL"),map.getString("FilePath"));
                basemaps.put(map.getString("Name"),basemap);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sorted alphabetically. saveConfig and updateAllOverlays visit layers in this order.
	 */
	public String[] getLayerNames() {
		String[] names = new String[layerConfigs.size()];
		layerConfigs.keySet().toArray(names);
		Arrays.sort(names);
		return names;
	}
	
	/**
	 * This getter and the per-layer ones below call the map lookup's result directly. A title that
	 * is not in the config throws NullPointerException.
	 */
	public String getUrl(String layer) {
		return layerConfigs.get(layer).getURL();
	}
	
	public boolean getVisible(String layer) {
		return layerConfigs.get(layer).isVisible();
	}

    public String getLookupField(String layer) {return layerConfigs.get(layer).getLookupField();}

	public String getFilePath(String layer) { return layerConfigs.get(layer).getFilePath();}
	
	public String getSLDFile(String layer) {
		return layerConfigs.get(layer).getSLDfile();
	}

    public String getFilterField() { return filterField;}

    public String[] getFilterValues() {
        String[] values = new String[filterList.size()];
        filterList.values().toArray(values);
        return values;
    }

    public String[] getFilterNames() {
        String[] names = new String[filterList.size()];
        filterList.keySet().toArray(names);
        return names;
    }

    public String[] getBasemapNames(){
        String[] names = new String[basemaps.size()];
        basemaps.keySet().toArray(names);
        return names;
    }

    public String[] getBasemapValues(){
        String[] names = new String[basemaps.size()];
        basemaps.keySet().toArray(names);
        return names;
    }

    /**
     * Returns null for a name that has no basemap.
     */
    public Basemap getBasemap(String key){
        return basemaps.get(key);
    }

	public void setVisible(String layer, boolean visibility) {
		layerConfigs.get(layer).setVisible(visibility);
	}
	
	public void setURL(String url) {
	}

    /**
     * Changes only the in-memory flag. It reaches the file only when saveConfig runs.
     */
    public void toggleVisibility(String layer){
        setVisible(layer,!getVisible(layer));
    }

    /**
     * Rebuilds layers.cfg in full from memory, replacing its old content. The JSON is written by
     * hand with the same keys parseConfigFile reads. LayerConfig.save and Basemap.save each write
     * one array element. A comma is printed before every element except the first.
     */
    public void saveConfig(){
        File file = new File(Environment.getExternalStorageDirectory() + "/RS_JSON/layers.cfg");
        PrintWriter pWriter;
        try {
            pWriter = new PrintWriter(file);
            pWriter.print("{");

            pWriter.println("\"Layers\": [");
            boolean first = true;
            for (String key : getLayerNames()){
                if (!first){
                    pWriter.print(",");
                }
                LayerConfig layer = layerConfigs.get(key);
                layer.save(pWriter);
                first = false;
            }
            pWriter.println("],");

            pWriter.println("\"Filter\":{");
            pWriter.println("\"Field\":" + JSONObject.quote(filterField) + ",");
            pWriter.println("\"Values\":[");
            first = true;
            for (String key : getFilterNames()){
                if (!first){
                    pWriter.print(",");
                }
                pWriter.println("{");
                pWriter.println("\"Name\":" + JSONObject.quote(key) + ",");
                pWriter.println("\"Value\":" + JSONObject.quote(filterList.get(key)));
                pWriter.println("}");
                first = false;
            }
            pWriter.println("]");
            pWriter.println("},");

            pWriter.println("\"Maps\": [");
            first = true;
            for (String key : getBasemapNames()){
                if (!first){
                    pWriter.print(",");
                }
                Basemap base = basemaps.get(key);
                base.save(pWriter);
                first = false;
            }
            pWriter.println("]");
            pWriter.println("}");
            pWriter.flush();
            pWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first layer that fails, in sorted order, so later layers are not updated and
     * false is returned.
     */
    public boolean updateAllOverlays(){
        for (String overlay : getLayerNames()){
            if (!updateOverlay(overlay)){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when non-empty JSON was downloaded, written to disk and loaded into
     * projLayers. Otherwise it returns false and the old file is left alone.
     */
    public boolean updateOverlay(String overlay){
        LayerConfig conf = layerConfigs.get(overlay);
        String url = conf.getURL();

        // "Tasks" is filtered to features whose Status equals Assigned and whose
        // LanleLio_Contributor_Assigned equals the RS username. Every other layer is filtered on
        // filterField.
        if (overlay.equals("Tasks")){
            String filter = "&filter=%3CFilter+xmlns=%22http://www.opengis.net/ogc%22%3E%3CAnd%3E%3CPropertyIsEqualTo%3E%3CPropertyName%3EStatus%3C/PropertyName%3E%3CLiteral%3EAssigned%3C/Literal%3E%3C/PropertyIsEqualTo%3E%3CPropertyIsEqualTo%3E%3CPropertyName%3ELanleLio_Contributor_Assigned%3C/PropertyName%3E%3CLiteral%3E" + Uri.encode(TextUtils.htmlEncode(Config.getUsernameRS())) + "%3C/Literal%3E%3C/PropertyIsEqualTo%3E%3C/And%3E%3C/Filter%3E";
            url = url + filter;
        } else {
            String filter = "&filter=%3CFilter+xmlns=%22http://www.opengis.net/ogc%22%3E";
            filter = filter + "%3CPropertyIsEqualTo%3E";
            filter = filter + "%3CPropertyName%3E{ff}%3C/PropertyName%3E";
            filter = filter + "%3CLiteral%3E{fv}%3C/Literal%3E";
            filter = filter + "%3C/PropertyIsEqualTo%3E";
            filter = filter + "%3C/Filter%3E";

            // The {ff} and {fv} placeholders are filled only after the whole URL-encoded OGC
            // filter has been built. The value is escaped for XML and then for the URL.
            filter = filter.replace("{ff}",filterField);
            filter = filter.replace("{fv}",Uri.encode(TextUtils.htmlEncode(Config.getOverlayFilterValue())));

            url = url + filter;
        }

        // The configured FilePath is added directly to the storage path, so it needs its own
        // leading separator.
        File file = new File(Environment.getExternalStorageDirectory() + conf.getFilePath());
        FileWriter writer;
        try {
            String json = getJSON(url);
            // null means the request failed or the server did not answer 200. An empty string
            // means nothing was read. The file is opened, and so emptied, only when there is a
            // layer to write.
            if (json != null && !json.isEmpty()) {
                writer = new FileWriter(file);
                try {
                    writer.write(json);
                    writer.flush();
                } finally {
                    writer.close();
                }
                Log.d("JSON_UPDATE", "saved file " + conf.getTitle());

                boolean fileonmap = false;

                // MainActivity.projLayers is a static list shared with the UI. The first entry
                // whose title equals the overlay name is reparsed in place. If there is none, a
                // new parsed JSONFile is appended.
                for (JSONFile jFile : MainActivity.projLayers){
                    if (jFile.getTitle().equals(overlay)){
                        jFile.setJSON(json);
                        jFile.parseJSON();
                        fileonmap = true;
                        break;
                    }
                }

                if(!fileonmap){
                    JSONFile jFile = new JSONFile(json,overlay);
                    jFile.parseJSON();
                    MainActivity.projLayers.add(jFile);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

	// Returns null when the server answers with a status other than 200 or the request fails
	public String getJSON(String urlString) {
		// Lines are appended without separators. After an exception nothing read so far is
		// returned.
		StringBuilder builder = new StringBuilder();
		// A new client is made for each call, and the finally block shuts it down.
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlString);
		
		try {
		    HttpResponse response = client.execute(httpGet);
		    StatusLine statusLine = response.getStatusLine();
		    int statusCode = statusLine.getStatusCode();
		    if (statusCode == HttpStatus.SC_OK) {
		        HttpEntity entity = response.getEntity();
		        InputStream content = entity.getContent();
		        // InputStreamReader with no charset decodes with the platform default.
		        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		        String line;
		        while ((line = reader.readLine()) != null) {
		            builder.append(line);
		        }
		    } else {
		        Log.e(MainActivity.class.toString(), "Failed to get JSON object");
		        return null;
		    }
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
		    return null;
		} catch (IOException e) {
		    e.printStackTrace();
		    return null;
		} finally {
		    // Closes the connection and so the response stream.
		    client.getConnectionManager().shutdown();
		}
		
		return builder.toString();
	}
}
