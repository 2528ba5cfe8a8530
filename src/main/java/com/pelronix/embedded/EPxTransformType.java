package com.pelronix.embedded;

/**
 * Kind of transform a page asks of its view (PxViewListener.OnEventTransform). No kind is handled
 * on the Java side.
 */
public enum EPxTransformType {
}
