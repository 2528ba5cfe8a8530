/*
 * Holds a canvas id, starting at 0, and the listener passed at construction.
 */
package com.pelronix.embedded;

public class PxNativeView {
    public int                      mCanvasId = 0;
    public PxViewListener      mPxViewListener;



    public PxNativeView(PxViewListener pListener) {
        mPxViewListener = pListener;
    }

}
