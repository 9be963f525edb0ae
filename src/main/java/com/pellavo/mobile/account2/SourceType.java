/*
 * Holds the int constant for the default search source, which is 0.
 */
package com.pellavo.mobile.account2;

/**
 * Which site a resource search runs on; SourceSearchWebActivity takes it as the SOURCE_TYPE extra.
 */
public class SourceType {
    public static final int DEFAULT = 0;
}
