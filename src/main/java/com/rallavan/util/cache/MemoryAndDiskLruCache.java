/*
 * Two-tier cache: an in-memory LruCache weighted by each value's content length, with optional
 * write-through to a DiskLruCache that stores values by Java serialization under key.toString().
 * The disk tier is used only after enableDiskCache succeeds; until then every operation works on
 * memory alone. get checks memory, then disk, and returns a disk hit without copying it into
 * memory, while put writes disk first and memory second. Every public method except release is
 * synchronized on the instance, so both tiers are updated under one lock.
 */
package com.rallavan.util.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;
import com.rallavan.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static com.rallavan.util.Constants.DO_LOGGING;

@SuppressWarnings("WeakerAccess")
public class MemoryAndDiskLruCache<KeyT extends CharSequence, ValT extends ICacheValue> {

    /**
     * Values for the diskCacheStorageDevice argument of enableDiskCache; any value other than
     * DISK_CACHE_SDCARD selects internal storage.
     */
    public static final int DISK_CACHE_INTERNAL = 0;
    public static final int DISK_CACHE_SDCARD = 1;

    private static final String LOG_TAG = "Rallavan[Cache]";

    private final LruCache<KeyT, ValT> cache;
    protected final String name;
    /**
     * Null until enableDiskCache opens it; get, put, remove and clear use it only while
     * isDiskCacheEnabled is true.
     */
    private DiskLruCache diskCache;
    private boolean isDiskCacheEnabled;

    public MemoryAndDiskLruCache(Context context, String name) {
        this.name = name;
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass gives the per-app heap limit in megabytes, and one eighth of it in bytes
        // becomes the memory budget: 64 gives 1024*1024*64/8 = 8,388,608 bytes.
        final int memClass = am.getMemoryClass();
        int cacheSize = 1024 * 1024 * memClass / 8;
        // The product is zero only when the memory class is 0, and in that case 4 MB is used
        // instead.
        if (cacheSize == 0) cacheSize = 4 * 1024 * 1024;
        if (DO_LOGGING) Log.i(name, "Memory cache initializaed with size " + cacheSize);
		cache = new LruCache<KeyT, ValT>(cacheSize) {

            // Makes the LruCache budget a count of content bytes rather than entries; a negative
            // length makes LruCache throw IllegalStateException.
            @Override
            protected int sizeOf(KeyT key, ValT value) {
				return value.getContentLength();
            }

		};
    }

    /**
     * External storage is used only when SDCARD is requested, its cache dir exists and media is
     * mounted; every other case falls back to the internal cache dir. Returns false, leaving the
     * disk tier off, when that dir is null or opening fails.
     */
    public boolean enableDiskCache(Context context, int diskCacheStorageDevice) {
		Context applicationContext = context.getApplicationContext();

		File location = AndroidUtils.getExternalStoreCacheDir(context);
        long size;
        if (location != null && diskCacheStorageDevice == DISK_CACHE_SDCARD && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size = Constants.DISK_CACHE_SIZE_EXTERNAL;
        } else {
            location = applicationContext.getCacheDir();
            if (location == null) {
                isDiskCacheEnabled = false;
				return false;
            } else {
                size = Constants.DISK_CACHE_SIZE_INTERNAL;
            }
        }

        // Entries are placed in a subdirectory of the chosen cache dir, named from name with
        // whitespace removed.
        location = getRootDir(location);
		try {
			diskCache = DiskLruCache.open(location, Constants.DISK_CACHE_VERSION, Constants.DISK_CACHE_VALUE_ENTRIES_COUNT, size);
		} catch (IOException e) {
            if (DO_LOGGING) Log.e(LOG_TAG, "Failed creating disk cache", e);
            isDiskCacheEnabled = false;
			return false;
		}
        if (DO_LOGGING) Log.d(name, "enabled write through to " + location.getAbsolutePath());
        isDiskCacheEnabled = true;
		return true;
    }

    private File getRootDir(File location) {
        return new File(location, StringUtils.underscore(name.replaceAll("\\s", "")));
    }

    /**
     * Turns class-not-found and class-version errors into IOException so get treats them like any
     * other unreadable entry and deletes it. The finally block closes the snapshot on every path,
     * including failures.
     */
    @SuppressWarnings("unchecked")
    private ValT readValueFromDisk(DiskLruCache.Snapshot snapshot) throws IOException {
        ValT value;
        try {
            final ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
            value = (ValT) ois.readObject();
        } catch (ClassNotFoundException cnf) {
            throw new IOException("Disk cache object decoding failed");
        } catch (InvalidClassException e) {
            throw new IOException("Disk cache object is out of date");
        } finally {
            snapshot.close();
        }
        return value;
    }

