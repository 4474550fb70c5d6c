package com.zenrivo.easysquare.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.LruCache;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.data.forms.ChoicesCatalog;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;

import timber.log.Timber;

/**
 * This class saves content locally on the Android device in a folder
 * specified via the constructor.
 *
 * <p>The cache features a memory cache backed by an LRU strategy. However,
 * the content will always be stored to disk, regardless if it is still
 * locally cached in memory.</p>
 *
 * <p>You can use the cache in your implementation in the following manner:
 * <code>new ResourceCache("data/cache", ...);</code></p>
 *
 * <p>Once created, the cache can be read from or written to using the
 * methods {@link ResourceCache#put(String, InputStream, APIConstants.ResourceType)}
 * or {@link ResourceCache#get(String)}.</p>
 */
public class ResourceCache {

    /**
     * The {@link Serializer} to use for serializing/deserializing
     * xml that is put into the cache.
     */
    private final Serializer serializer;

    /**
     * The file name that is used when creating journal entry files.
     */
    private static final String JOURNAL_FILENAME = "journal_";

    /**
     * The number of cache items that are recorded in a single journal file.
     */
    private final int maxEntriesPerJournal;

    /**
     * The cache directory path.
     */
    private String cacheDirectory;

    /**
     * Max capacity of the disk cache in bytes.
     */
    private final int diskCacheMaxSize;

    /**
     * This is the number of entries that are currently persisted in a
     * journal file.
     */
    private List<Integer> numEntriesInJournalParts = Collections
            .synchronizedList(new ArrayList<Integer>());

    /**
     * Thread-safe map that serves as an index of all current cache entries.
     */
    private ConcurrentHashMap<String, ResourceCacheEntry> journal = new ConcurrentHashMap<>();

    /**
     * This is how many bytes are currently used by the disk cache.
     */
    private int diskCacheCurrentSize;

    /**
     * The LRU (Least recently used) memory cache for the resources.
     */
    private LruCache<String, ResourceCacheEntry> memoryCache;

    /**
     * The memory cache size in bytes.
     */
    private final int memoryCacheMaxSize;

    /**
     * The elementary buffer size for stream operations.
     */
    private static final int IO_BUFFER_SIZE = 1024;

    /**
     * JSON entry value.
     */
    private static final String JSON_ENTRIES = "entries";

    /**
     * JSON number of entries value.
     */
    private static final String JSON_NUM_ENTRIES = "numEntries";

    /**
     * Creates a new instance of an LRU (Least recently used) cache.<br>
     * Note: Cache creation and initialization is an expensive operation.
     *
     * @param cacheDirectory    The directory where the cached content is
     *                          stored.
     * @param diskCacheMaxSize  The maximum disk cache size.
     * @param memoryCacheMaxSize The maximum in memory cache size.
     * @param serializer        The serializer to use when serializing objects to
     *                          be put into the cache.
     * @param maxEntriesPerJournal The maximum number of cache entries that are persisted in a single
     *                             journal file. Once a journal file is full, further entries are
     *                             persisted into the next journal file.
     */
    public ResourceCache(String cacheDirectory,
                         int diskCacheMaxSize,
                         int memoryCacheMaxSize,
                         Serializer serializer,
                         int maxEntriesPerJournal) {

        // The memory cache has to exist before openCache runs, because cleaning during the open
        // removes evicted entries from it. LruCache rejects a maximum size of zero or less, so
        // memoryCacheMaxSize must be positive.
        this.serializer = serializer;
        this.cacheDirectory = cacheDirectory;
        this.diskCacheMaxSize = diskCacheMaxSize;
        this.maxEntriesPerJournal = maxEntriesPerJournal;
        this.memoryCacheMaxSize = memoryCacheMaxSize;

        initMemoryCache(memoryCacheMaxSize);
        openCache();
    }

    /**
     * @return The current number of entries in the cache.
     */
    public int getNumEntries() {
        // If the cache directory has vanished, the in-memory index is dropped first, so the count
        // reflects an empty cache rather than entries whose files are gone. The directory itself
        // is not recreated here.
        resetIfCacheDirectoryIsNotExisting();
        return journal.size();
    }

    /**
     * @return Returns the current size of the disk cache in bytes.
     */
    public int getCurrentDiskCacheSize() {
        resetIfCacheDirectoryIsNotExisting();
        return diskCacheCurrentSize;
    }

