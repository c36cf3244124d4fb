package com.bridato.syncdrive.android.model.share;

/**
 * ROOT listeners show a top-level share query; OFFSPRING listeners show a related sub-query.
 */
public enum ShareUnsyncHandler$ShareUnsyncListener$ListenerLevel{ROOT, OFFSPRING} // what it reacts on
