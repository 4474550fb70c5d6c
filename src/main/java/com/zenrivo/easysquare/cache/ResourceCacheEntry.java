package com.zenrivo.easysquare.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenrivo.easysquare.api.APIConstants;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A cache entry is persistable item wrapper for a resource
 * entry within the {@link ResourceCache}.
 */
public class ResourceCacheEntry implements Comparable<ResourceCacheEntry> {

    /**
     * The total time to live value for cached items.
     * (= 36 days)
     */
    private static final long TTL = 1000L * 60 * 60 * 24 * 36;

    /**
     * The actual resource content itself.
     */
    private Object resource;

    /**
     * The resource's type.
     */
    private APIConstants.ResourceType type;

    /**
     * The journal index of the journal file where the
     * entry is stored.
     */
    private int journalIndex;

    /**
     * Depending on the resource, the size of the resource saved on disk.
     */
    private int fileSize;

    /**
     * The resource ID uniquely identifies a resource.
     */
    private String resourceId;

    /**
     * The date of when the resource was created.
     */
    private Long journalCreated;

    /**
     * The date of when the resource was used last time.
     */
    private Long journalLastUsed;

    /**
     * The file to which this resource's
     * contents have been written to.
     */
    private String filename;

    /**
     * This indicates if this resource is erasable.
     */
    private boolean markedForDelete;

    /**
     * This flag indicates if the item is currently
     * locked.
     * The LRU algorithm will not be able to remove
     * locked items from the cache.
     */
    private boolean isLocked;

    /**
     * Ensures the granularity / accuracy of file dates within the
     * journal files. A date is written into the journal in the
     * following format:
     *
     * [dateLastUsed (number in ms)] / [ACCURACY]
     **/
    private final static long ACCURACY = 1000 * 60 * 10;

    /**
     * Default constructor
     *
     * @param resourceId   The resource's id.
     * @param resourceType The resource type.
     * @param filename     The file where the resource is stored.
     */
    public ResourceCacheEntry(String resourceId,
                              APIConstants.ResourceType resourceType,
                              String filename) {

        type = resourceType;
        this.resourceId = resourceId;
        this.filename = filename;
        // Last use is kept in ACCURACY units of 10 minutes; for example 1,200,000 ms is stored as
        // 2.
        journalLastUsed = System.currentTimeMillis() / ACCURACY;
        journalCreated = System.currentTimeMillis();
        isLocked = false;
    }

    /**
     * Creates a cache entry from a JSON journal entry.
     *
     * @param object The object to read.
     */
    public ResourceCacheEntry(JSONObject object) {

        // A missing or malformed field is only logged; fields after it keep their defaults, so a
        // missing size leaves size, journal index and delete mark at 0, 0 and false.
        try {

            type = APIConstants.ResourceType.fromString(object.getString(JSON_TYPE));

            filename = object.getString(JSON_FILENAME);
            resourceId = object.getString(JSON_RESOURCE_ID);

            journalCreated = Long.valueOf(object.getString(JSON_DATE_CREATED));

            if(journalCreated == null) {
                journalCreated = System.currentTimeMillis() / ACCURACY;
            }

            journalLastUsed = Long.valueOf(object.getString(JSON_DATE_LAST_USED));

            if(journalLastUsed == null || journalLastUsed == 0) {
                journalLastUsed = System.currentTimeMillis() / ACCURACY;
            }

            fileSize = object.getInt(JSON_SIZE);
            journalIndex = object.getInt(JSON_JOURNAL_INDEX);

            markedForDelete = object.getBoolean(JSON_MARK_DELETE);
        }
        catch(JSONException e) {
            Timber.e(e, "Error while reading journal entry from journal");
        }

        // A last-use date that could not be read defaults to now, as for a new entry.
        if(journalLastUsed == null) {
            journalLastUsed = System.currentTimeMillis() / ACCURACY;
        }
    }

    /**
     * Updates the item's dateUsed if the
     * original date differs from the system's date.
     *
     * @return Returns true if the updating was successful.
     */
    boolean updateDateUsed()  {

        // Compares bucket numbers, so the value changes at most once per 10-minute bucket.
        // journalLastUsed is unboxed for the comparison, which relies on both constructors setting
        // it.
        long dateNow = System.currentTimeMillis() / ACCURACY;

        if (journalLastUsed != dateNow) {

            journalLastUsed = dateNow;
            return true;
        }
        return false;
    }

    /**
     * JSON enum constants.
     */
    private static final String JSON_TYPE = "type";
    /**
     * These keys form the journal file format; renaming one makes entries written earlier
     * unreadable. JSON_RESOURCE_ID is package-visible because ResourceCache searches journal
     * entries by it.
     */
    private static final String JSON_FILENAME = "filename";
    static final String JSON_RESOURCE_ID = "resourceId";
    private static final String JSON_DATE_CREATED = "dateCreated";
    private static final String JSON_SIZE = "size";
    private static final String JSON_DATE_LAST_USED = "dateLastUsed";
    private static final String JSON_JOURNAL_INDEX = "index";
    private static final String JSON_MARK_DELETE = "delete";

