/*
 * Wraps one shared Simple XML Serializer so objects can be read from and written to XML files on
 * short-lived background threads, with results delivered on the main thread. Each asynchronous
 * call starts its own HandlerThread, posts a single task to it and quits that thread when the task
 * ends. Access to a file is coordinated through a ReentrantReadWriteLock looked up by absolute
 * path in a static map, so every call for one path shares one lock. Writers take the write lock
 * and then the read lock, and writeOnBackground releases both after posting the callback.
 */
package com.zenrivo.easysquare.util.simplexml;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.simpleframework.xml.Serializer;

import timber.log.Timber;

/** simple asynchronous wrapper method for the simple xml Serializer class */
public class AsyncSerializer {

    /**
     * Maps an absolute file path to its lock; getReadWriteLock adds entries lazily and nothing in
     * this class removes them, so a path keeps the same lock.
     */
    public static HashMap<String, ReadWriteLock> readWriteLockHashMap =
        new HashMap<>();


    /**
     * Both methods are called on the main thread through a Handler on the main looper; onError
     * receives the exception the serializer threw.
     */
    public interface AsyncSerializationCallback {
        void onWriteXmlFinished();
        void onError(Exception exception);
    }

    /**
     * Called on the main thread; T is inferred at the receiving call site, so the receiver has to
     * expect the type it passed to read().
     */
    public interface AsyncDeserializationCallback {
        <T> void onReadXmlFinished(T inflatedObject);
        void onError(Exception exception);
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization runs only once.
     */
    private static class LazyHolder {
        static final AsyncSerializer INSTANCE = new AsyncSerializer();
    }

    private final Serializer serializer;


    public static AsyncSerializer getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The serializer is fetched once from the application and reused by every read and write.
     */
    private AsyncSerializer() {
        serializer = EasysquareApplication.getSerializer();
    }

    /**
     * Returns at once. On a new thread the file is read into a string under the path's write lock,
     * the lock is released, and parsing runs afterwards without it. If tryLock fails because
     * another thread holds a lock for this path, only an error is logged and the callback is not
     * called.
     */
    public <T> void read(final Class<? extends T> type, final File source, final
    AsyncDeserializationCallback callback) {
        HandlerThread serializationThread = new HandlerThread
            ("DeserializationThread");
        final Lock writelock = getReadWriteLock
            (source.getAbsolutePath()).writeLock();

        serializationThread.start();
        Handler backgroundHandler = new
            Handler(serializationThread.getLooper());
        // post serialization lock so we won't write and read the file at the  same time
        backgroundHandler.post(()->{
            if(writelock.tryLock()){
                String fileContent = FileUtils.readStringFromFile(source
                    .getAbsolutePath());
                // The lock covers only the raw file read; parsing the string needs no file access,
                // so it runs after the unlock.
                writelock.unlock();
                deserializeOnBackground(type, source, fileContent, callback);
            } else {
                Timber.e("write lock failed for %s", source.getAbsolutePath
                    ());
            }
            // Quitting the looper ends the thread after this single task; callbacks already posted
            // to the main thread still run.
            serializationThread.quit();

        });
    }

    /**
     * Runs on the worker thread but posts both the result and any error to the main looper, so the
     * callback never runs on the worker; a parse failure logs the file name before onError gets
     * the exception.
     */
    private <T> void deserializeOnBackground(final Class<? extends T> type,
                                               final File source, final String fileContent,
                                                final AsyncDeserializationCallback callback){
        final Handler callbackHandler = new
            Handler(Looper.getMainLooper());
        try {
            T result = serializer.read(type, fileContent);
            callbackHandler.post(()->
            {
                callback.onReadXmlFinished(result);
            });
        } catch (Exception e) {
            callbackHandler.post(()->
            {
                EsqLog.logException("ERROR serializing of file: " + source.getName
                    (), e);
                callback.onError(e);
            });
        }
    }

    /**
     * Same flow as deserializeOnBackground, but the serializer reads the file itself and no path
     * lock is taken.
     */
    private <T> void readOnBackground(final Class<? extends T> type, final File source,
                                      final AsyncDeserializationCallback callback) {
        final Handler callbackHandler = new
            Handler(Looper.getMainLooper());
        try {
            // Here the serializer opens the file itself, so reading and parsing both happen on
            // this thread.
            T result = serializer.read(type, source);
            callbackHandler.post(()->
            {
                callback.onReadXmlFinished(result);
            });
        } catch (Exception e) {
            callbackHandler.post(()->
            {
                EsqLog.logException("ERROR reading of file: " + source.getName
                    (), e);
                callback.onError(e);
            });
        }
    }