    /**
     * Commits the entry only after writeObject succeeds; on IOException the edit is aborted and
     * the error is logged, not thrown, so put still stores the value in memory.
     */
    private void writeValueToDisk(DiskLruCache.Editor editor, ValT value) throws IOException {
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(editor.newOutputStream(0));
            os.writeObject(value);
            if (DO_LOGGING) Log.d(name, "Commiting value in editor");
            editor.commit();
        } catch (IOException e1) {
            if (DO_LOGGING) Log.w(name, "Failed writing to disk cache", e1);
            editor.abort();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    if (DO_LOGGING) Log.w(name, "Failed closing image disk cache editor object output stream");
                }
            }
        }
    }

    /**
     * Memory-only lookup that never reads the disk tier or deserializes anything.
     */
    public synchronized ValT getInMemory(KeyT key) {
        return cache.get(key);
    }

    public synchronized ValT get(KeyT key) {
        final ValT cached = cache.get(key);
        if (cached != null) {
            if (DO_LOGGING) Log.d(name, "MEM cache hit for " + key.toString());
            return cached;
        }
        if (DO_LOGGING) Log.d(name, "Is disk cache enabled? " + isDiskCacheEnabled);
        if (!isDiskCacheEnabled) {
            return null;
        }

        final String ckey = key.toString();
        ValT diskCached = null;
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(ckey);

            if (snapshot != null) {
                diskCached = readValueFromDisk(snapshot);
                if (diskCached == null) throw new IOException("Decoding cache hit on disk returned null");
            } else {
                if (DO_LOGGING) Log.d(name, "Snapshot is null for " + key);
            }
        } catch (IOException e) {
            try {
                boolean removed = diskCache.remove(ckey);
                if (DO_LOGGING) Log.w(name, "Failed decoding cache hit on disk, removed: " + removed, e);
            } catch (IOException e1) {
                if (DO_LOGGING) Log.w(name, "Failed removing disk cache for key " + key, e1);
            }
            return null;
        }
        if (DO_LOGGING) {
            if (diskCached == null) {
                Log.d(name, "DISK cache miss for " + key);
            } else {
                Log.d(name, "DISK cache hit for " + key);
            }
        }
        // A disk hit is not put into memory, so later gets for this key read the disk again until
        // put stores it.
        return diskCached;
    }

    /**
     * Disk failures, including a null editor from edit, are only logged. The return value is
     * LruCache.put's previous memory value and says nothing about what was on disk.
     */
    public synchronized ValT put(KeyT key, ValT value) {
		if (isDiskCacheEnabled) {
			final String ckey = key.toString();
			try {
				DiskLruCache.Editor editor = diskCache.edit(ckey);
                if (editor != null) {
                    writeValueToDisk(editor, value);
                } else {
                    if (DO_LOGGING) Log.d(name, "Disk cache edit returned null for " + key);
                }
			} catch (IOException e) {
                if (DO_LOGGING) Log.d(name, "Failed updating disk cache for " + key, e);
			}
		}
		return cache.put(key, value);
	}

	/**
	 * Returns only the memory-tier value, so a key held only on disk gives null even though its
	 * disk entry is deleted.
	 */
	public synchronized ValT remove(KeyT key) {
		ValT ret = removeKey(key);
        if (isDiskCacheEnabled) {
			final String ckey = key.toString();
            try {
				diskCache.remove(ckey);
            } catch (IOException e) {
                if (DO_LOGGING) Log.d(name, "Failed removing disk cache for " + key, e);
            }
        }
        return ret;
	}

    private ValT removeKey(KeyT key) {
        return cache.remove(key);
    }

    public synchronized void clear() {
        // Clears the disk too whenever the disk tier is enabled.
        this.clear(isDiskCacheEnabled);
    }

    public synchronized void clear(boolean clearDisk) {
		// Memory is always emptied; the disk is deleted only when requested and enabled, and
		// delete failures are only logged.
		cache.evictAll();
        if (clearDisk && isDiskCacheEnabled) {
			try {
				diskCache.delete();
			} catch (IOException e) {
                if (DO_LOGGING) Log.d(name, "Failed clearing disk cache", e);
			}
        }
        if (DO_LOGGING) Log.d(LOG_TAG, "Cache cleared");
	}

    public void release() {
        // Checks the field rather than isDiskCacheEnabled, and does nothing when no disk cache was
        // opened.
        if (diskCache != null) {
            try {
                diskCache.flush();
                diskCache.close();
            } catch (IOException e) {
                if (DO_LOGGING) Log.w(LOG_TAG, "Failed closing disk cache", e);
            }
        }
    }
}
