package com.syviria.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "yt.video.downloader.all";
  public static final int VERSION_CODE = 20001;
  public static final String VERSION_NAME = "2.0.0";
  public static final String YTDLP_VERSION = "2026.10.26";
  public static final String BRAND = "ssvid";
  public static final String MEDIA_FOLDER = "SSVID";
}
