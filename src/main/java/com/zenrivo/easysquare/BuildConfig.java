package com.zenrivo.easysquare;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.easysquare.live.tag";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tagProduction";
  public static final int VERSION_CODE = 14733;
  public static final String VERSION_NAME = "v6.163-4-gaea9ac";
  // Field from build type: release
  public static final boolean waitForDebug = false;
  // Field from product flavor: tag
  public static final String BRAND_SCHEME = "com.easysquare.tag";
  public static final String[] baseUrlWhitelist = new String [] { ".portal-one.example", ".portal-two.example", ".portal-three.example", ".portal-four.example", ".portal-five.example" };
  public static final String[] allowedLanguages = new String [] { "de" };
  public static final String appcenterKey = "YOUR_APPCENTER_APP_SECRET";
  public static final String fontName = null;
  // Field from product flavor: production
  public static final String API = "6.163";
  public static final String esq_alias = "client-alias";
  public static final String esq_scheme = "https";
  public static final String esq_api = "api5";
  public static final String esq_host = "portal1s.vendor.example";
  public static final String oppc_scheme = "oppc";
  public static final String FLAVOR_api = "production";
  public static final String FLAVOR_app = "tag";
}
