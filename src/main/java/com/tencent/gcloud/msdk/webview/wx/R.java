package com.tencent.gcloud.msdk.webview.wx;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int msdk_webview_anim_share_slide_in = 2130771999;

    public static int msdk_webview_anim_share_slide_out = 2130772000;

    public static int msdk_webview_anim_titlebar_hide = 2130772001;

    public static int msdk_webview_anim_titlebar_show = 2130772002;

    public static int msdk_webview_anim_toolbar_hide = 2130772003;

    public static int msdk_webview_anim_toolbar_show = 2130772004;
  }

  public static final class array {
    private array() {}

    public static int ShareChannel = 2130903040;

    public static int urlKeyFilter = 2130903041;
  }

  public static final class color {
    private color() {}

    public static int black = 2131099684;

    public static int btn_back = 2131099695;

    public static int btn_normal = 2131099696;

    public static int btn_pressed = 2131099697;

    public static int colorCoverBg = 2131099707;

    public static int colorFonts = 2131099708;

    public static int colorLine = 2131099709;

    public static int colorShareAllBg = 2131099710;

    public static int colorShareBtnBg = 2131099711;

    public static int colorToastText = 2131099712;

    public static int colorWhite = 2131099713;

    public static int menu_normal = 2131099801;

    public static int menu_pressed = 2131099802;

    public static int menu_text = 2131099803;

    public static int menu_text_shadow = 2131099804;

    public static int more_text_shadow = 2131099805;

    public static int share_text = 2131099887;

    public static int theme_page_bg_normal = 2131099896;

    public static int titlebar = 2131099897;

    public static int titlebar_text = 2131099898;

    public static int toolbar_invisible = 2131099899;

    public static int toolbar_visible = 2131099900;

    public static int transparent = 2131099903;

    public static int white = 2131099904;
  }

  public static final class dimen {
    private dimen() {}

    public static int btn_margin = 2131165269;

    public static int btn_margin_half = 2131165270;

    public static int cancel_font_size = 2131165271;

    public static int fling_limit_x = 2131165334;

    public static int fling_limit_y = 2131165335;

    public static int grid_icon_height = 2131165336;

    public static int grid_padding_top = 2131165337;

    public static int title_font_size = 2131165593;

    public static int titlebar_height = 2131165594;

    public static int titlebar_text_size = 2131165595;

    public static int titlebar_text_width = 2131165596;

    public static int toast_bg_height = 2131165597;

    public static int toast_height = 2131165598;

    public static int toast_padding_lr = 2131165599;

    public static int toast_width = 2131165600;

    public static int toolbar_height = 2131165601;
  }

  public static final class drawable {
    private drawable() {}

    public static int delete_bg = 2131230834;

    public static int msdk_webview_btn_close = 2131230881;

    public static int msdk_webview_btn_left = 2131230882;

    public static int msdk_webview_btn_left_disabled = 2131230883;

    public static int msdk_webview_btn_more = 2131230884;

    public static int msdk_webview_btn_qqbrowser = 2131230885;

    public static int msdk_webview_btn_refresh = 2131230886;

    public static int msdk_webview_btn_right = 2131230887;

    public static int msdk_webview_btn_right_disabled = 2131230888;

    public static int msdk_webview_btn_stop = 2131230889;

    public static int msdk_webview_sel_btn_bg = 2131230890;

    public static int msdk_webview_sel_btn_cancel_bg = 2131230891;

    public static int msdk_webview_share_bg_toast = 2131230892;

    public static int msdk_webview_share_facebook = 2131230893;

    public static int msdk_webview_share_moment = 2131230894;

    public static int msdk_webview_share_otherbrowser = 2131230895;

    public static int msdk_webview_share_qq = 2131230896;

    public static int msdk_webview_share_qqbrowser = 2131230897;

    public static int msdk_webview_share_qzone = 2131230898;

    public static int msdk_webview_share_wechat = 2131230899;

    public static int share_items_bg = 2131230926;

    public static int sheet_cancel_btn_click = 2131230927;

    public static int sheet_cancel_btn_normal = 2131230928;

    public static int transparent = 2131230933;
  }

  public static final class id {
    private id() {}

    public static int back = 2131296328;

    public static int backUnclickable = 2131296329;

    public static int forward = 2131296398;

    public static int forwardUnclickable = 2131296399;

    public static int landMore = 2131296425;

    public static int land_layout_more = 2131296426;

    public static int more = 2131296450;

    public static int openByBrowser = 2131296514;

    public static int playout = 2131296522;

    public static int refresh = 2131296532;

    public static int return_app = 2131296533;

    public static int share_bg_container = 2131296561;

    public static int share_cancel = 2131296562;

    public static int share_channel_icon = 2131296563;

    public static int share_channel_title = 2131296564;

    public static int share_recyclerView = 2131296565;

    public static int share_view_container = 2131296566;

    public static int stop = 2131296588;

    public static int titlebar = 2131296628;

    public static int toast_title = 2131296629;

    public static int toolbar = 2131296630;

    public static int webTitle = 2131296656;

    public static int webview = 2131296657;

    public static int webview_framelayout = 2131296658;
  }

  public static final class layout {
    private layout() {}

    public static int msdk_webvidw_share_toast = 2131492920;

    public static int msdk_webview_activity = 2131492921;

    public static int msdk_webview_share_container = 2131492922;

    public static int msdk_webview_share_dlg = 2131492923;

    public static int msdk_webview_share_item = 2131492924;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689503;

    public static int back = 2131689506;

    public static int cancel = 2131689517;

    public static int confirm = 2131689541;

    public static int copy_sucsess = 2131689542;

    public static int copylink = 2131689543;

    public static int fav = 2131689551;

    public static int fitscreen = 2131689552;

    public static int image_viewer_save_failed = 2131689560;

    public static int menu_bookmark = 2131689578;

    public static int menu_fav = 2131689579;

    public static int menu_readmode = 2131689580;

    public static int menu_saveflow = 2131689581;

    public static int msdk_more_shareToQQ = 2131689582;

    public static int msdk_more_shareToQQ_url_too_long = 2131689583;

    public static int msdk_more_shareToQzone = 2131689584;

    public static int msdk_more_shareToWx = 2131689585;

    public static int msdk_more_shareToWxFriend = 2131689586;

    public static int msdk_uninstall_qq = 2131689597;

    public static int msdk_uninstall_wx = 2131689598;

    public static int msdk_untitle_share = 2131689599;

    public static int msdk_upload_file_title = 2131689600;

    public static int msdk_webview_cancel = 2131689601;

    public static int msdk_webview_save_photo = 2131689602;

    public static int msdk_webview_share_browser = 2131689603;

    public static int msdk_webview_share_facebook = 2131689604;

    public static int msdk_webview_share_moment = 2131689605;

    public static int msdk_webview_share_qq = 2131689606;

    public static int msdk_webview_share_qzone = 2131689607;

    public static int msdk_webview_share_wechat = 2131689608;

    public static int msdk_webview_sure = 2131689609;

    public static int openbrowser = 2131689653;

    public static int openqbx = 2131689654;

    public static int recom_mtt_content = 2131689661;

    public static int recom_mtt_title = 2131689662;

    public static int save_pic_item = 2131689663;

    public static int save_pic_title = 2131689664;

    public static int save_success = 2131689665;

    public static int share = 2131689667;

    public static int share_browser = 2131689668;

    public static int share_cancel = 2131689669;

    public static int share_facebook = 2131689670;

    public static int share_failure = 2131689671;

    public static int share_icon_desc = 2131689672;

    public static int share_more = 2131689673;

    public static int share_qq = 2131689674;

    public static int share_success = 2131689675;

    public static int share_to = 2131689676;

    public static int share_wechat = 2131689677;

    public static int sharepage_find_app_fail = 2131689678;

    public static int ss = 2131689679;

    public static int unfetch_url = 2131689681;
  }
}
