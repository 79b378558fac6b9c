package com.mitavik.mobile.ocr4.layout;

/**
 * Type of a business card field. Native code sets it by index (declaration order).
 */
public enum MocrBcrFieldType {
    UNKNOWN
}
