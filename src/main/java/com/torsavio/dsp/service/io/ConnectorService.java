package com.torsavio.dsp.service.io;

/**
 * The {@code ConnectorService} is the interface to instantiate
 * new {@code Connection} instances.
 *
 */
public interface ConnectorService {
}
