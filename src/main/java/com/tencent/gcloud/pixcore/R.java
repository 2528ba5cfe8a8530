package com.tencent.gcloud.pixcore;

public final class R {
   private R() {
   }
}
