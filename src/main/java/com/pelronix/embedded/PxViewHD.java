package com.pelronix.embedded;

import android.content.Context;

/**
 * The view PxMSDKMgr uses for an applet whose config sets "isHD".
 */
public class PxViewHD extends PxView {
    public PxViewHD(Context context, int width, int height) {
        super(context, width, height);
    }
}
