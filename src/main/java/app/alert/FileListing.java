/*
 * Holds one directory listing: its files, display names possibly led by "..", and the listed path.
 */
package app.alert;

import java.io.File;

public class FileListing {
    File[] files;
    String[] names;
    String path;
}
