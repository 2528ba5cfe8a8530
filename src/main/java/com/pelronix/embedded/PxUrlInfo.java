package com.pelronix.embedded;

/**
 * Where an applet page comes from, for PxMSDKMgr.PxOpenPage.
 */
public class PxUrlInfo {
    public String appletName;
    public String zipSavedPath;
    public String entryName;
    public String zipBundleUrl;
    public String presetAssetsPath;
}
