package com.tencent.gcloud.msdk.qq.wx;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131886081;
  }
}
