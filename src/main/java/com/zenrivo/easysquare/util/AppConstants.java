/*
 * Holds static values. The folder and file names are plain strings that callers join to their own
 * base paths, and the keep limit and testing flag are read only through static getters.
 */
package com.zenrivo.easysquare.util;

/**
 * App-wide constants: folder and file names, limits, the testing switch.
 */
public class AppConstants {

    public static final String DIRECTORY_CACHEDIR = "/easysquare/";
    public static final String DIRECTORY_EXTERNALDIR = "/tmpgallery";
    public static final String DIRECTORY_EXTERNALDIR_PDFIMG = "/pdfimg";
    public static final String DIRECTORY_EXTERNALDIR_TEMPPDF = "/temppdf";
    public static final String FILENAME_PDF_IMPRINT = "imprint.pdf";

    /**
     * Serial requests older than this are dropped from the queue.
     */
    private static final int MAX_DAYS_TO_KEEP_SERIAL_REQUEST = 14;

    private static boolean isTesting = false;

    public enum ServiceTileHeight {
        SMALL, NORMAL;

        @Override
        public String toString() {
            // The constant name is lowercased, so SMALL prints as "small" and NORMAL as "normal".
            return name().toLowerCase();
        }
    }

    public static int getMaxDaysToKeepSerialRequest() {
        return MAX_DAYS_TO_KEEP_SERIAL_REQUEST;
    }

    public static boolean isIsTesting() {
        return isTesting;
    }
}
