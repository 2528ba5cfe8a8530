package com.tencent.gcloud.msdk.wechat.wx;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int qrcode_bt = 2131296527;

    public static int qrcode_iv = 2131296528;

    public static int qrcode_status_tv = 2131296529;

    public static int qrcode_status_tv_prompt = 2131296530;
  }

  public static final class layout {
    private layout() {}

    public static int com_tencent_msdkpix_qrcode_window = 2131492896;
  }

  public static final class string {
    private string() {}

    public static int msdkpix_app_name = 2131689610;

    public static int msdkpix_wx_qrcode_status_ready = 2131689611;

    public static int msdkpix_wx_qrcode_status_scanned = 2131689612;

    public static int msdkpix_wx_qrcode_status_scanned_prompt = 2131689613;
  }

  public static final class xml {
    private xml() {}

    public static int file_provider_paths = 2131886082;
  }
}
