package com.lanlelio.lanlelio_openroads.util;

import java.io.PrintWriter;

/**
 * Settings for one map layer, written out as a JSON object by save.
 */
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
     * Package-private, so only classes in this package create instances.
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
     * Every value is written as a JSON string, including Visible ("true"/"false"). A null field
     * appears as "null" in quotes. The SLD key holds SLDfile.
     */
    public void save(PrintWriter pWriter){
        pWriter.println("{");
        pWriter.println("\"Type\": \"Layer\",");
        pWriter.println("\"Title\": \"" + this.title + "\",");
        pWriter.println("\"Visible\": \"" + this.visible + "\",");
        pWriter.println("\"URL\": \"" + this.URL + "\",");
        pWriter.println("\"FilePath\": \"" + this.filePath + "\",");
        pWriter.println("\"LookupField\": \"" + this.lookupField + "\",");
        pWriter.println("\"FilterField\": \"" + this.filterField + "\",");
        pWriter.println("\"FilterValue\": \"" + this.filterValue + "\",");
        pWriter.println("\"SLD\": \"" + this.SLDfile + "\"");
        // No newline or comma follows the closing brace, so the caller writes any separator
        // between objects.
        pWriter.print("}");
    }
}
