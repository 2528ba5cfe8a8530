package com.pelronix.embedded;

/**
 * Replaces PxInputSystem's own keyboard handling when set with SetInputDelegate.
 */
public interface PxEmbdKeyBoardInputDelegate {
    boolean OnActivateInput(int inputType, String oldText, String placeHolder);

    boolean OnDeativateInput();
}
