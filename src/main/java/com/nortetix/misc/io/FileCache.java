package com.nortetix.misc.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>Used to cache data that was read from a file. A group of users can use the cache to speed up
 * data access. Because the data can be later modified, it is made available as an object; this
 * cache cannot add information to your data (such as a next pointer) because it makes no assumptions
 * about your data.</p>
 *
 * <p>The cache is invalidated on a per-entry basis. If you absolutely do not want
 * to cache a given file, then do not use the FileCache methods. Data is invalidated when its
 * modification date does not match that of the file on disk.</p>
 *
 * <p>To keep the cache from growing too large, cached data is automatically discarded once the cache size
 * exceeds a given limit. Because this limit can be set by the application, you should be conscious of your
 * memory needs.</p>
 *
 * <p>The cache size defaults to 512K.</p>
 *
 * <p>To cache data, first use getCachedObject() to see if the data is cached. If it is, you can
 * safely use it. If it isn't, then read the data from disk, using whatever method you need to, and
 * then use addObjectToCache to store the data in the cache. It is essential that you read the data
 * from file BEFORE using addObjectToCache(); otherwise the file modification date will not relate
 * to the data, which will lead to problems.</p>
 *
 * <p>A shared cache is available through a static member and can be used to store any subclass of
 * java.lang.Object. Entries are keyed by the file path together with a hint string, so different
 * kinds of data read from the same file can be kept apart by using different hints.</p>
 *
 * <p>To use the FileCache:
 *
 * <code>
 * String filePath = "/path/to/data/file";
 *
 * FileCache theCache = FileCache.sharedCache();
 * MyObject myObject = (MyObject)theCache.getCachedObject(filePath, "MYI");
 * if (myObject == null) {
 *     // read the object from disk ...
 *
 *     theCache.addObjectToCache(myObject, filePath, "MYI", myObject.size());
 * }
 *
 * .... do stuff here ....
 * </code>
 * </p>
 */
public class FileCache {

    private static FileCache sharedCache = null;
    /**
     * 512 * 1024 = 524288, in the same units that callers pass as size.
     */
    private long maxCacheSize = 512 * 1024;

    // We keep track of when an item was last accessed using a simple counter
    private long accessCount = 0;

    // We keep cached objects here
    protected HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
    private long currentCacheSize = 0;

    /**
     * Builds a private cache instance, with default max size. Usually, you should use sharedCache.
     */
    public FileCache() {
    }

    /**
     * Builds a private cache instance with the given max size. Usually, you should use sharedCache.
     */
    public FileCache(long maxSize) {
        setMaxCacheSize(maxSize);
    }

    /**
     * Returns a shared instance of the cache.
     */
    public static FileCache sharedCache() {
        if (sharedCache == null) {
            sharedCache = new FileCache();
        }
        return sharedCache;
    }

    /**
     * Returns previously cached data for the given file path and hint. If the data is not in the
     * cache or out of date, then null is returned.
     */
    public Object getCachedObject(String filepath, String hint) {
        Object result = null;

        CacheEntry theEntry = cache.get(filepath+hint);
        if (theEntry != null) {
            // A stale entry is dropped and null is returned, so the caller rereads the file.
            if (theEntry.isModified()) {
                // The entry doesn't match the file, so we remove it
                removeCachedObject(filepath, hint);
            } else {
                // A higher count means a more recent use. trimCache() evicts the lowest counts
                // first.
                theEntry.lastAccess = accessCount++;
                result = theEntry.data;
            }
        }

        return result;
    }

    /**
     * Removes an object from the cache.
     */
    public void removeCachedObject(String filepath, String hint) {
        CacheEntry theEntry = cache.get(filepath+hint);
        if (theEntry != null) {
            currentCacheSize -= theEntry.size;
        }
        cache.remove(filepath+hint);
    }

    /**
     * Caches an object. The size parameter indicates how much space the data takes. Note that we
     * cannot simply track the number of cache entries, since each entry can potentially be very
     * large or very small. The filePath should be the path to the file which the data was read from.
     */
    public void addObjectToCache(Object data, String filepath, String hint, long size) {
        // Subtracting the old size keeps currentCacheSize equal to the sum of the stored entry
        // sizes.
        CacheEntry oldEntry = cache.get(filepath+hint);
        if (oldEntry != null) {
            // This entry already exists, so we're ONLY UPDATING the data!
            currentCacheSize -= oldEntry.size;
        }

        // The file's modification time is recorded now, which is why the data must already have
        // been read from that file.
        CacheEntry theEntry = new CacheEntry(filepath, data, size);
        cache.put(filepath+hint, theEntry);

        currentCacheSize += size;

        // The new entry has the highest access count, so it is evicted last.
        trimCache();
    }

