/*
 * One service entry parsed from XML: ids, a title, an icon and its colours, app and service
 * strings, tile texts, several flags, optional widget data and a widget attribute. Boolean
 * elements are stored as nullable objects and read through getters that treat null as false, so a
 * missing element means the flag is off. The status text is parsed into FS_CODE_STATUS only when
 * asked for. The caching strategy comes from a shared preference. As an ItemModel it reports type
 * 2.
 */
package com.zenrivo.easysquare.data.service;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.service.ItemModel;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class ServiceItem implements Serializable, ItemModel {

    /**
     * Tells items apart from ServiceFolder's type 0 in mixed lists.
     */
    public static final int TYPE = 2;

    @Element(name = "NOTIF_SINGULAR", required = false)
    private String notificationSingular;

    @Element(name = "NOTIF_PLURAL", required = false)
    private String notificationPlural;

    @Element(name = "NEEDSLOCATION", required = false)
    private Boolean needsLocation;

    @Element(name = "PRELOAD_CONTENT", required = false)
    private Boolean preloadContent;

    @Element(name = "UPDATE_BOXLIST_IN_BACKGROUND", required = false)
    private Boolean updateBoxlistInBackground;

    @Element(name = "SERVICEID", required = false)
    private String serviceId;

    @Element(name = "TITLE", required = false)
    private String title;

    /**
     * Raw status text, which getFSCStatus parses into FS_CODE_STATUS.
     */
    @Element(name = "FSCSTATUS", required = false)
    private String fscStatus;

    @Element(name = "XUCLASS", required = false)
    private String xuClass;

    @Element(name = "ICON", required = false)
    private String icon;

    @Element(name = "ICON_COLOR", required = false)
    private String iconColor;

    @Element(name = "ICON_BG_COLOR", required = false)
    private String iconBackgroundColor;

    @Element(name = "SERVICE", required = false)
    private String service;

    @Element(name = "APP", required = false)
    private String app;

    @Element(name = "TILE_SHOW_MORE_TEXT", required = false)
    private String tileClosedStateText;

    @Element(name = "TILE_CLOSE_TEXT", required = false)
    private String tileOpenedStateText;

    @Element(name = "TILE_OPEN_ICON", required = false)
    private String openTile;

    @Element(name = "PINNED", required = false)
    private Boolean pinned;

    @Element(name = "WIDGET_DATA", required = false)
    private WidgetData widgetData;

    /**
     * Read from the widget attribute rather than from a child element, and its presence alone
     * makes isWidget true.
     */
    @Attribute(name = "widget", required = false)
    private String widgetType;

    public String getServiceId() {

        return serviceId;
    }

    public String getTitle() {

        return title;
    }

    public String getApp() {

        return app;
    }

    public String getService() {

        return service;
    }

    /**
     * IconTextView derives the font from the icon string, so a change to the icon also changes the
     * font lookup.
     */
    public String getFontName() {
        return IconTextView.getFontName(icon);
    }

    public String getIconName() {
        return icon;
    }

    public String getIcon() {

        return icon;
    }

    public String getIconBackgroundColor() {

        return iconBackgroundColor;
    }

    public String getXuClass() {

        return xuClass;
    }

    public String getFscStatus() {

        return fscStatus;
    }

    /**
     * Enum.valueOf needs needed, requested, activated or unknown in exact case, and any other
     * non-null text throws IllegalArgumentException; null maps to unknown.
     */
    public FS_CODE_STATUS getFSCStatus() {

        return fscStatus != null ? FS_CODE_STATUS.valueOf(fscStatus) : FS_CODE_STATUS.unknown;
    }

    /**
     * The "usecache" preference in the default SharedPreferences counts as true when unset, so
     * only an explicit false selects NO_CACHING; otherwise the result is CACHING_WITHOUT_SYNC.
     */
    public EsqService.CachingStrategy getCachingStrategy(Context context) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("usecache", true)) {
            return EsqService.CachingStrategy.NO_CACHING;
        } else {
            if (getPreloadContent()) {
                return EsqService.CachingStrategy.CACHING_WITHOUT_SYNC;
            } else {
                return EsqService.CachingStrategy.CACHING_WITHOUT_SYNC;
            }
        }
    }

    /**
     * Null and false both read as false, so only an explicit true enables preloading; the other
     * flag getters follow the same rule.
     */
    public boolean getPreloadContent() {

        return preloadContent != null && preloadContent.booleanValue() == true;
    }

    public boolean shouldUpdateBoxlistInBackground() {

        return updateBoxlistInBackground != null && updateBoxlistInBackground.booleanValue() == true;
    }

    public boolean isNeedsLocation() {

        return needsLocation != null && needsLocation.booleanValue() == true;
    }

    public String getNotificationSingular() {

        return notificationSingular;
    }

    public String getNotificationPlural() {

        return notificationPlural;
    }

    public String getTileClosedStateText() {

        return tileClosedStateText;
    }

    public String getTileOpenedStateText() {

        return tileOpenedStateText;
    }

    public String getOpenTile() {

        return openTile;
    }

    /**
     * An item counts as pinned only when the element was true; a missing element means unpinned.
     */
    public boolean getPinned() {

        return pinned != null && pinned.booleanValue() == true;
    }

    @Override
    public int getType() {

        return TYPE;
    }

    public WidgetData getWidgetData() {

        return widgetData;
    }

    public String getWidgetType() {

        return widgetType;
    }

    /**
     * The attribute text is not checked against WidgetType, so any non-null value counts as a
     * widget.
     */
    public boolean isWidget() {


        return widgetType != null;
    }

    /**
     * Widget kinds; this class keeps the widget attribute as raw text and does not convert it to
     * this enum.
     */
    public static enum WidgetType {
        DEFAULT, HEAD, TILES
    }

    /**
     * The constant names must match the FSCSTATUS text exactly for getFSCStatus to parse it.
     */
    public static enum FS_CODE_STATUS {
        needed, requested, activated, unknown
    }

    public String getIconColor() {

        return iconColor;
    }

    public void setIconColor(String iconColor) {

        this.iconColor = iconColor;
    }

    public void setWidgetData(WidgetData widgetData) {

        this.widgetData = widgetData;
    }

    public void setWidgetType(String widgetType) {

        this.widgetType = widgetType;
    }

    public void setServiceId(String serviceId) {

        this.serviceId = serviceId;
    }

    public void setTitle(String title) {

        this.title = title;
    }

    public void setApp(String app) {

        this.app = app;
    }

    public void setService(String service) {

        this.service = service;
    }

    public void setIcon(String icon) {

        this.icon = icon;
    }

    public void setIconBackgroundColor(String iconBackgroundColor) {

        this.iconBackgroundColor = iconBackgroundColor;
    }

    public void setXuClass(String xuClass) {

        this.xuClass = xuClass;
    }

    public void setFscStatus(String fscStatus) {

        this.fscStatus = fscStatus;
    }

    public void setPreloadContent(Boolean preloadContent) {

        this.preloadContent = preloadContent;
    }

    public void setShouldUpdateBoxlistInBackground(Boolean shouldUpdateBoxlistInBackground) {

        this.updateBoxlistInBackground = shouldUpdateBoxlistInBackground;
    }

    public void setNeedsLocation(Boolean needsLocation) {

        this.needsLocation = needsLocation;
    }

    public void setNotificationSingular(String notificationSingular) {

        this.notificationSingular = notificationSingular;
    }

    public void setNotificationPlural(String notificationPlural) {

        this.notificationPlural = notificationPlural;
    }

    public void setTileClosedStateText(String tileClosedStateText) {

        this.tileClosedStateText = tileClosedStateText;
    }

    public void setTileOpenedStateText(String tileOpenedStateText) {

        this.tileOpenedStateText = tileOpenedStateText;
    }

    public void setOpenTile(String openTile) {

        this.openTile = openTile;
    }

    /**
     * The boxed setters accept null, which the matching getters then report as false.
     */
    public void setPinned(Boolean pinned) {

        this.pinned = pinned;
    }
}
