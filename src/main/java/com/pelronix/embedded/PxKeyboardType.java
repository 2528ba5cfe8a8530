package com.pelronix.embedded;

/**
 * How PxInputSystem takes text: Cover shows PxSoftInputDef's editor over the page, NoCover the
 * system keyboard over a hidden edit text.
 */
public enum PxKeyboardType {
    Cover,
    NoCover,
}
