/*
 * Extracts every entry of a zip file into a folder with zip4j, using the password when one is
 * given; a zip4j failure comes out as an unchecked RuntimeException wrapping the ZipException.
 */
package fe;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Unpacks material archives, which may be password protected.
 */
public final class Zip {

    private Zip() {
    }

    public static void unzip(String zipPath, String destDir, String password) {
        try {
            new ZipFile(zipPath, password == null ? null : password.toCharArray()).extractAll(destDir);
        } catch (ZipException e) {
            throw new RuntimeException(e);
        }
    }
}
