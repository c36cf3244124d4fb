package com.torsavio.android.sync.api;

/** 
 *Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
    
}
