/*
 * Keeps up to valueCount byte streams per key as plain files; they are read through Snapshot and
 * written through Editor. An Editor writes each value into its own uniquely named temporary file,
 * and commit renames those files onto the final names. After each commit, trimToSize deletes files
 * by age. The editing set, guarded by the instance lock, allows one open Editor per key in this
 * instance only; another instance sharing the directory has its own set.
 */
package com.rallavan.util.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A journal-less disk cache: each value is a file "<key>.<index>" in the directory, written to a
 * temporary file and renamed into place on commit. File modification times give the LRU order
 * (reads touch them); after a commit the oldest files are deleted until the total is within
 * maxSize. Keys that are not safe file names are stored under their SHA-1. As the directory holds
 * all the state, several instances may share it, and flush/close have nothing to write.
 */
public final class DiskLruCache {

    /**
     * Keys of 1 to 120 letters, digits, '+', '.', '_' or '-' are used as file names directly, so
     * "abc" is stored as "abc.0"; a key such as one with '/' or ':' is hashed instead.
     */
    private static final Pattern SAFE_KEY = Pattern.compile("[A-Za-z0-9+._-]{1,120}");
    /**
     * Files with this suffix belong to an edit in progress; they are neither counted toward the
     * size nor evicted.
     */
    private static final String TEMP_SUFFIX = "~tmp";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private final Set<String> editing = new HashSet<String>();

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it if needed; appVersion is not used.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be > 0");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create cache directory " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        // Trimming on open applies a maxSize smaller than what is already on disk right away.
        cache.trimToSize();
        return cache;
    }

    public synchronized Snapshot get(String key) throws IOException {
        // A key with any index file missing is a miss. With valueCount 2 and only "key.0" present,
        // the stream already opened is closed and null is returned.
        InputStream[] ins = new InputStream[valueCount];
        long now = System.currentTimeMillis();
        try {
            for (int i = 0; i < valueCount; i++) {
                File file = valueFile(key, i);
                ins[i] = new FileInputStream(file);
                // Touching the modification time is what moves a read entry to the newest end of
                // the LRU order; a failed setLastModified is ignored.
                file.setLastModified(now);
            }
        } catch (FileNotFoundException e) {
            closeAll(ins);
            return null;
        }
        // The caller owns the returned streams and must close the Snapshot.
        return new Snapshot(ins);
    }

    /**
     * An editor for key, or null while another edit of the same key is in progress.
     */
    public synchronized Editor edit(String key) throws IOException {
        // A second edit of a key that is still open returns null; the key is released only when
        // commit or abort reaches finish.
        if (!editing.add(key)) {
            return null;
        }
        // mkdirs again because delete() may have removed the directory since open.
        directory.mkdirs();
        return new Editor(key);
    }

    public synchronized boolean remove(String key) throws IOException {
        boolean removed = false;
        for (int i = 0; i < valueCount; i++) {
            // The |= runs every delete, so all indices are removed; the result is true if at least
            // one file existed and was deleted.
            removed |= valueFile(key, i).delete();
        }
        return removed;
    }

    /**
     * Deletes every cached file and the directory.
     */
    public synchronized void delete() throws IOException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        // Removing the directory works only if every file delete above succeeded; a later edit
        // recreates the directory.
        directory.delete();
    }

    public void flush() throws IOException {
        // Every commit is already a complete file.
    }

    public void close() throws IOException {
        // No journal or open files to close.
    }

    private File valueFile(String key, int index) {
        return new File(directory, fileName(key) + "." + index);
    }

    private static String fileName(String key) {
        if (SAFE_KEY.matcher(key).matches()) {
            return key;
        }
        try {
            // SHA-1 gives 20 bytes, printed as 40 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1 and UTF-8, so reaching either catch means the
            // runtime itself is broken.
            throw new AssertionError(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private synchronized void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            if (!file.getName().endsWith(TEMP_SUFFIX)) {
                size += file.length();
            }
        }
        if (size <= maxSize) {
            return;
        }
        // Oldest first, so the loop below evicts the least recently written or read files.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long la = a.lastModified();
                long lb = b.lastModified();
                // Explicit comparisons instead of subtracting and casting to int, which could
                // overflow for distant timestamps.
                return la < lb ? -1 : (la == lb ? 0 : 1);
            }
        });
        // Example with maxSize 100 and files of 60 (oldest), 30 and 40 bytes: size 130 exceeds the
        // limit, the 60-byte file goes, 70 fits, and the loop stops. Files are evicted one by one,
        // so a key can lose one index and then read as a miss in get.
        for (File file : files) {
            if (size <= maxSize) {
                break;
            }
            if (!file.getName().endsWith(TEMP_SUFFIX)) {
                long length = file.length();
                // The size is reduced only when the delete really happened, so a file that cannot
                // be deleted makes the loop try the next oldest one.
                if (file.delete()) {
                    size -= length;
                }
            }
        }
    }

    private static void closeAll(InputStream[] ins) {
        for (InputStream in : ins) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public final class Snapshot {

        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        public void close() {
            closeAll(ins);
        }
    }

    public final class Editor {

        private final String key;
        private final File[] tempFiles = new File[valueCount];
        private final OutputStream[] outs = new OutputStream[valueCount];
        private boolean done;

        private Editor(String key) {
            this.key = key;
        }

        /**
         * An unbuffered stream to the value at index; commit closes it.
         */
        public OutputStream newOutputStream(int index) throws IOException {
            // Asking for the same index again returns the stream already open, not a new temporary
            // file.
            if (outs[index] == null) {
                // The thread id and nanoTime make the temporary name unique, so editors in
                // different instances sharing the directory do not write into the same file.
                tempFiles[index] = new File(directory, fileName(key) + "." + index + "."
                        + Thread.currentThread().getId() + "." + System.nanoTime() + TEMP_SUFFIX);
                outs[index] = new FileOutputStream(tempFiles[index]);
            }
            return outs[index];
        }

        public void commit() throws IOException {
            // After commit or abort, further calls do nothing.
            if (done) {
                return;
            }
            try {
                // Streams are closed before renaming so that all written bytes reach the file
                // first. An index never opened keeps whatever file it already had.
                closeOutputs();
                for (int i = 0; i < valueCount; i++) {
                    if (tempFiles[i] != null) {
                        File target = valueFile(key, i);
                        if (!tempFiles[i].renameTo(target)) {
                            throw new IOException("Cannot rename " + tempFiles[i] + " to " + target);
                        }
                    }
                }
            } finally {
                // finish runs even when a rename fails: it deletes any temporary files still
                // present and frees the key for another edit.
                finish();
            }
            // Trimming is outside the try, so it runs only after every rename succeeded.
            trimToSize();
        }

        public void abort() throws IOException {
            if (done) {
                return;
            }
            try {
                closeOutputs();
            } finally {
                finish();
            }
        }

        private void closeOutputs() throws IOException {
            for (OutputStream out : outs) {
                if (out != null) {
                    out.close();
                }
            }
        }

        private void finish() {
            done = true;
            for (File temp : tempFiles) {
                if (temp != null) {
                    temp.delete();
                }
            }
            // Editor methods are not synchronized, but the editing set is guarded by the cache's
            // lock, so it is taken here.
            synchronized (DiskLruCache.this) {
                editing.remove(key);
            }
        }
    }
}
