package com.torsavio.android.wsg;

/**
 * Constants of the WSG gateway client.
 */
public interface WsgConstants {
}
