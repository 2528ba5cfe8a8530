package com.tencent.gcloud.msdk.system;

import java.util.ArrayList;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tencent.gcloud.msdk.system";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "squad";
  public static final boolean CHINA_BUILD = true;
  public static final String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
  public static final ArrayList<String> EnabledFeatures = new ArrayList<String>() {
    {
      add("Multidex");
      add("OpenGLES3");
      add("SafeJni");
      add("BillingLibV3");
      add("NewRenderer");
      add("GenericCmakeListsTxt");
      add("FmodStudio");
      add("MsdkV5");
      add("Dolphin");
      add("pandora");
      add("Midas");
    }
  };
}
