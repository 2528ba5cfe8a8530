package com.tencent.gcloud.msdk.system;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int system_share_storage = 2131886091;
  }
}
