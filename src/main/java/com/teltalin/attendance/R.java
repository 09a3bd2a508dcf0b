package com.teltalin.attendance;

/** Aapt generated file to map resource names to IDs. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060047;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f080075;
    public static int ic_launcher_monochrome = 0x7f080076;
    public static int launch_background = 0x7f080077;
    public static int marka_splash = 0x7f080078;
    public static int marka_splash_icon_light = 0x7f080079;
    public static int marka_splash_light = 0x7f08007a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0023;
    public static int gcm_defaultSenderId = 0x7f0f004f;
    public static int google_api_key = 0x7f0f0053;
    public static int google_app_id = 0x7f0f0054;
    public static int google_crash_reporting_api_key = 0x7f0f0055;
    public static int google_storage_bucket = 0x7f0f0056;
    public static int project_id = 0x7f0f0059;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 0x7f1000a3;
    public static int NormalTheme = 0x7f1000a4;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f120000;
  }
}
