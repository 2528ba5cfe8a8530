package com.tencent.imur.survey.webview;

public final class R {
   private R() {
   }

   public static final class color {
      public static int ImurErrorButton = 2131099648;
      public static int ImurErrorText = 2131099649;
      public static int ImurErrorTipText = 2131099650;

      private color() {
      }
  }

   public static final class drawable {
      public static int imur_survey_error = 2131230856;
      public static int imur_survey_rounded_button = 2131230857;

      private drawable() {
      }
  }

   public static final class id {
      public static int error_tips = 2131296383;
      public static int imur_error_img = 2131296414;
      public static int imur_web_close_btn = 2131296415;
      public static int imur_web_refresh_btn = 2131296416;
      public static int imur_web_tip_text = 2131296417;

      private id() {
      }
  }

   public static final class layout {
      public static int imur_survey_error_tips = 2131492915;

      private layout() {
      }
  }

   public static final class string {
      public static int imur_app_name = 2131689561;
      public static int imur_webview_close_text = 2131689562;
      public static int imur_webview_loading_failed_text = 2131689563;
      public static int imur_webview_refresh_text = 2131689564;
      public static int imur_webview_survey_title = 2131689565;

      private string() {
      }
  }
}