    /**
     * Adds a resource to the disk and memory cache.
     * If the resource already exists then this has no effect.
     *
     * @param resourceId     The id of the resource.
     * @param inputStream    The resource input stream.
     * @param resourceType   The resource type.
     *
     * @return Returns true if the cache entry was created
     *         successfully.
     */
    public boolean put(final String resourceId,
                       final InputStream inputStream,
                       APIConstants.ResourceType resourceType) {

        // The resource already exists.
        if (contains(resourceId)) {
            // A duplicate ID returns before the try block, so in this case the input stream is not
            // closed and stays with the caller.
            return false;
        }

        resetIfCacheDirectoryIsNotExisting();

        // The item which is added.
        ResourceCacheEntry item = null;

        // The item's file name.
        String filename = getNextFileName();

        // Order matters here. The file size is set on the entry before it enters the LruCache,
        // because sizeOf is read at insertion. The new bytes are added to diskCacheCurrentSize
        // before cleanCache, but the entry joins the journal map only afterwards, so only older
        // entries are evicted to make room. For example, with a 1000-byte limit, 900 bytes used
        // and a 300-byte resource, the total becomes 1200 and older unlocked entries are dropped
        // until it is below 1000. From here on the finally block closes the input stream on
        // success and on failure.
        try {
            // Write resource to new file.
            int fileSize = writeResourceToFile(inputStream, filename);

            // Create cache entry.
            item = createEntry(resourceId, filename, resourceType);

            // Increase disk cache size.
            diskCacheCurrentSize += fileSize;

            // Update file size.
            item.setFileSize(fileSize);

            // Clean cache.
            cleanCache();

            // Add cache entry.
            this.journal.put(resourceId, item);

            // Also add to memory cache
            memoryCache.put(resourceId, item);

            // Save entry to journal.
            this.saveEntryToJournal(item);

        } catch (ResourceCacheException e) {

            // Log & rollback.
            Timber.e(e);
            // item is still null when writing the file or materializing the resource failed; at
            // that point the size has not been counted yet, so only the partial file has to go.
            rollBackItem(item, filename);

            return false;

        } finally {

            // Close input stream
            closeResourceInputStream(inputStream);
        }
        return true;
    }

