/*
 * Reads an integer from a text file, either the value after "title: " on the first line containing
 * it, or the whole first line. Every failure, whether opening, reading or parsing, is logged and
 * turned into a null result rather than thrown.
 */
package app.alert;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;

public abstract class SysReader {

    /**
     * Stops at the first line containing "title: ", even if its value is empty or not a number.
     * The value is everything after that text to the end of the line, so trailing text makes
     * parsing fail and gives null. Example: title "Cpus" and line "Max Cpus: 4" give 4.
     */
    public static Integer readKeyedInt(File system, String title) {
        Integer result = null;
        try (FileReader reader = new FileReader(system);
             BufferedReader buffer = new BufferedReader(reader)) {
            String line = buffer.readLine();
            while (line != null) {
                if (line.contains(title + ": ")) {
                    if (line.indexOf(title + ": ") + (title + ": ").length() < line.length()) {
                        String rawValue = line.substring(line.indexOf(title + ": ")
                                + (title + ": ").length());
                        try {
                            result = Integer.parseInt(rawValue);
                        } catch (NumberFormatException w) {
                            Log.w("RedAlertWallpaper:SysReader",
                                    "Failed to read Attr-Value - " + w.getMessage());
                        }
                    }
                    break;
                }
                line = buffer.readLine();
            }
        } catch (Exception e) {
            Log.w("RedAlertWallpaper:SysReader",
                    "Failed to read Attr-Value - " + e.getMessage());
        }
        return result;
    }

    /**
     * Parses the entire first line, so any surrounding whitespace yields null, and an empty file
     * yields null as well.
     */
    public static Integer readIntLine(File system) {
        Integer result = null;
        String stringResult = null;
        try (FileInputStream fstream = new FileInputStream(system);
             DataInputStream rawStream = new DataInputStream(fstream)) {
            stringResult = rawStream.readLine();
        } catch (Exception e) {
            Log.w("RedAlertWallpaper:SysReader",
                    "Failed to read OneLine-Value - " + e.getMessage());
            e.printStackTrace();
        }
        if (stringResult != null) {
            try {
                result = Integer.parseInt(stringResult);
            } catch (NumberFormatException w) {
                Log.w("RedAlertWallpaper:SysReader",
                        "Failed to read OneLine-Value - " + w.getMessage());
            }
        }
        return result;
    }

}
