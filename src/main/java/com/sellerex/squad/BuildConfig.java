package com.sellerex.squad;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tencent.tmgp.supercell.squadbusters";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tencent";
  public static final int VERSION_CODE = 60060043;
  public static final String VERSION_NAME = "6.6.43";
  public static final String APPSFLYER_DEV_KEY = "";
  public static final String GOOGLE_LVL_KEY = "";
  public static final String GOOGLE_SAFETYNET_API_KEY = "";
  public static final boolean APP_LICENSING_SHOW_DIALOGS = false;
  public static final boolean USE_GOOGLE_SAFETYNET_ATTESTATION = false;
  public static final boolean USE_GOOGLE_PLAY_INTEGRITY_API = false;
  public static final boolean USE_GOOGLE_SAFETYNET_CLIENTSIDE_VERIFICATION = false;
  public static final String SERVER_ENVIRONMENT = "null";
}
