package com.torsavio.android.preconditions;

/**
 * Instances of this class aren't needed or ever created.
 */
public final class Preconditions {
    /**
     * Private so the class can't be instantiated, even from a subclass, since it is final.
     */
    private Preconditions() {}
}
