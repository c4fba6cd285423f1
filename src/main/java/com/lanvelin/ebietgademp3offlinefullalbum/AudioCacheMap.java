/*
 * Keeps each audio uri's cache state in a LinkedHashMap in access order. A get() moves an entry to
 * the most recent end, so the entry evicted when the size limit is passed is the least recently
 * used one. Every setter creates entries on demand through item(). Eviction deletes the uri's file
 * on a FileDeleteTask unless the entry is retained. write() and read() define the binary form that
 * the loader, saver and updater exchange, and mergeFrom() folds one map into another.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.net.Uri;
import android.os.Environment;

import com.lanvelin.ebietgademp3offlinefullalbum.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each uri, least recently used first. It holds at most size
 * entries; the entry that falls out takes its file with it unless the file is retained. The
 * service works on it from the main thread while the loader, saver and updater read and write
 * it on theirs, so every method is synchronized.
 */
public class AudioCacheMap {
    /**
     * With size 0, every new entry is evicted as soon as it is put, so this map always reads as
     * empty.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "Android/data/com.lanvelin.ebietgademp3offlinefullalbum/files/audio";

    /**
     * FileDeleteTask calls this on the main thread once an evicted entry's file deletion has
     * finished, saying whether it succeeded.
     */
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean result);
    }

    /**
     * The field is read when the deletion finishes, not at eviction, so a listener set later still
     * hears of deletions already under way.
     */
    DeleteListener deleteListener;
    CacheController.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. For example, with size 2, putting a third uri makes
                // size() 3, so the eldest entry is removed.
                if (size() <= size) {
                    return false;
                }
                final String uri = eldest.getKey();
                final String path = filePath(uri, eldest.getValue());
                // A retained or absent file is left alone, but the entry still leaves the map
                // because true is returned.
                if (!eldest.getValue().retained && new File(path).exists()) {
                    new FileDeleteTask((boolean result) -> {
                        if (AudioCacheMap.this.deleteListener != null) {
                            AudioCacheMap.this.deleteListener.onDelete(uri, path, result);
                        }
                    }).execute(path);
                }
                return true;
            }
        };
    }

    /**
     * The entry for uri, created when absent.
     */
    private CacheItem item(String uri) {
        // get() also marks an existing entry as most recently used, and put() of a new entry can
        // evict the eldest.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Copies the other map's entries into this one; where both hold a uri, the other's entry wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // The other map is locked too, so its entries cannot change while they are copied. Each
        // copied uri becomes most recently used here, in the other map's order, and the combined
        // count may evict entries.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = item(entry.getKey());
                item.status = entry.getValue().status;
                item.progress = entry.getValue().progress;
                item.path = entry.getValue().path;
                item.retained = entry.getValue().retained;
            }
        }
    }

    public void setStatus(String uri, CacheStatus status) {
        CacheStatus previous;
        // The listener is called after the lock is released, and only when the status really
        // changed.
        synchronized (this) {
            CacheItem item = item(uri);
            previous = item.status;
            item.status = status;
        }
        if ((previous != status) && (statusListener != null)) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progressCount) {
        item(uri).progress = progressCount;
    }

    /**
     * These are two separate locked steps, so another thread may see the new progress before the
     * new status.
     */
    public void setProgress(String uri, int progressCount, CacheStatus status) {
        setProgress(uri, progressCount);
        setStatus(uri, status);
    }

    public synchronized void setRetained(String uri, boolean retained) {
        item(uri).retained = retained;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the uri's file was downloaded and is kept.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.retained;
    }

    /**
     * The uri's entry, or CacheItem.empty() when the map does not hold it.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item returned here is not in the map, so changing it has no effect on the
        // cache.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Absolute path of the uri's file: its entry's path, under the cache directory when relative,
     * or the partial path when the entry has none.
     */
    public synchronized String getFilePath(String uri) {
        return filePath(uri, items.get(uri));
    }

    private String filePath(String uri, CacheItem item) {
        // With no entry or no stored path, the partial path is used and joined to getDirectory().
        // An absolute stored path is returned unchanged.
        String path = ((item != null) && (item.path != null)) ? item.path : getPartialPath(uri);
        File file = new File(path);
        return file.isAbsolute() ? path : new File(getDirectory(), path).getPath();
    }

    /**
     * Where FileDownloader writes the uri's file until the download is complete.
     */
    public String getTempPath(String uri) {
        return getFilePath(uri) + FileDownloader.TEMP_SUFFIX;
    }

    /**
     * The uri's file name in the cache directory: a hash of the whole uri, which keeps names
     * apart, and its last segment, for example "1c9a3f20_song.mp3".
     */
    public String getPartialPath(String uri) {
        // Uri decodes the segment. Characters other than letters, digits, dot, underscore and
        // hyphen become underscores, so "a%20b.mp3" gives "a_b.mp3". A uri without a path gives an
        // empty name, and the result then ends in the underscore.
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public String getDirectory() {
        // The directory lies under Environment.getExternalStorageDirectory(), while the cache
        // index files live in the app's private files.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * The file form that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: the number
     * of entries, then each entry, least recently used first.
     */
    synchronized void write(OutputStream out) throws IOException {
        // The stream is flushed but not closed; the caller owns it and closes it.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            // Status is stored by constant name, so renaming a CacheStatus constant makes files
            // written earlier fail to read.
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
            data.writeBoolean(item.path != null);
            if (item.path != null) {
                data.writeUTF(item.path);
            }
            data.writeBoolean(item.retained);
        }
        data.flush();
    }

    /**
     * Adds the entries that write() wrote. A name that is no CacheStatus throws
     * IllegalArgumentException.
     */
    synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // A count of zero or less reads no entries. A stream that ends early throws EOFException.
        for (int count = data.readInt(); count > 0; count--) {
            // Entries are added in file order, so the least recently used one comes first again.
            // Fields of an existing entry for the same uri are overwritten.
            CacheItem item = item(data.readUTF());
            item.status = CacheStatus.valueOf(data.readUTF());
            item.progress = data.readInt();
            item.path = data.readBoolean() ? data.readUTF() : null;
            item.retained = data.readBoolean();
        }
    }
}
