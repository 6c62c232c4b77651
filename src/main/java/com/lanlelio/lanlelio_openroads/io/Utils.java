/*
 * Static file helpers: readFile loads a whole text file into one string, and getFileLengthMB
 * reports a file's size in megabytes.
 */
package com.lanlelio.lanlelio_openroads.io;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.MainActivity;
import com.lanlelio.lanlelio_openroads.util.Alerts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

// This class reads a file and converts it to a String
public abstract class Utils {
    public static String readFile(String filePath) {

        File file = new File(filePath);
        BufferedReader reader = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            // readLine strips the original line endings, so every line is rejoined with the
            // platform separator, and the result ends with a separator even if the file did not.
            String ls = System.getProperty("line.separator");

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }
            
            return stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On running out of memory, an alert is shown through MainActivity's static context,
            // and the method then falls through to return an empty string.
            Alerts.showAlertDialog(MainActivity.Context, R.string.error_file_too_big);
        } finally {
            // The reader is closed on every path, including the early return of the result.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Reached only after a caught failure, so an empty string comes back both for a failed
        // read and for an empty file.
        return "";
    }
    
    public static double getFileLengthMB(String filePath) {
        
        File file = new File(filePath);
        
        // 1048576 is 1024 × 1024, so a 5,242,880-byte file gives 5.0. A file that does not exist
        // has length 0 and gives 0.0.
        return  file.length() / 1048576.0;
    }
}
