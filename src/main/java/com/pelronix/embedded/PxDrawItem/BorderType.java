/*
 * Three kinds of border, declared in order Simple, Round, Colorful.
 */
package com.pelronix.embedded.PxDrawItem;

public enum BorderType {
    Simple,
    Round,
    Colorful
}
