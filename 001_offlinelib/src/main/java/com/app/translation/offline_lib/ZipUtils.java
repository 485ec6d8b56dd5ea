/*
 * Extracts every entry of a zip archive under an output folder and reports progress to an
 * UnzipListener. onStart comes first, then onComplete once the last entry is written, or onError
 * with the IOException rethrown to the caller; onClose follows in either case. Entries are
 * streamed through a 1 KB buffer, and their parent folders are created as needed.
 */
package com.app.translation.offline_lib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    public static interface UnzipListener {
        public void onStart();
        public void onError();
        public void onComplete();
        public void onClose();
    }

    /**
     * @param zipPath the archive to unzip
     * @param outDir  the folder its entries are written to, keeping their paths
     * unzips the archive; a file that is not a zip archive throws
     */
    public static void unzipWithListener(String zipPath, String outDir, UnzipListener listener) throws IOException {
        listener.onStart();
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Archives may list files without any directory entry, as the tests' archives do,
                // so parent folders are made here before writing.
                file.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry);
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    byte[] buf = new byte[1024];
                    int size;
                    while ((size = in.read(buf)) != -1) {
                        out.write(buf, 0, size);
                    }
                }
            }
            listener.onComplete();
        } catch (IOException e) {
            // A file that is not a zip archive fails in the ZipFile constructor, and an entry
            // shorter than its recorded size fails while reading; both end up here.
            listener.onError();
            throw e;
        } finally {
            listener.onClose();
        }
    }
}
