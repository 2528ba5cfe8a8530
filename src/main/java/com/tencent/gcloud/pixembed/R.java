package com.tencent.gcloud.pixembed;

public final class R {
   private R() {
   }

   public static final class anim {
      public static int px_no_change_default = 2130772010;
      public static int px_push_bottom_in = 2130772011;
      public static int px_push_bottom_out = 2130772012;

      private anim() {
      }
  }

   public static final class id {
      public static int px_edit_text_delegate = 2131296526;

      private id() {
      }
  }

   public static final class layout {
      public static int px_soft_input_delegate = 2131492972;

      private layout() {
      }
  }

   public static final class style {
      public static int PxNoTitleDialogTheme = 2131755276;
      public static int px_view_component_bottom_animation = 2131755728;

      private style() {
      }
  }
}
