/*
 * Builds and manages paths under the app's internal files, cache and external cache directories,
 * and reads, writes, copies, sizes and deletes the files there. Per-account data lives under
 * files/users/<accountId>/, whose services/ subfolder holds one folder per service with its
 * queue.archive, plus a forms/ folder. getServiceQueuePath and getFormsFolderName go through
 * getServicesDirectoryUrlForAccount, which goes through getAccountDirectoryUrlForAccount, and each
 * level appends to a parent path that ends in a slash. Most errors are logged with Timber and
 * turned into null or no result, while createFolder instead throws when it cannot make a folder.
 */
package com.zenrivo.easysquare.util;

import android.content.Context;
import android.os.Environment;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.editsession.exceptions.InvalidModelStateException;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.Objects;

import timber.log.Timber;

/**
 * File utility class for files stored in the cache dir
 */
public class FileUtils {

    /**
     * The trailing slash lets this be appended straight onto the account directory path, which
     * always ends in "/".
     */
    private static final String DIRECTORY_SERVICES = "services/";
    public static final String DIRECTORY_EXTERNALDIR = "/tmpgallery";
    /**
     * Concatenates four AppConstants path segments in this order: cache dir, external dir, pdf
     * image dir, temp pdf dir.
     */
    public static final String DIRECTORY_PDF_ACTIVITY_IMG = AppConstants.DIRECTORY_CACHEDIR
            + AppConstants.DIRECTORY_EXTERNALDIR
            + AppConstants.DIRECTORY_EXTERNALDIR_PDFIMG
            + AppConstants.DIRECTORY_EXTERNALDIR_TEMPPDF;
    public static final String DIRECTORY_CACHEDIR = "/easysquare/";
    public static final String DIRECTORY_FORMS = "forms/";
    public static final String DIRECTORY_DBFORMS = "dbforms/";
    public static final String DIRECTORY_TRANSACTIONS = "transactions/";
    public static final String DIRECTORY_LOGS = "logs/";
    public static final String FILENAME_SEVICES = "services.xml";
    public static final String DIRECTORY_REALM = "realm";

    /**
     * Folder under the cache dir that getUserDataPath fills with one subfolder per logged-in
     * account.
     */
    private static final String DIRECTORY_USERDATA = "USERDATA";
    /**
     * Folder under the cache dir used when no account is logged in.
     */
    private static final String DIRECTORY_APPDATA = "APPDATA";


    public static final String DIRECTORY_EDIT_SCRIPT = "editscript/";
    public static final String FILENAME_BOXLIST = "boxlist.xml";
    public static final String FILENAME_SERVICELIST = "servicelist.xml";
    public static final String FILENAME_FORMS_JOURNAL = "formsjournal.archive";
    /**
     * Chunk size in bytes for copyInputStreamToFile.
     */
    public static final int BUFFER_SIZE = 1024;
    /**
     * Queue file kept in each service folder; getServiceQueuePath builds its path and
     * clearQueueArchiveForAllUsers deletes it.
     */
    private static final String FILENAME_QUEUE = "queue.archive";

    /**
     * Type of the stored file
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UserFiles {
    }

    /**
     * Only builds the File for cache/APPDATA; the folder is not created here.
     */
    public static File getAppDataPath() {
        File appDataPath = new File(
                EasysquareApplication.getInstance().getCacheDir().getPath()
                        + File.separator + DIRECTORY_APPDATA);
        return appDataPath;
    }