    /**
     * Tries to acquire the {@link ResourceCacheEntry} associated with a
     * resource ID. If no such entry is found in memory then the journal
     * will be searched for the entry.
     *
     * @param resourceId    The resource ID.
     * @return              The {@link ResourceCacheEntry}.
     */
    public ResourceCacheEntry get(final String resourceId) {

        // Returns null both for an unknown ID and when loading or the journal update failed;
        // callers cannot tell the two apart.
        resetIfCacheDirectoryIsNotExisting();

        // Mark item as 'last accessed'.
        try {

            // Try to acquire entry from memory.
            ResourceCacheEntry resourceCacheEntry = tryGetResourceEntryFromMemory(resourceId);

            // A memory miss falls back to the journal map; a hit there is materialized and then
            // promoted into the memory cache.
            if (resourceCacheEntry == null) {

                // Searching journal for the entry.
                resourceCacheEntry = tryGetResourceEntryFromDisk(resourceId);

                if (resourceCacheEntry == null) {

                    // No entry found for ID.
                    return null;
                }
                // Save resource to memory.
                memoryCache.put(resourceId, resourceCacheEntry);
            }

            // Mark entry as 'last accessed'.
            updateEntryOnAccess(resourceCacheEntry);

            return resourceCacheEntry;

        } catch (ResourceCacheException e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Closes the resourceInputStream.
     *
     * @param resourceInputStream The resource input stream.
     */
    private void closeResourceInputStream(final InputStream resourceInputStream) {
        try {
            resourceInputStream.close();
        } catch (IOException e) {
            Timber.e(e, "Error when trying to close the resource input stream.");
        }
    }

    /**
     * Resets the cache directory
     *
     * @param context The application context.
     */
    protected void resetCacheDirectory(Context context) {

        // The memory cache is emptied first, then journal and resource files are deleted, and only
        // then are the counters reset and the cache reopened, which finds no journal files and
        // starts empty.
        memoryCache.evictAll();
        // Delete all files in the cache directory.
        clearCacheJournalFiles(context);
        clearCacheResourceFiles();

        //Delete tmp folder
        final File tmpFileFolder = new File(EasysquareApplication.getInstance().getFilesDir().getAbsolutePath() + "/dbforms/");
        FileUtils.deleteRecursive(tmpFileFolder);

        resetCacheData();
        openCache();
    }

    private void clearCacheResourceFiles() {
        File file = new File(cacheDirectory);
        // This deletes the parent of cacheDirectory with everything in it, not only the cache
        // folder; for "data/cache" the whole "data" folder goes. A path without a parent makes
        // requireNonNull throw NullPointerException.
        final File cacheFolder = new File(Objects.requireNonNull(file.getParent()));

        FileUtils.deleteRecursive(cacheFolder);
    }

    private void clearCacheJournalFiles(Context context) {
        for(int i = 0; i < numEntriesInJournalParts.size(); i++) {
            if(i == 0) {
                deleteFile(context.getCacheDir().getAbsolutePath() + File.separator + JOURNAL_FILENAME.substring(0, 7));
            } else {
                deleteFile(context.getCacheDir().getAbsolutePath() + File.separator + i);
            }
        }
    }

    /**
     * Check if the cache directory is present, if not reset the cache data.
     */
    private void resetIfCacheDirectoryIsNotExisting() {
        // Only in-memory state is reset; no file is touched, and the directory is recreated by the
        // next file or journal name lookup.
        if (!FileUtils.doesFileExist(cacheDirectory)) {
            resetCacheData();
        }
    }

    private void resetCacheData() {
        // Fresh instances replace the old collections, and the memory cache is rebuilt with the
        // same byte limit.
        numEntriesInJournalParts = Collections.synchronizedList(new ArrayList<Integer>());
        journal = new ConcurrentHashMap<>();
        diskCacheCurrentSize = 0;

        initMemoryCache(memoryCacheMaxSize);
    }

    /**
     * Updates the {@link ResourceCacheEntry} after it has been
     * accessed.
     *
     * @param resourceCacheEntry The {@link ResourceCacheEntry}
     *                            which was accessed.
     * @throws ResourceCacheException in the case that something went
     *                                wrong when updating the entry.
     */
    private void updateEntryOnAccess(ResourceCacheEntry resourceCacheEntry)
            throws ResourceCacheException {

        if (resourceCacheEntry != null) {

            // True only when the last-used time moved into a new 10-minute bucket, so repeated
            // reads within one bucket do not rewrite the journal.
            boolean updateEntryInJournal = resourceCacheEntry.updateDateUsed();

            // If the resource is of type AUDIO, lock it so it cannot be
            // removed from the cache again until the cache has been fully
            // cleared.
            if (resourceCacheEntry.getType() == APIConstants.ResourceType.AUDIO) {

                // The lock flag is not part of the entry JSON, so it lasts only as long as this
                // in-memory entry; entries read back from the journal start unlocked. Locked
                // entries are skipped by both the expiry and the size cleanup.
                resourceCacheEntry.setLocked(true);

                // Entry must be updated in journal.
                updateEntryInJournal = true;
            }

            // With erase set to false the entry is moved to the end of its journal file's entries
            // array, carrying its new last-used value.
            if (updateEntryInJournal) {

                // The entry changed, so the journal has to be
                // updated as well.
                updateEntryInJournal(resourceCacheEntry, false);
            }
        }
    }

    /**
     * Init the memory LRU cache based on the
     * maximum memory cache size.
     *
     * @param maxSize The max memory cache size in bytes.
     */
    private void initMemoryCache(int maxSize) {
        // Entries are weighted by their file size in bytes, so memoryCacheMaxSize is a byte
        // budget. An entry larger than the whole budget is evicted again right after insertion.
        memoryCache = new LruCache<String, ResourceCacheEntry>(maxSize) {
            @Override
            protected int sizeOf(String key, ResourceCacheEntry value) {
                return value.getFileSize();
            }
        };
    }

    /**
     * Opens the ResourceCache.
     * The method reads all journal files into memory
     * and cleans the cache afterwards.
     */
    private void openCache() {

        // Errors are only logged; a journal that cannot be read leaves an empty cache.
        try {

            // Read complete journal to acquire all saved cache entries.
            this.readCompleteJournal();

            // Clean cache.
            cleanCache();
        } catch (ResourceCacheException e) {
            Timber.e(e);
        }
    }

    /**
     * Returns the next file name used to store
     * a resource in the cache.
     *
     * @return The next file name used to store a resource in the cache.
     */
    private String getNextFileName() {

        // Ensure cache directory exists.
        FileUtils.createFolder(cacheDirectory);
        // Each resource gets a fresh random name inside cacheDirectory, which is created first if
        // it is missing.
        return cacheDirectory + "/" + Utils.createUUID();
    }

    /**
     * Returns the file name of the journal with the specified
     * index.
     *
     * @param journalIndex The index of the journal file.
     * @return The journal file name.
     */
    private String getJournalFileName(int journalIndex) {

        // Ensure cache directory exists.
        FileUtils.createFolder(cacheDirectory);
        // Journal files live in the same directory as the resources and are numbered from 0, for
        // example journal_0, journal_1.
        return cacheDirectory + "/" + JOURNAL_FILENAME + journalIndex;
    }

    /**
     * Acquires the {@link ResourceCacheEntry} associated with a
     * resource ID from the cache's memory. If such an entry
     * doesn't exist then it returns null.
     *
     * @param resourceId The resource ID.
     * @return The found {@link ResourceCacheEntry} or null.
     */
    private ResourceCacheEntry tryGetResourceEntryFromMemory(String resourceId) {

        return memoryCache.get(resourceId);
    }

    /**
     * Acquires the {@link ResourceCacheEntry} associated with a
     * resource ID from the journal. If such an entry
     * doesn't exist then it returns null. Also, if the resource
     * of the entry is not loaded yet then the resource will be
     * materialized.
     *
     * @param resourceId The resource ID.
     * @return The found {@link ResourceCacheEntry} or null.
     */
    private ResourceCacheEntry tryGetResourceEntryFromDisk(String resourceId)
            throws ResourceCacheException {

        // Acquire entry.
        final ResourceCacheEntry resourceCacheEntry = journal.get(resourceId);

        // Acquire the actual bytes to materialize the resource.
        if (resourceCacheEntry != null &&
                resourceCacheEntry.getResource() == null) {

            // Load the resource data associated with the cache item.
            loadResourceForEntry(resourceCacheEntry);
        }

        // Image entries keep a null resource because loading does nothing for them, so every disk
        // lookup of an image passes through loadResourceForEntry again.
        return resourceCacheEntry;
    }

    /**
     * Stores the contents of an input stream into a file.
     *
     * @param inputStream The input stream.
     * @param filename    The resulting file.
     * @return The byte size of the file.
     * @throws ResourceCacheException in case an error occurred
     *                            while writing to the file.
     */
    private int writeResourceToFile(InputStream inputStream, String filename)
            throws ResourceCacheException {

        // The byte count is summed from the reads. The input stream is not closed here; put closes
        // it. On failure a partially written file is left behind for rollBackItem to delete.
        int totalReadLength = 0;

        try (OutputStream outputStream = new FileOutputStream(filename)) {

            byte[] buffer = new byte[IO_BUFFER_SIZE];

            int readLength = inputStream.read(buffer);

            // While the end is not reached write the buffer to the
            // output stream.
            while (readLength != -1) {
                totalReadLength += readLength;
                outputStream.write(buffer, 0, readLength);
                readLength = inputStream.read(buffer);
            }
        } catch (IOException e) {
            Timber.e(e, "Error while writing resource to cache directory");
            throw new ResourceCacheException(e.getMessage());
        }

        return totalReadLength;
    }

    /**
     * Create a resource cache item.
     *
     * @param resourceId    The resource id.
     * @param filename      The file where the resource is
     *                      stored.
     * @param resourceType  The resource type.
     * @return              Returns the newly created
     *                      {@link ResourceCacheEntry}.
     */
    private ResourceCacheEntry createEntry(String resourceId,
                                           String filename,
                                           APIConstants.ResourceType resourceType)
            throws ResourceCacheException {

        ResourceCacheEntry resourceCacheEntry =
                new ResourceCacheEntry(resourceId, resourceType, filename);

        // Materializing at creation means a choice catalog that cannot be parsed makes put fail
        // and roll back.
        loadResourceForEntry(resourceCacheEntry);

        return resourceCacheEntry;
    }

    /**
     * This method makes sure that a resource cache entry materializes
     * the contained content depending on resource type.
     *
     * @param resourceCacheEntry The resource cache item.
     * @throws ResourceCacheException in case an error occurred while
     *                                trying to load the resource.
     */
    private void loadResourceForEntry(final ResourceCacheEntry resourceCacheEntry)
            throws ResourceCacheException {

        try {

            // An unsupported type throws, which makes put roll back the written file.
            if (resourceCacheEntry.getType() == APIConstants.ResourceType.IMAGE) {

                loadBitmapForResourceCacheEntry(resourceCacheEntry);
            } else if (resourceCacheEntry.getType() == APIConstants.ResourceType.CHOICE) {

                loadChoiceCatalogForResourceCacheEntry(resourceCacheEntry);
            } else if (resourceCacheEntry.getType() == APIConstants.ResourceType.PDF) {

                loadPdfForResourceCacheEntry(resourceCacheEntry);
            } else if (resourceCacheEntry.getType() == APIConstants.ResourceType.AUDIO) {

                loadAudioForResourceCacheEntry(resourceCacheEntry);
            } else if (resourceCacheEntry.getType() == APIConstants.ResourceType.LOG) {

                loadLogForResourceCacheEntry(resourceCacheEntry);
            } else {
                // Unknown resource type.
                throw new ResourceCacheException(
                        "Resource type not supported " + resourceCacheEntry.getType().toString());
            }

        } catch (IOException e) {
            throw new ResourceCacheException(
                    "Error while materializing resource of type " +
                            resourceCacheEntry.getType().toString());
        }
    }

    /**
     * Images are decoded on access in
     * {@link ResourceCacheEntry#getResource()}, so nothing is loaded here.
     *
     * @param resourceCacheEntry The cache entry.
     * @throws IOException In case there was a problem with the
     *                     associated bitmap file.
     */
    private void loadBitmapForResourceCacheEntry(ResourceCacheEntry resourceCacheEntry)
            throws IOException {
    }

    /**
     * Loads the {@link ChoicesCatalog} associated with a
     * {@link ResourceCacheEntry}.
     *
     * @param resourceCacheEntry The resource cache entry.
     * @throws ResourceCacheException in case the resource could
     *                                not be parsed.
     */
    private void loadChoiceCatalogForResourceCacheEntry(ResourceCacheEntry resourceCacheEntry)
            throws ResourceCacheException {

        try {
            // Every failure while parsing, not only I/O, is turned into ResourceCacheException so
            // the caller can roll back.
            ChoicesCatalog choicesCatalog =
                    this.serializer.read(
                            ChoicesCatalog.class, new File(resourceCacheEntry.getFilename()));

            resourceCacheEntry.setResource(choicesCatalog);
        } catch (Exception e) {
            EsqLog.logException("Choice catalog resource could not be parsed by cache serializer.", e);
            throw new ResourceCacheException(
                    "Choice catalog resource could not be parsed by cache serializer.");
        }
    }

    /**
     * Loads the {@link File} associated with a {@link ResourceCacheEntry}.
     *
     * @param resourceCacheEntry The resource cache entry.
     */
    private void loadPdfForResourceCacheEntry(ResourceCacheEntry resourceCacheEntry) {
        if (resourceCacheEntry != null && resourceCacheEntry.getFilename() != null) {
                File file = new File(resourceCacheEntry.getFilename());
                resourceCacheEntry.setResource(file);
        }
    }

    /**
     * Loads the {@link File} associated with a {@link ResourceCacheEntry}.
     *
     * @param resourceCacheEntry The resource cache entry.
     */
    private void loadAudioForResourceCacheEntry(ResourceCacheEntry resourceCacheEntry) {
        File file = new File(resourceCacheEntry.getFilename());
        resourceCacheEntry.setResource(file);
    }


    /**
     * Loads the {@link File} associated with a {@link ResourceCacheEntry}.
     *
     * @param resourceCacheEntry The resource cache entry.
     */
    private void loadLogForResourceCacheEntry(ResourceCacheEntry resourceCacheEntry) {
        File file = new File(resourceCacheEntry.getFilename());
        resourceCacheEntry.setResource(file);
    }

    /**
     * Writes the item's data into the first journal
     * file that still has room for entries.
     *
     * @param item The item to store the resource for.
     * @throws ResourceCacheException in case the journal could
     *                                not be updated.
     */
    private void saveEntryToJournal(final ResourceCacheEntry item)
            throws ResourceCacheException {

        try {

            // The journal index is set before the entry is serialized, so the JSON written below
            // records which file holds it. Example: with 100 entries per journal and counts [100,
            // 37], index 1 is used; with [100, 100], journal_2 is created.
            final int journalIndex = getFirstUsableJournalIndex();

            // Set journal index to item.
            item.setJournalIndex(journalIndex);

            final JSONObject journal = readJournalFile(journalIndex);
            JSONArray jsonArray = journal.optJSONArray(JSON_ENTRIES);

            // If this is the first item.
            if (jsonArray == null) {
                // A freshly created journal part has only a numEntries field, so the entries array
                // is added on its first write.
                jsonArray = new JSONArray();

                // Add items.
                journal.put(JSON_ENTRIES, jsonArray);
            }
            // Add entry.
            jsonArray.put(item.toJSON());

            // Update the entry count.
            journal.put(JSON_NUM_ENTRIES, jsonArray.length());

            // Store update journal.
            FileUtils.writeStringToFile(journal.toString(), getJournalFileName(journalIndex));

            // Update the num entries list.
            if (numEntriesInJournalParts.size() > journalIndex) {

                // Removing and reinserting at the same position keeps the count list aligned with
                // file indexes, so position i holds the count of journal_i.
                numEntriesInJournalParts.remove(journalIndex);
            }
            numEntriesInJournalParts.add(journalIndex, jsonArray.length());

        } catch (Exception e) {
            throw new ResourceCacheException(
                    e.getMessage());
        }
    }

    /**
     * Updates an entry in the cache journal.
     *
     * @param resourceCacheEntry The entry to update.
     * @param erase              If this is set to true, the entry
     *                           will be deleted from the cache.
     */
    private void updateEntryInJournal(final ResourceCacheEntry resourceCacheEntry,
                                      boolean erase)
            throws ResourceCacheException {

        try {
            // The entry is looked up only in the journal file recorded in its own index.
            final JSONObject journal = readJournalFile(resourceCacheEntry.getJournalIndex());
            final JSONArray jsonArray = journal.optJSONArray(JSON_ENTRIES);

            // Acquire index of entry in journal.
            int indexInJournal = getIndexOfEntryInJournal(resourceCacheEntry, jsonArray);

            updateJournalFileGreaterKitKat(resourceCacheEntry, journal, jsonArray, indexInJournal, erase);

        } catch (JSONException e) {
            throw new ResourceCacheException(
                    "Error while updating an entry in the cache journal " +
                            e.getMessage());
        }
    }

    /**
     * Returns the index of the entry in the
     * currently processed journal.
     *
     * @param resourceCacheEntry  The resource cache entry which will be acquired.
     * @param jsonArray            The journal {@link JSONArray} of entries.
     * @throws JSONException in case an error occurred while
     *                       trying to parse the JSON index file.
     * @return The index of the entry in the
     * currently processed journal.
     */
    private int getIndexOfEntryInJournal(
            final ResourceCacheEntry resourceCacheEntry,
            final JSONArray jsonArray) throws JSONException {

        // A journal without an entries array has nothing to match.
        if (jsonArray == null) return -1;

        for(int i = 0; i < jsonArray.length(); i++) {
            final JSONObject jsonObject = jsonArray.getJSONObject(i);
            final String id = jsonObject.getString(ResourceCacheEntry.JSON_RESOURCE_ID);

            // The first entry with a matching resource ID wins.
            if (Objects.equals(id, resourceCacheEntry.getResourceId())) return i;
        }
        return -1;
    }

    /**
     * Update the cache entry journal for devices which
     * have Android OS version n > KITKAT.
     *
     * @param journal            The journal {@link JSONObject} that is updated.
     * @param jsonArray          The {@link JSONArray} which represents the
     *                           entries in the currently processed journal.
     * @param indexInJournal     The journal item which was accessed.
     * @param erase              If this is set to true, the entry
     *                           will be deleted from the cache.
     */
    private void updateJournalFileGreaterKitKat(final ResourceCacheEntry resourceCacheEntry,
                                                JSONObject journal, final JSONArray jsonArray,
                                                int indexInJournal, boolean erase)
            throws JSONException {

        // Entry index not found.
        if (indexInJournal == -1) {
            // An entry absent from its journal file leaves the file and the entry count untouched.
            return;
        }

        // Remove item at index.
        jsonArray.remove(indexInJournal);

        // Update journal based on the entry erase status.
        if (!erase) {

            // Add item to end of array, because the entry was accessed.
            jsonArray.put(resourceCacheEntry.toJSON());
        } else {
            // Update journal entry count value.
            int journalEntryCount = (numEntriesInJournalParts.get(resourceCacheEntry.getJournalIndex())) - 1;

            // Update num entries array.
            if (numEntriesInJournalParts.size() > resourceCacheEntry.getJournalIndex()) {
                // The new count is the in-memory count minus one, not the array length; a part
                // recorded with 5 entries is written back with 4. Removing and reinserting keeps
                // list positions aligned with file indexes.
                numEntriesInJournalParts.remove(resourceCacheEntry.getJournalIndex());
            }
            numEntriesInJournalParts.add(resourceCacheEntry.getJournalIndex(), journalEntryCount);

            // Set journal entry count.
            journal.put(JSON_NUM_ENTRIES, journalEntryCount);
        }

        // Write back the result.
        FileUtils.writeStringToFile(journal.toString(),
                getJournalFileName(resourceCacheEntry.getJournalIndex()));
    }

    /**
     * Attempts to read the whole journal (by reading
     * and parsing all journal files).
     */
    private void readCompleteJournal() {

        // Entries and counts are appended to the existing journal map and count list, so both must
        // be empty beforehand; only the byte total is reset here. Reading stops at the first
        // missing index: if journal_0 and journal_2 exist, journal_2 is never read.
        try {
            // Init the diskCacheCurrentSize to 0
            diskCacheCurrentSize = 0;

            int journalIndex = 0;

            while (FileUtils.doesFileExist(getJournalFileName(journalIndex))) {

                // Read from index.
                this.readEntriesFromIndex(journalIndex);

                journalIndex++;
            }

            // Clean entries marked for deletion.
            cleanEntriesMarkedForDeletion();

        } catch (Exception e) {
            Timber.e(e);
            // Drop the partly read index together with the files it described.
            resetCacheData();
            FileUtils.deleteRecursive(new File(cacheDirectory));
        }
    }

    /**
     * Reads all the cache entries listed in a journal identified
     * by a specific journal index.
     *
     * @param journalIndex The journal index.
     */
    private void readEntriesFromIndex(int journalIndex) throws JSONException {

        // Load journal.
        final JSONObject journal = readJournalFile(journalIndex);

        // Cache entry JSON array.
        final JSONArray jsonArray = journal.optJSONArray(JSON_ENTRIES);

        // Read the number of items.
        numEntriesInJournalParts.add(journal.getInt(JSON_NUM_ENTRIES));

        // The part's count is taken from its numEntries field rather than from the length of this
        // array.
        for(int i = 0; jsonArray != null && i < jsonArray.length(); i++) {

            // Get item from JSON.
            final JSONObject jsonObject = jsonArray.getJSONObject(i);

            // Create cache entry from JSON.
            final ResourceCacheEntry item = new ResourceCacheEntry(jsonObject);

            // Count disk size.
            diskCacheCurrentSize += item.getFileSize();

            // Add cache entry.
            this.journal.put(item.getResourceId(), item);
        }
    }

    /**
     * Tries to read the journal file into a {@link JSONObject}
     * based on the passed in journal index.
     *
     * @param journalIndex The index of the journal.
     * @return The journal represented as a {@link JSONObject}.
     * @throws JSONException in case an error occurred when trying
     *                       to read the journal from a file.
     */
    private JSONObject readJournalFile(int journalIndex) throws JSONException {

        String fileContent = FileUtils.readStringFromFile(getJournalFileName(journalIndex));

        JSONObject journal;

        // Empty content yields an empty journal object instead of a parse error.
        if(!TextUtils.isEmpty(fileContent)) {
            journal = new JSONObject(fileContent);
        } else {
            journal = new JSONObject();
        }
        return journal;
    }

    /**
     * Iterates over all the journals, reads the
     * journal entry size and compares is with
     * the {@link ResourceCache#maxEntriesPerJournal}.
     *
     * @return The journal index of the first journal that is
     * found having an entry amount less than the
     * number specified by {@link #maxEntriesPerJournal}.
     * @throws JSONException In case there is a problem reading
     *                       the journal json.
     */
    private int getFirstUsableJournalIndex() throws JSONException {
        // Scans parts from 0 upward. A missing file is created and used at once. While the count
        // list is still empty, the first existing file is taken without checking its count.
        int index = 0;

        while (true) {
            String currentJournalFileName = getJournalFileName(index);

            if (!FileUtils.doesFileExist(currentJournalFileName)) {
                createNextJournalPart(currentJournalFileName);

                return index;
            } else if (numEntriesInJournalParts.isEmpty()
                    || (numEntriesInJournalParts.get(index) < maxEntriesPerJournal) ) {
                return index;
            }
            index++;
        }
    }

    /**
     * Creates the next journal part file.
     *
     * @param journalFileName The name of the journal file to create.
     * @throws JSONException In case of an error when
     *                       creating the journal json.
     */
    private void createNextJournalPart(String journalFileName)
            throws JSONException {

        // A new part holds only a zero count; its entries array is added on the first save. The
        // count is appended, which keeps list position equal to file index only when the list
        // already holds one count per existing file.
        JSONObject nextJournal = new JSONObject();
        nextJournal.put(JSON_NUM_ENTRIES, 0);
        numEntriesInJournalParts.add(0);

        FileUtils.writeStringToFile(nextJournal.toString(), journalFileName);
    }

    /**
     * Whether disk space is exceeded or not.
     *
     * @return Returns true if the disk cache
     * cache size is exceeded.
     */
    private boolean isDiskSpaceExceeded() {

        // Strictly greater: a cache that is exactly at its limit is not cleaned.
        return (diskCacheCurrentSize > diskCacheMaxSize);
    }

    /**
     * Removes all the entries from the journal
     * (and thus the cache) which are marked for deletion.
     * Also, it will try to cleanup the cache entries until the
     * maximum size constraint is matched.
     * Note: Cache entries which are currently locked CANNOT
     * be removed.
     *
     * @throws ResourceCacheException if an error occurred while
     *                                trying to update the cache
     */
    private void cleanCache() throws ResourceCacheException {

        // First check if we have to erase marked entries.
        this.cleanEntriesMarkedForDeletion();

        // If the cache exceeds its limits,
        // we need to clean cache entries
        // until we are under the limit again.
        this.cleanEntriesUntilMatchingMaxDiskSpaceUseLruStrategy();
    }

    /**
     * Cleans entries until the disk cache size is brought back to
     * the maximum specified in {@link ResourceCache#diskCacheMaxSize}.
     * The entries are visited in the iteration order of the journal.
     * Items that are locked in the cache won't be removed here.
     *
     * @throws ResourceCacheException If an error is raised while trying to clean.
     */
    private void cleanEntriesUntilMatchingMaxDiskSpaceUseLruStrategy()
            throws ResourceCacheException {

        // If the disk cache size exceeds the maximum permissible disk size.
        if (isDiskSpaceExceeded()) {

            // Works on a copy of the byte total. Candidates are taken in ConcurrentHashMap
            // iteration order; last-used times are not consulted. IDs are collected first and
            // removed after the loop, so the map is not changed while it is walked.
            List<String> entriesMarkedForDeletionList = new ArrayList<>();
            int journalCurrentSize = diskCacheCurrentSize;

            // Mark items for deletion until the size fits.
            for(ResourceCacheEntry entry : journal.values()) {

                // The entry is currently locked (not eligible
                // for removal from cache).
                if (entry.isLocked()) {
                    // Locked entries are skipped before the size check, so their bytes never count
                    // toward the reduction. If every unlocked entry is removed and the total is
                    // still too high, the cache stays over its limit.
                    continue;
                }
                // Eviction continues until the running total is strictly below the limit. Example:
                // limit 1000, total 1200, unlocked entries of 150 and 100 bytes: 1200 drops to
                // 1050, then 950, then the loop stops.
                if (journalCurrentSize < diskCacheMaxSize) {
                    break;
                }
                entriesMarkedForDeletionList.add(entry.getResourceId());
                journalCurrentSize -= entry.getFileSize();
            }

            removeEntries(entriesMarkedForDeletionList);
        }
    }

    /**
     * Cleans entries based on the entries marked in
     * the journal for deletion. Removes one by one the resource and
     * associated information from the disk and cache.
     *
     * @throws ResourceCacheException If an error is encountered while trying to update with the journal.
     */
    private void cleanEntriesMarkedForDeletion() throws ResourceCacheException {

        List<String> entriesMarkedForDeletionList = new ArrayList<>();

        // Search for entries that need to be removed.
        for(ResourceCacheEntry entry : journal.values()) {
            // isErasable covers both explicit deletion marks and entries whose time to live has
            // run out; locked entries never qualify.
            if (entry.isErasable()) {
                entriesMarkedForDeletionList.add(entry.getResourceId());
            }
        }
        removeEntries(entriesMarkedForDeletionList);
    }

    /**
     * Completely removes entries from the associated cache.
     *
     * @param entriesMarkedForDeletionList The resource ids for which to
     *                                     delete resources.
     * @throws ResourceCacheException If an error occurred while removing the entry.
     */
    private void removeEntries(List<String> entriesMarkedForDeletionList)
            throws ResourceCacheException {

        if (entriesMarkedForDeletionList.isEmpty()) {
            return;
        }
        for(String resourceId : entriesMarkedForDeletionList) {
            removeEntryFromCache(resourceId);
        }
    }

    /**
     * Completely removes an entry from the associated cache.
     *
     * @param resourceId    The resource ID for which to remove the
     *                      corresponding resource.
     * @throws ResourceCacheException If an error occurred while removing the entry.
     */
    private void removeEntryFromCache(String resourceId)
            throws ResourceCacheException {

        // The file, byte total, map and memory cache are updated before the journal file is
        // rewritten. An unknown ID is ignored.
        ResourceCacheEntry resourceCacheEntry = journal.get(resourceId);

        if (resourceCacheEntry != null) {

            // Remove resource from disk.
            deleteFile(resourceCacheEntry.getFilename());

            // Update disk cache size.
            diskCacheCurrentSize -= resourceCacheEntry.getFileSize();

            // Deleting the entry from caching simulation structures.
            journal.remove(resourceId);
            memoryCache.remove(resourceId);

            // Delete journal entry
            updateEntryInJournal(resourceCacheEntry, true);
        }
    }

    /**
     * Completely removes a {@link ResourceCacheEntry} from all structures
     * of the cache.
     *
     * @param resourceCacheEntry The {@link ResourceCacheEntry} that should be deleted.
     * @param filename           The filename of the {@link ResourceCacheEntry}
     *                           for which to delete the the corresponding resource.
     */
    private void rollBackItem(final ResourceCacheEntry resourceCacheEntry,
                              final String filename) {

        // Delete file.
        deleteFile(filename);

        // Without an entry only the file needs deleting; nothing else was recorded yet.
        if (resourceCacheEntry == null) {
            return;
        }

        try {
            // Delete entries.
            journal.remove(resourceCacheEntry.getResourceId());
            memoryCache.remove(resourceCacheEntry.getResourceId());

            updateEntryInJournal(resourceCacheEntry, true);

            diskCacheCurrentSize -= resourceCacheEntry.getFileSize();

        } catch (ResourceCacheException e) {
            Timber.e(e);
        }
    }

    /**
     * Attempts to delete the file at the given file path.
     *
     * @param filePath The path of the file to delete.
     */
    private void deleteFile(final String filePath) {
        // The delete result is ignored; a missing file is not an error.
        if (filePath != null) {
            final File file = new File(filePath);
            file.delete();
        }
    }

    /**
     * This method checks if the cache contains a
     * {@link ResourceCacheEntry} for the resourceId passed in.
     * <br>
     * Returns true if the cache contains the resource.
     *
     * @param resourceId    The resource ID for which to search.
     * @return              Returns true if the cache contains a resource for
     *                      the specified resource ID. Returns false otherwise.
     */
    boolean contains(String resourceId) {

        resetIfCacheDirectoryIsNotExisting();
        // A memory hit also marks the entry as most recently used in the LruCache.
        return (memoryCache.get(resourceId) != null
                || this.journal.get(resourceId) != null);
    }

    /*
        Resource cache exception.
     */
    protected static class ResourceCacheException extends Exception {

        /**
         * Creates a new ResourceCacheException object with a
         * specification message describing the occurred error.
         *
         * @param message The message describing the error.
         */
        ResourceCacheException(String message) {
            super(message);
        }
    }

    /**
     * Returns the resource IDs of all entries in the journal.
     *
     * @return The string representation of the journal's keyset.
     */
    @Override
    public String toString() {
        return journal.keySet().toString();
    }

}