    /**
     * Runs synchronously and writes from offset 0. The file is then cut to the length of the
     * data, so a longer existing file loses its tail. Errors are only logged.
     */
    public void write(File attachmentFile, byte[] fileData) {
        try (RandomAccessFile file = new RandomAccessFile(attachmentFile
            .getPath(), "rw")){
            file.write(fileData);
            // Example: an existing 10-byte file written with 4 bytes ends up exactly 4 bytes long.
            file.setLength(fileData.length);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Deletes any existing file on the calling thread, then on a new thread waits up to one second
     * for the write lock and up to one second for the read lock before serializing. On a timeout
     * only an error is logged and the callback is not called.
     */
    public void write(final Object o, final File out, final AsyncSerializationCallback callback) {
        final ReadWriteLock readWriteLock = getReadWriteLock(out.getAbsolutePath());
        final Lock readLock = readWriteLock.readLock();
        final Lock writeLock = readWriteLock.writeLock();

        // This delete runs on the caller's thread before any lock is taken.
        if(FileUtils.doesFileExist(out.getAbsolutePath())){
            FileUtils.deleteRecursive(out);
        }

        HandlerThread serializationThread = new HandlerThread("SerializationThread");
        serializationThread.start();
        Handler backgroundHandler = new Handler(serializationThread.getLooper());
        backgroundHandler.post(()->{
            try {
                // A timed tryLock can throw InterruptedException, which the catch below only logs.
                if(writeLock.tryLock(1L, TimeUnit.SECONDS)){
                } else {
                    Timber.e("read or write lock failed for %s", out
                        .getAbsolutePath());
                    return;
                }
                // A thread holding the write lock of a ReentrantReadWriteLock may also take its
                // read lock, so this normally succeeds at once.
                if(readLock.tryLock(1L, TimeUnit.SECONDS)){
                    writeOnBackground(o, out, callback);
                } else {
                    Timber.e("read or write lock failed for %s", out
                        .getAbsolutePath());
                }
            } catch (Exception e){
                Timber.e(e);
            } finally {
                serializationThread.quit();
            }

        });

    }

    /**
     * Precondition: the current thread holds both locks for out, as taken in write(); the map
     * returns the same lock instance for the same path, and unlocking a lock that is not held
     * throws IllegalMonitorStateException.
     */
    private void writeOnBackground(final Object o, final File out, final AsyncSerializationCallback callback) {
        final ReadWriteLock readWriteLock = getReadWriteLock(out.getAbsolutePath());
        final Lock readLock = readWriteLock.readLock();
        final Lock writeLock = readWriteLock.writeLock();

        final Handler callbackHandler = new
            Handler(Looper.getMainLooper());
        try {
            serializer.write(o, out);
            callbackHandler.post(()->
            {
                callback.onWriteXmlFinished();
            });
        } catch (final Exception e) {
            callbackHandler.post(()->
            {
                callback.onError(e);
            });
        }
        // The unlocks follow posting the callback, not running it, so another writer may take the
        // path while the main thread is still being notified.
        writeLock.unlock();
        readLock.unlock();
    }



    /** please only use if it is really necessary and if you now what you do - use with care! **/
    public void writeOnCurrentThread(final Object o, final
    String destinationPath) {
        // Same lock order as the asynchronous write, but tryLock does not wait: if another thread
        // holds a lock for this path, the old file is already deleted and only an error is logged.
        File out = new File(destinationPath);
        final ReadWriteLock readWriteLock =
            getReadWriteLock(out.getAbsolutePath());
        final Lock readLock = readWriteLock.readLock();
        final Lock writeLock = readWriteLock.writeLock();

        if(FileUtils.doesFileExist(out.getAbsolutePath())){
            FileUtils.deleteRecursive(out);
        }
        try {
            if(writeLock.tryLock() && readLock.tryLock()){
                try {
                    serializer.write(o, out);
                } finally {
                    // Both holds are released even when serialization throws; the exception then
                    // reaches the outer catch and is only logged.
                    writeLock.unlock();
                    readLock.unlock();
                }
            } else {
                Timber.e("read or write lock failed for %s", out.getAbsolutePath());
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Calls made directly on this serializer go through none of the path locks.
     */
    public Serializer getSyncSerializer() {
        return serializer;
    }

    /**
     * Synchronized so two threads asking for a new path at once get the same lock instead of each
     * storing its own.
     */
    private synchronized ReadWriteLock getReadWriteLock(String path) {
        if(!readWriteLockHashMap.containsKey(path)){
            ReadWriteLock rwl = new ReentrantReadWriteLock();
            readWriteLockHashMap.put(path,rwl);
        }
        return readWriteLockHashMap.get(path);
    }
}