    public static File getUserDataPath(String filename) {
        // With no current account, the APPDATA folder itself is returned, not a file inside it, so
        // filename is not used in this case.
        if (ESQAccountManager.getInstance().getCurrentAccount() == null) {
            File appDataPath = new File(
                    EasysquareApplication.getInstance().getCacheDir().getPath()
                            + File.separator + DIRECTORY_APPDATA);
            return appDataPath;
        }

        File usersPath = new File(
                EasysquareApplication.getInstance().getCacheDir().getPath()
                        + File.separator + DIRECTORY_USERDATA);
        // The USERDATA folder is made on first use; if mkdir fails, null is returned rather than
        // throwing.
        if (!usersPath.exists()) {
            if (!usersPath.mkdir()) {
                Timber.e("Users Directory could not created %s", usersPath.getAbsolutePath());
                return null;
            }
        }

        // The account is read a second time here, so if it became null after the first check, null
        // is returned.
        ESQAccount loggedInUser = ESQAccountManager.getInstance().getCurrentAccount();
        if (loggedInUser == null) {
            Timber.e("Call getUserDataPath without active user");
            return null;
        }

        // Each account gets its own folder named by its account id, e.g.
        // cache/USERDATA/<accountId>/filename.
        File userDataPath = new File(usersPath.getPath() + File.separator + loggedInUser.getAccountId());
        if (!userDataPath.exists()) {
            if (!userDataPath.mkdir()) {
                Timber.e("User Directory could not created %s", userDataPath.getAbsolutePath());
                return null;
            }
        }

        Timber.d(userDataPath.getPath());
        return new File(userDataPath.getPath(), filename);
    }

