package com.mitavik.mobile.ocr4.layout;

/**
 * Type of a business card component. Native code sets it by index (declaration order).
 */
public enum MocrBcrComponentType {
    UNKNOWN
}
