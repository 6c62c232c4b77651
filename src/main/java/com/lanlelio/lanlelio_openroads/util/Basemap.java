package com.lanlelio.lanlelio_openroads.util;

import java.io.PrintWriter;

import org.json.JSONObject;

/**
 * Basemap entry with a name, a source URL and a local file path, written out as one JSON object.
 */
public class Basemap {
    private String Name;
    private String FilePath;
    private String URL;

    Basemap() {

    }

    /**
     * Argument order is name, URL, path, unlike the field order.
     */
    Basemap(String Name, String URL, String FilePath) {
        this.Name = Name;
        this.URL = URL;
        this.FilePath = FilePath;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getFileLocation() {
        return FilePath;
    }

    public void setFileLocation(String fileLocation) {
        this.FilePath = fileLocation;
    }

    /**
     * Writes the fields as a JSON object using the key names Name, URL and FilePath. Values are
     * escaped as JSON strings; an unset one is written as "".
     */
    public void save(PrintWriter pWriter) {
        pWriter.println("{");

        pWriter.println("\"Name\": " + JSONObject.quote(Name) + ",");
        pWriter.println("\"URL\": " + JSONObject.quote(URL) + ",");

        // The closing brace is printed without a line break, so commas or newlines between objects
        // are up to the caller.
        pWriter.println("\"FilePath\": " + JSONObject.quote(FilePath));

        // End JSON Object
        pWriter.print("}");
    }

}
