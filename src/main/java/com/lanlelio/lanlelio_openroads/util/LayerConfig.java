/*
 * Holds one map layer's settings as plain get/set properties and writes them out as a JSON object
 * tagged with the Type Layer.
 */
package com.lanlelio.lanlelio_openroads.util;

import java.io.PrintWriter;

import org.json.JSONObject;

public class LayerConfig {


    private String title;
    private boolean visible;
    private String URL;
    private String filePath;
    private String lookupField;
    private String SLDfile;
    private String filterField;
    private String filterValue;



    /**
     * Package-private, so only code in this package can create instances; every field starts null
     * or false until it is set.
     */
    LayerConfig(){
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getLookupField() {
        return lookupField;
    }

    public void setLookupField(String lookupField) {
        this.lookupField = lookupField;
    }

    public void setFilterField(String filterField) {
        this.filterField = filterField;
    }

    public String getFilterField() {
        return filterField;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String getFilterValue() {
        return this.filterValue;
    }

    public String getSLDfile() {
        return SLDfile;
    }

    public void setSLDfile(String SLDfile) {
        this.SLDfile = SLDfile;
    }

    /**
     * Every value is written as an escaped JSON string, including Visible ("true"/"false"). A null
     * field appears as "". The SLD key holds SLDfile.
     */
    public void save(PrintWriter pWriter){
        pWriter.println("{");
        pWriter.println("\"Type\": \"Layer\",");
        // JSONObject.quote escapes quotes and backslashes, so titles and paths that contain them
        // still give valid JSON.
        pWriter.println("\"Title\": " + JSONObject.quote(this.title) + ",");
        pWriter.println("\"Visible\": \"" + this.visible + "\",");
        pWriter.println("\"URL\": " + JSONObject.quote(this.URL) + ",");
        pWriter.println("\"FilePath\": " + JSONObject.quote(this.filePath) + ",");
        pWriter.println("\"LookupField\": " + JSONObject.quote(this.lookupField) + ",");
        pWriter.println("\"FilterField\": " + JSONObject.quote(this.filterField) + ",");
        pWriter.println("\"FilterValue\": " + JSONObject.quote(this.filterValue) + ",");
        pWriter.println("\"SLD\": " + JSONObject.quote(this.SLDfile));
        // The closing brace is printed without a newline, leaving the caller to add any comma or
        // line break between objects.
        pWriter.print("}");
    }
}