    /**
     * Generates a JSON object from this CacheItemEntry.
     *
     * @return Returns the journal entry as a {@link JSONObject} object.
     */
    JSONObject toJSON() {

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(JSON_TYPE, type.toString());

            jsonObject.put(JSON_FILENAME, filename);
            jsonObject.put(JSON_RESOURCE_ID, resourceId);
            jsonObject.put(JSON_DATE_CREATED, journalCreated);
            jsonObject.put(JSON_DATE_LAST_USED, journalLastUsed);
            jsonObject.put(JSON_SIZE, fileSize);
            jsonObject.put(JSON_JOURNAL_INDEX, journalIndex);
            // The lock flag is not written, so an entry read back from a journal starts unlocked.
            jsonObject.put(JSON_MARK_DELETE, markedForDelete);

            return jsonObject;
        }
        catch(JSONException e) {
            Timber.e(e, "Error while creating the cache journal entry");
            return null;
        }
    }

    /**
     * Returns the journal index of the resource cache entry
     *
     * @return The journal index.
     */
    int getJournalIndex() {
        return journalIndex;
    }

    /**
     * Sets the journal index on the resource cache entry
     *
     * @param journalIndex The journal index.
     */
    void setJournalIndex(int journalIndex) {
        this.journalIndex = journalIndex;
    }

    /**
     * Sets the item's resource.
     *
     * @param resource The resource.
     */
    void setResource(Object resource) {
        // A null argument is ignored, so a set resource cannot be cleared this way.
        if (resource != null) {
            this.resource = resource;
        }
    }

    /**
     * Returns the associated resource.
     *
     * @param <T> The type of the resource, e.g. PDF,
     *            {@link com.zenrivo.easysquare.data.forms.ChoicesCatalog}, ...
     * @return The resource casted to the correct type.
     */
    @SuppressWarnings("unchecked")
    public <T> T getResource() {
        // Images are decoded from the file on every call and never stored in the resource field.
        if (type == APIConstants.ResourceType.IMAGE) {
            FileInputStream inputStream = null;
            try {

                inputStream = new FileInputStream(filename);
                BufferedInputStream bufferedStream = new BufferedInputStream(inputStream, 1024);

                // Get the dimensions of the bitmap
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass only reads the dimensions; no pixels are decoded.
                bounds.inJustDecodeBounds = true;

                Bitmap bitmap = BitmapFactory.decodeFile(filename, bounds);

                //1 byte for 1 color in fact 4 bytes per pixel because of alpha channel but Android is scaling

                long imageMemoryNeeded = (long)bounds.outWidth * bounds.outHeight * 4;  //4 byte (int) per pixel

                //Determine most meaningful way to use as much memory as possible bit little more.
                long allocatedMemory = Runtime.getRuntime().totalMemory()- Runtime.getRuntime().freeMemory();
                // Headroom is the maximum heap minus what is currently in use.
                long maxMemory = Runtime.getRuntime().maxMemory() - allocatedMemory;

                // The sample size is the square root of how many times the image exceeds the
                // headroom, rounded up, because sampling shrinks both dimensions. Example: 4000 by
                // 3000 pixels need 48,000,000 bytes; with 20,000,000 free the ratio 2.4 rounds to
                // 3, whose root 1.73 rounds to 2. An image that fits gives 1.
                int sampleSize = (int)Math.ceil(Math.sqrt(Math.ceil( imageMemoryNeeded/ (double)(maxMemory))));

                BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
                sampledOptions.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeStream(bufferedStream, null, sampledOptions);

                inputStream.close();
                return (T)bitmap;

            } catch (Exception e) {

                Timber.e("Error loading Image: %s", e.getMessage() );
            } finally {

                try {
                    if (inputStream!=null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Timber.e("Error closing input stream: %s", e.getMessage());
                }
            }
            // On a decoding error the resource field is returned, which the cache never sets for
            // images.
            return (T)resource;
        }

        return (T)resource;
    }

    public APIConstants.ResourceType getType() {
        return type;
    }

    public String getFilename() {
        return filename;
    }

    public Long getJournalCreated() {
        return journalCreated;
    }

    public Long getJournalLastUsed() {
        return journalLastUsed;
    }

    public String getResourceId() {
        return resourceId;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }

    public void setMarkedForDelete(boolean markedForDelete) {
        this.markedForDelete = markedForDelete;
        // Marking for deletion also unlocks, so the entry becomes erasable.
        this.isLocked = false;
    }

    /**
     * This property indicates if this resource is erasable or not,
     * depending on this the associated resource will be tried to
     * be removed during the LRU (Least Recently Used) cache cleanup
     * cycle.
     * @return Returns true if the resource is erasable.
     */
    boolean isErasable() {

        if(isLocked) {
            return false;
        }

        if(markedForDelete) {
            return true;
        }

        // Expiry compares TTL period numbers rather than exact ages. With 36-day periods, an entry
        // last used in period 10 becomes erasable once period 12 starts, so between about 36 and
        // 72 days after its last use.
        long time = System.currentTimeMillis();
        long timeElapsed = (time / TTL);

        // journalLastUsed is converted back to milliseconds at 10-minute precision.
        long lastUse = (journalLastUsed * ACCURACY);
        long diff = (lastUse / TTL);

        // If the time to live ran out then remove the resource.
        return (timeElapsed > (diff + 1));
    }

    /**
     * Returns the file size.
     *
     * @return The file size.
     */
    int getFileSize() {
        return fileSize;
    }

    /**
     * Sets the file size.
     *
     * @param fileSize The file size.
     */
    void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Returns the item's JSON representation.
     *
     * @return The item as JSON string or -1 if there is an error
     * during the Json parsing.
     */
    @Override
    public String toString() {

        JSONObject jsonObject = this.toJSON();

        return (jsonObject != null) ?
                jsonObject.toString() :
                "-1";
    }

    @Override
    public int compareTo(ResourceCacheEntry resourceCacheEntry) {

        // Entries used within the same 10-minute bucket compare as equal.
        return Long.compare(journalLastUsed, resourceCacheEntry.journalLastUsed);
    }
}