    /**
     * Automatically called by addObjectToCache to trim the cache. You should not need to call this directly.
     */
    protected void trimCache() {
        System.out.println("Current cache size: "+currentCacheSize+"; max size is: "+maxCacheSize);

        // A maximum of zero or below turns trimming off.
        if (maxCacheSize > 0 && currentCacheSize > maxCacheSize) {
            // The cache is too large, so we have to remove part of it
            Collection<CacheEntry> values = cache.values();
            CacheEntry[] cacheArray = values.toArray(new CacheEntry[values.size()]);

            // Sorted by last access, least recently used first.
            Arrays.sort(cacheArray);

            int arrayIndex = 0;

            // Example: with the default 524288, entries are removed until the size is at most
            // 393216.
            long targetSize = (long)(maxCacheSize*.75);

            // Stop when the cache size is 75% of the max - otherwise we have to do this very frequently
            while (currentCacheSize > targetSize) {
                currentCacheSize -= cacheArray[arrayIndex].size;
                // Removing through the values view takes out the map entry that holds this object.
                cache.values().remove(cacheArray[arrayIndex]);
                arrayIndex++;
            }
       }
    }

    public long maxCacheSize() {
        return maxCacheSize;
    }

    /**
     * Cache size is in bytes.
     */
    public void setMaxCacheSize(long input) {
        // Lowering the maximum trims the cache at once.
        maxCacheSize = input;
        trimCache();
    }

    public long currentCacheSize() {
        return currentCacheSize;
    }

    /**
     * A simple object that stores data about a file cache entry. You should not use this object directly.
     */
    protected class CacheEntry implements Comparable {
        protected Object data;
        protected long size;
        protected long lastModified;
        protected File theFile;

        protected long lastAccess;

        public CacheEntry(String filepath, Object data, long size) {
            this.data = data;
            this.size = size;
            theFile = new File(filepath);
            // File.lastModified() returns 0 for a missing file, so such an entry stays valid until
            // the file appears.
            lastModified = theFile.lastModified();
            lastAccess = accessCount++;
        }

        public boolean isModified() {
            return (lastModified != theFile.lastModified());
        }

        /**
         * The object is sortable based on last access time, with older accessed times sorting first.
         */
        public int compareTo(Object otherObject) {
            // Older accesses sort first.
            return (int)(lastAccess - ((CacheEntry)otherObject).lastAccess);
        }
    }

    public static void main(String[] args) {
        FileCache theCache = FileCache.sharedCache();
        String filePath = "/Users/sample/Documents/notes";

        File testFile = new File(filePath);

        String data = null;
        data = (String)theCache.getCachedObject(filePath, null);

        System.out.println("1:Current cache size is: "+theCache.currentCacheSize());

        if (data == null) {
            System.out.println("1:Data not found in cache - this is normal");

            System.out.println("1:Reading data from file");
            try (BufferedReader reader = new BufferedReader(new FileReader(testFile))) {
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                data = sb.toString();
            } catch (FileNotFoundException err) {
                err.printStackTrace();
                return;
            } catch (IOException err) {
                err.printStackTrace();
                return;
            }

        } else
            System.out.println("1:Data found in cache - this is wrong!!!");

        System.out.println("1:Data contains: "+data);

        System.out.println("1:Storing data in cache.");
        theCache.addObjectToCache(data, filePath, null, data.length());

        System.out.println("1:Current cache size is: "+theCache.currentCacheSize());

        System.out.println("2:Setting data to null");
        data = null;

        System.out.println("2:Data contains: "+data);

        System.out.println("3:Getting data from cache");
        data = (String)theCache.getCachedObject(filePath, null);

        System.out.println("3:Data contains: "+data);
        System.out.println("3:Current cache size is: "+theCache.currentCacheSize());

        System.out.println("4:Updating modification date of file");
        // A new modification time makes the next lookup treat the entry as stale. The entry is
        // removed and the cache size drops.
        testFile.setLastModified((new Date()).getTime());

        System.out.println("4:Getting data from cache");
        data = (String)theCache.getCachedObject(filePath, null);

        System.out.println("4:Current cache size is: "+theCache.currentCacheSize());
        System.out.println("4:Data contains: "+data);
    }

}