    /***
     * Saves {@link InputStream} content to a file.
     *
     * @param in  content to write
     * @param out destination file paht
     */
    public static void copyInputStreamToFile(InputStream in, File out) {
        try (OutputStream fileOutputStream = new FileOutputStream(out)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            // read returns -1 at end of stream, which ends the loop. A read of 0 bytes would also
            // stop it.
            while ((length = in.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
            // The caller's input stream is closed here only after a full copy, and the output
            // stream is closed by try-with-resources. Errors are only logged, so callers get no
            // signal that the copy failed.
            in.close();
        } catch (IOException e) {
            Timber.e(e);
        }
    }


    /**
     * Creates a new folder if the folder does not already exist.
     *
     * @param path path where the folder should be created
     * @return File which represents created folder
     */
    public static File createFolder(String path) {
        File folder = new File(path);
        // A path that exists as a regular file fails both checks, reaches the throw below, and is
        // left untouched.
        if (folder.exists() && folder.isDirectory()) {
            return folder;
        }
        // The mkdirs result is ignored; the folder is checked again instead, so a folder created
        // meanwhile by another caller still counts as success.
        folder.mkdirs();
        if (folder.exists() && folder.isDirectory()) {
            return folder;
        }
        Timber.e("Folder could not be created: %s", folder.getAbsolutePath());
        throw new IllegalStateException("Folder could not be created");
    }

    public static String formatSize(long sizeInBytes) {
        // Defaults to two decimal digits, e.g. 2048 -> "2.00 KB" in a locale that uses a dot.
        return formatSize(sizeInBytes, 2);
    }

    /**
     * Formats a file size in human readable format, it should use the highest unit with the smallest size (greater than 1)
     *
     * @param sizeInBytes [Byte]
     * @return formatted string, use locale as separator
     */
    public static String formatSize(long sizeInBytes, final int maxDecimalDigits) {
        final double sizeInKB = 1024d;
        final double sizeInMB = sizeInKB * sizeInKB;
        Locale locale = Locale.getDefault();
        // The unit is chosen with powers of 1000, but the value is divided by powers of 1024. For
        // example 1500 B -> 1500/1024 = "1.46 KB", and 1,000,000 B -> 1,000,000/1,048,576 = "0.95
        // MB".
        if (sizeInBytes < 1000L) {
            return String.format(locale, "%d B", sizeInBytes);
        } else if (sizeInBytes < 1000L * 1000L) {
            double sizeInKb = sizeInBytes / sizeInKB;
            // The format pattern is built at runtime, so maxDecimalDigits 0 gives "%.0f KB". The
            // default locale sets the decimal separator.
            return String.format(locale, "%." + maxDecimalDigits + "f KB", sizeInKb);
        }
        double sizeInMb = sizeInBytes / sizeInMB;
        return String.format(locale, "%." + maxDecimalDigits + "f MB", sizeInMb);
    }

    /**
     * Calculate folder size. If it is a file, it will calculate the file size.
     *
     * @param directory name or file name to calculate the size of.
     * @return size in bytes
     */
    public static long getFolderSize(String directory) {
        long size = 0;
        // Null or empty input gives 0 rather than resolving a File.
        if (directory == null || directory.isEmpty()) {
            return 0;
        }
        File file = new File(directory);

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the folder cannot be read, and such a folder adds 0.
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        size += getFolderSize(f.getAbsolutePath());
                    } else {
                        size += f.length();
                    }
                }
            }
        } else {
            // For a regular file this is its length; for a path that does not exist File.length
            // returns 0.
            size = file.length();
        }
        return size;
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete cannot remove a non-empty directory.
        // Failed deletes are ignored, and a symlinked directory is followed into.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null)
                for (File child : children)
                    deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }

    public static File getNewLocalImageFilePath(Context context, final String ext) {
        // Both folders are created if needed and createFolder throws if it cannot. Only a path is
        // returned; no file is created.
        File folderToStore = createFolder(context.getCacheDir().getAbsolutePath().concat(DIRECTORY_CACHEDIR));
        File galleryFolder = createFolder(folderToStore.getAbsolutePath() + DIRECTORY_EXTERNALDIR);
        // An empty ext gives a bare UUID name, otherwise UUID.ext, e.g.
        // ".../tmpgallery/<uuid>.png".
        String name = ext.isEmpty() ? galleryFolder.getAbsolutePath() + File.separator + Utils.createUUID() :
                galleryFolder.getAbsolutePath() + File.separator + Utils.createUUID() + "." + ext;
        return new File(name);
    }

    public static String createNewExternalSoundFilePath(Context context) {
        // Same folder layout as getNewLocalImageFilePath, but under the external cache dir and
        // always with a ".aac" suffix.
        File folderToStore = createFolder(context.getExternalCacheDir().getAbsolutePath().concat(DIRECTORY_CACHEDIR));
        File galleryFolder = createFolder(folderToStore.getAbsolutePath() + DIRECTORY_EXTERNALDIR);
        return galleryFolder.getAbsolutePath() + File.separator + Utils.createUUID() + ".aac";
    }

    public static File getNewExternalFilePath(Context context) {
        File folderToStore = createFolder(context.getExternalCacheDir().getAbsolutePath().concat(DIRECTORY_CACHEDIR));
        File galleryFolder = createFolder(folderToStore.getAbsolutePath() + DIRECTORY_EXTERNALDIR);
        // Always names a ".jpeg" file in the external cache gallery folder.
        String name = galleryFolder.getAbsolutePath() + File.separator + Utils.createUUID() + ".jpeg";
        return new File(name);
    }

    public static File getDownloadsFilePath() {
        // App-specific Downloads folder on external storage, as given by
        // Context.getExternalFilesDir.
        return EasysquareApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public static boolean doesFileExist(String filePath) {
        // Null paths count as missing, so callers can pass unchecked strings.
        if (filePath == null)
            return false;

        File file = new File(filePath);
        return file.exists();
    }

    public static String getServicesDirectoryUrlForAccount(Context context, String accountId, boolean createNoneExisting) {
        // When createNoneExisting is false, nothing is touched on disk and only the string is
        // built, e.g. files/users/<id>/services/.
        String servicesAbsolutePath = getAccountDirectoryUrlForAccount(context, accountId, createNoneExisting);
        String userDirectoryAbsolutePath = servicesAbsolutePath + DIRECTORY_SERVICES;
        // The services folder is created only on request. createFolder throws
        // IllegalStateException itself when it fails.
        if (createNoneExisting && !doesFileExist(userDirectoryAbsolutePath)) {
            FileUtils.createFolder(userDirectoryAbsolutePath);
            if (!doesFileExist(userDirectoryAbsolutePath)) {
                throw new InvalidModelStateException("Could not create user directory " + userDirectoryAbsolutePath);
            }
        }

        return userDirectoryAbsolutePath;
    }

    public static String getAccountDirectoryUrlForAccount(Context context, String accountId, boolean createNoneExisting) {
        // File drops the trailing slash, so one is added back on the next line. Callers rely on it
        // to append names directly.
        File usersDir = new File(context.getFilesDir().getAbsolutePath() + "/users/" + accountId + "/");
        String userDirectoryAbsolutePath = usersDir.getAbsolutePath() + "/";
        if (createNoneExisting && !doesFileExist(userDirectoryAbsolutePath)) {
            FileUtils.createFolder(userDirectoryAbsolutePath);
            if (!doesFileExist(userDirectoryAbsolutePath)) {
                throw new InvalidModelStateException("Could not create user directory " + userDirectoryAbsolutePath);
            }
        }

        return userDirectoryAbsolutePath;
    }

    public static String getServiceQueuePath(boolean createIfNotExist, Context context, EsqService service) {
        // Returns null when there is no service or the service has no account, before any folder
        // is made.
        if (service == null || service.getAccount() == null)
            return null;
        String accountId = service.getAccount().getAccountId();
        String serviceId = service.getServiceId();

        // serviceId is appended with no separator because the services path already ends in "/",
        // e.g. files/users/<acc>/services/<svc>/queue.archive.
        String serviceDirectoryUrl = getServicesDirectoryUrlForAccount(context, accountId, createIfNotExist) + serviceId;
        if (createIfNotExist && !doesFileExist(serviceDirectoryUrl)) {
            FileUtils.createFolder(serviceDirectoryUrl);
        }

        return serviceDirectoryUrl + File.separator + FILENAME_QUEUE;
    }

    public static boolean clearQueueArchiveForAllUsers(Context context) {
        File userDirectory = new File(context.getFilesDir().getAbsolutePath() + File.separator + "users" + File.separator);
        boolean queuesCleared = false;
        // Without a users folder nothing is deleted and false is returned.
        if (FileUtils.doesFileExist(userDirectory.getAbsolutePath() + File.separator)) {
            // requireNonNull throws NullPointerException if the folder cannot be listed.
            File[] usersArray = Objects.requireNonNull(userDirectory.listFiles());
            for (File us : usersArray) {
                // Entries in users that are files have no services subfolder and are skipped by
                // the existence check.
                File servicesDirectory = new File(us.getAbsolutePath() + File.separator + DIRECTORY_SERVICES + File.separator);
                if (FileUtils.doesFileExist(servicesDirectory.getAbsolutePath() + File.separator)) {
                    File[] services = Objects.requireNonNull(servicesDirectory.listFiles());
                    for (File ser : services) {
                        // Only queue.archive is deleted in each service folder; other files there
                        // stay.
                        File serviceItem = new File(ser.getAbsolutePath() + File.separator + FILENAME_QUEUE);
                        if (FileUtils.doesFileExist(serviceItem.getAbsolutePath())) {
                            FileUtils.deleteRecursive(serviceItem);
                            queuesCleared = true;
                        }
                    }
                }
                // This check runs for each user even without a services folder, and looks for
                // services/transactions/formsjournal.archive.
                File transactionFile = new File(servicesDirectory.getAbsolutePath() + File.separator + DIRECTORY_TRANSACTIONS + File.separator + FILENAME_FORMS_JOURNAL);
                if (FileUtils.doesFileExist(transactionFile.getAbsolutePath())) {
                    FileUtils.deleteRecursive(transactionFile);
                    queuesCleared = true;
                }
            }
        }

        // True when at least one queue or journal file was found and a delete was tried; the
        // delete result itself is not checked.
        return queuesCleared;
    }

    //Prefix form name with /forms/
    public static String getFormsFolderName(final String accountId) {
        // Passing true creates the account and services folders as well, so this may throw
        // InvalidModelStateException or IllegalStateException.
        String formsAbsolutePath = getServicesDirectoryUrlForAccount(EasysquareApplication.getInstance(), accountId, true) + DIRECTORY_FORMS;
        if (!doesFileExist(formsAbsolutePath)) {
            FileUtils.createFolder(formsAbsolutePath);
        }

        return formsAbsolutePath;
    }

    public static String getDbFormFileName(final String fileName) {
        // Shared across all accounts, directly under the app files dir, not per user.
        File file = new File(EasysquareApplication.getInstance().getFilesDir().getAbsolutePath() + "/dbforms/");
        String formsAbsolutePath = file.getAbsolutePath() + "/";
        if (!doesFileExist(formsAbsolutePath)) {
            FileUtils.createFolder(formsAbsolutePath);
        }


        // The folder path already ends in "/", so the result reads e.g. files/dbforms//name.xml.
        // java.io.File treats the doubled separator as one.
        return formsAbsolutePath + "/" + fileName;
    }

    public static String getOrCreateFilePathForLog() {
        File file = new File(EasysquareApplication.getInstance().getFilesDir().getAbsolutePath() + "/logs/");
        String formsAbsolutePath = file.getAbsolutePath() + "/";
        if (!doesFileExist(formsAbsolutePath)) {
            FileUtils.createFolder(formsAbsolutePath);
        }


        // Only the logs folder is created; logfile.csv is left for the writer to create.
        return formsAbsolutePath + "logfile.csv";
    }

    public static void logRecursive(final String fileOrDirectory) {
        File fod = new File(fileOrDirectory);
        logRecursive(fod, 0);
    }

    public static void logFilesPathRecursive(Context context) {
        FileUtils.logRecursive(context.getFilesDir().getAbsolutePath());
    }

    public static void logRecursive(final File fileOrDirectory) {
        logRecursive(fileOrDirectory, 0);
    }

    private static void logRecursive(File fileOrDirectory, int depth) {
    }

    public static void writeStringToFile(String content, String filename) {
        // FileOutputStream without append truncates an existing file, and the writer uses the
        // platform default charset.
        try (FileOutputStream fos = new FileOutputStream(filename);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos)
        ) {
            outputStreamWriter.write(content);
        } catch (IOException e) {
            // Errors are only logged, so callers cannot tell that the write failed.
            Timber.e(e, "File write failed: %s", e.toString());
        }
    }

    /**
     * Read String from file.
     * Can be used in worker thread.
     *
     * @param filepath path to read file.
     * @return string object
     */
    public static synchronized String readStringFromFile(String filepath) {
        // A missing path or a directory gives null after logging, not an exception.
        if (doesFileExist(filepath) && new File(filepath).isFile()) {
            try {
                File file = new File(filepath);
                // The whole file is read into one array sized by its length at this moment and
                // decoded with the default charset.
                byte[] bytes = new byte[(int) file.length()];
                DataInputStream dis = new DataInputStream(new FileInputStream(file));
                dis.readFully(bytes);
                // Runs while holding the class lock, so concurrent calls to this method are
                // serialized.
                dis.close();
                return new String(bytes);
            } catch (IOException e) {
                Timber.e(e);
                return null;
            }
        }

        Timber.e(filepath + "DOESN'T EXIST");
        return null;
    }

    public static String readStringFromInputStream(InputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        // readLine strips line terminators and none are re-added, so "a\nb" becomes "ab".
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        // The caller's stream is closed here on success. IOException from reading propagates to
        // the caller.
        is.close();
        return stringBuilder.toString();
    }

    /**
     * Usage for file concat:
     * String path = "this_is_my_file_path";
     * String newFileName = concatFileNameWithIncrementIfExist(path);
     *
     * @param path
     * @return newFileName;
     */
    public static String concatFileNameWithIncrementIfExist(String path) {
        // For path "report": "report.pdf" if free, otherwise "report(1).pdf", then
        // "report(2).pdf", and so on until a name is not taken.
        String formattedFileName = path + ".pdf";

        int i = 1;
        while (new File(formattedFileName).exists()) {
            // Only existence is checked and no file is created, so two callers can be handed the
            // same name.
            formattedFileName = String.format("%s(%d).pdf", path, i);
            i++;
        }
        return formattedFileName;
    }
}
