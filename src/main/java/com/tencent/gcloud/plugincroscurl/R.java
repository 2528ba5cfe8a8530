package com.tencent.gcloud.plugincroscurl;

public final class R {
   private R() {
   }
}
