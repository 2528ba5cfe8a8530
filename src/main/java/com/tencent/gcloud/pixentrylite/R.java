package com.tencent.gcloud.pixentrylite;

public final class R {
   private R() {
   }
}
