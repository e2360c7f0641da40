/*
 * Extracts a zip archive entry by entry through ZipInputStream. Every entry name goes through
 * resolveEntry, which rejects paths whose canonical form leaves the destination folder.
 */
package com.selbefen.go_play.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Decompression files
 */
public class ZipUtils {

    /**
     * Extracts every entry under destDir and creates parent folders as needed. An entry that
     * resolves outside destDir aborts with an IOException.
     */
    public static void unzip(String zipPath, String destDir)
            throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipPath));
        ZipEntry zipEntry;
        String name;
        File file;
        FileOutputStream fileOutputStream;
        int bytesRead;
        byte buf[] = new byte[1024];
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            name = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                // Directory entry names end in "/", which is stripped before resolving; mkdirs
                // then creates the folder and any missing parents.
                name = name.substring(0, name.length() - 1);
                file = resolveEntry(destDir, name);
                file.mkdirs();
            } else {
                file = resolveEntry(destDir, name);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
                fileOutputStream = new FileOutputStream(file);
                // read returns -1 at the end of the current entry, not the end of the archive, so
                // each file gets only its own bytes.
                while ((bytesRead = zipInputStream.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, bytesRead);
                    fileOutputStream.flush();
                }
                fileOutputStream.close();
            }
        }
        zipInputStream.close();

    }

    private static File resolveEntry(String destDir, String name) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so an entry like "../x" resolves to a
        // path outside basePath and is rejected.
        String basePath = new File(destDir + File.separator).getCanonicalPath();
        File file = new File(destDir + File.separator + name);
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/out2" from passing as inside "/out";
        // the equality test allows an entry that names the folder itself.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + name);
        }
        return file;
    }
}
