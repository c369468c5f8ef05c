/*
 * Mutable static holders for the storage directories and the product config. The product defaults
 * are copied from Constants once, when this class loads, so later changes to Constants do not
 * reach them.
 */
package com.garrevan.base.define;

/**
 * Storage paths (set by CloudWindowApp) and the product config in use.
 */
public class Constant {
    public static String appDataDir;
    public static String cloudWindowDir;
    public static String logDir;
    /** Product id ProductCatalog falls back to when none is set. */
    public static String defaultProductId = Constants.PRODUCT_ID;
    public static String activeConfig = Constants.defaultConfig;
}
