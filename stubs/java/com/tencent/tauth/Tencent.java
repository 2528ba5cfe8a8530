// Stand-in for the Tencent QQ connect SDK: only the permission flag billing hands it.
package com.tencent.tauth;

public class Tencent {
    private static boolean isPermissionGranted;

    public static void setIsPermissionGranted(boolean granted) {
        isPermissionGranted = granted;
    }
}
