/*
 * Static debug and logging switches; only FILE_LOGGING is not final and can change at run time.
 */
package com.lanvalio.ixound;

/**
 * Activate or not logs.
 * 
 */
public class NVXConfig {

    public final static boolean DEBUG = false;
    public final static boolean LOGGING = false;

    public static final String RELEASE_AFFIX = "r";

    public static boolean FILE_LOGGING = false;

}
