/*
 * All three extract entry points funnel into unzip with a name prefix, a flat flag and an
 * overwrite flag. An empty prefix matches every entry. The byte helpers work wholly in memory and
 * share readAll to drain their inflating streams.
 */
package app.util2;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip archive extraction, and in-memory compression: compress/decompress are gzip (request
 * bodies marked gzip), encode/decode are zlib deflate (local task files).
 * Entries whose path would leave the target directory are refused.
 */
public class ArchiveExtractor {

    /**
     * Extracts the whole zip into destDir; with overwrite false, files already there are kept.
     * False when the archive cannot be read or a file cannot be written.
     */
    public boolean extract(String zipPath, String destDir, boolean overwrite) {
        return unzip(zipPath, destDir, "", false, overwrite);
    }

    /** Extracts the entries under prefix (e.g. a lib/&lt;abi&gt;/ folder) flat into destDir. */
    public static boolean extractByPrefix(String zipPath, String destDir, String prefix, String fileName) {
        LOG.I("ArchiveExtractor", "extract " + prefix + " of " + fileName + " to " + destDir);
        return unzip(zipPath, destDir, prefix, true, true);
    }

    /** Extracts the folder (e.g. "assets") with its path into destDir. */
    public static boolean extractFolder(String zipPath, String destDir, String folder) {
        // The trailing slash keeps "assets" from also matching entries under "assets2/".
        return unzip(zipPath, destDir, folder.endsWith("/") ? folder : folder + "/", false, true);
    }

    private static boolean unzip(String zipPath, String destDir, String prefix, boolean flat, boolean overwrite) {
        // A missing archive or a null target fails before the archive is opened.
        if (!FILE.isExist(zipPath) || destDir == null) return false;
        ZipFile zip = null;
        try {
            File dest = new File(destDir);
            // The trailing separator stops a sibling such as /data/x2 from passing a prefix test
            // against /data/x.
            String destCanon = dest.getCanonicalPath() + File.separator;
            zip = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!name.startsWith(prefix)) continue;
                if (flat) {
                    if (entry.isDirectory()) continue;
                    // Only the last path segment is kept, e.g. "lib/arm64-v8a/libfoo.so" becomes
                    // "libfoo.so". Entries with equal file names write to the same file.
                    name = name.substring(name.lastIndexOf('/') + 1);
                }
                File out = new File(dest, name);
                // Directory entries get a separator appended, so an entry resolving to the target
                // folder itself still matches. With dest /data/x, entry "../y" resolves to /data/y
                // and is refused.
                if (!(out.getCanonicalPath() + (entry.isDirectory() ? File.separator : "")).startsWith(destCanon)) {
                    LOG.E("ArchiveExtractor", "entry outside target: " + entry.getName());
                    // A refusal aborts the whole extract, and files written from earlier entries
                    // stay on disk.
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // An existing file is skipped, not compared.
                if (out.exists() && !overwrite) continue;
                if (!FILE.copy(zip.getInputStream(entry), out.getAbsolutePath())) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** gzip; null on failure */
    public static byte[] compress(byte[] data) {
        if (data == null) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            OutputStream out = new GZIPOutputStream(bos);
            out.write(data);
            // close writes the gzip trailer, so it must come before toByteArray or the bytes would
            // be incomplete.
            out.close();
            return bos.toByteArray();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** gunzip; null on failure */
    public static byte[] decompress(byte[] data) {
        if (data == null) return null;
        try {
            return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** zlib deflate; null on failure */
    public static byte[] encode(byte[] data) {
        if (data == null) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            OutputStream out = new DeflaterOutputStream(bos);
            out.write(data);
            // Closing finishes the deflate stream before the bytes are read.
            out.close();
            return bos.toByteArray();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** zlib inflate; null on failure */
    public static byte[] decode(byte[] data) {
        if (data == null) return null;
        try {
            return readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream; with a non-empty buffer it does not return 0.
            while ((len = in.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        } finally {
            // The source stream is closed even when inflating fails partway.
            FILE.close(in);
        }
    }
}
