package com.pelronix.embedded.SubView.Canvas;

/**
 * The name the font classes use for com.pelronix.embedded.PxCanvasMgr (PxEmbeddedMgr uses that
 * one). It adds nothing: Ptr, Destroy and SupportCustomTypeFace are the manager's own.
 */
public class PxCanvasMgr extends com.pelronix.embedded.PxCanvasMgr {
    private PxCanvasMgr() {
    }
}
