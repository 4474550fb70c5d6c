/*
 * Collects short codes used as Realm names, such as the class name for stored form rows, the
 * primary key field and a read-flag field.
 */
package com.zenrivo.easysquare.database;

public class RealmConstants {

    public static final String summary = "smy";

    public static final double VERSION = 1.0;
    /**
     * Must match the primary key field name in Realm classes such as MigrationFormData, whose
     * field is named key, because queries like ServicesDAO.deleteFormDataRow filter on this
     * string.
     */
    public static final String REALM_PRIMARY_KEY = "key";

    /**
     * Used as the Realm class name of MigrationFormData, so renaming it changes the stored schema
     * name.
     */
    public static final String DATABASE_TABLE_FORMDATA = "FD";

    public static final String REALM_DATA_BOXLISTDATA = "BLD";

    public static final String REALM_DATA_SERVICEFOLDER = "SF";
    public static final String REALM_DATA_SERVICEITEM = "SI";
    public static final String REALM_DATA_SERVICELISTHEAD = "SLH";
    public static final String REALM_DATA_SERVICELISTDATA = "SLD";
    public static final String REALM_DATA_BRAND_SETTINGS = "BS";
    public static final String REALM_DATA_WIDGET = "W";
    public static final String REALM_DATA_WIDGETTILES = "WTS";
    public static final String REALM_DATA_WIDGETTILE = "WT";
    public static final String REALM_DATA_READFORMSDATA = "RFD";
    public static final String REALM_DATA_WIDGETICON = "WI";
    public static final String REALM_DATA_CUSTOM_URL = "CURL";
    public static final String REALM_ISREAD = "isRead";
    public static final String REALM_DATA_CAROUSEL = "CD";
    public static final String REALM_DATA_CAROUSELIMAGE = "CDI";
    public static final String REALM_DATA_CAROUSELIMAGEENTRY = "CIE";
}
