/*
 * Extracts the file entries of a zip stream into a target directory. Before writing, it rejects
 * any entry whose resolved path falls outside that directory.
 */
package pl.com.norveno.android.libs.mapdata.db.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class DecompressHelper {
    private static final String TAG = DecompressHelper.class.getSimpleName();

    public static void unzip(InputStream zipInputStream, String targetDirectory)
            throws IOException {
        // The trailing separator makes plain concatenation with an entry name produce a path
        // inside the directory.
        if (!targetDirectory.endsWith(File.separator))
            targetDirectory += File.separator;

        // The canonical form ends with a separator, so a sibling such as "out2" cannot pass the
        // prefix check for "out".
        String canonicalTarget = new File(targetDirectory).getCanonicalPath();
        if (!canonicalTarget.endsWith(File.separator))
            canonicalTarget += File.separator;

        ZipInputStream zis = new ZipInputStream(zipInputStream);
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {

                // Directory entries are skipped and no parent folders are created. An entry inside
                // a subfolder therefore needs that folder to exist already, or FileOutputStream
                // throws.
                if (!ze.isDirectory()) {
                    File outFile = new File(targetDirectory + ze.getName());
                    if (!outFile.getCanonicalPath().startsWith(canonicalTarget)) {
                        throw new IOException("Zip entry outside target directory: " + ze.getName());
                    }
                    FileOutputStream fout = new FileOutputStream(outFile);
                    // The copy reads only up to the end of the current entry, because
                    // ZipInputStream reports end of stream at each entry boundary.
                    IOUtils.copy(zis, fout);
                    zis.closeEntry();
                    fout.close();
                }

            }
        } finally {
            // Closing the zip stream also closes the caller's input stream.
            zis.close();
        }

    }
}
