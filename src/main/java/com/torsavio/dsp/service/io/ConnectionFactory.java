package com.torsavio.dsp.service.io;

/**
 * The ConnectionFactory interface for objects creating
 * {@code Connection} instances.
 *
 */
public interface ConnectionFactory {
}
