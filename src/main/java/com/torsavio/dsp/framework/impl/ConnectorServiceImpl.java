/*
 * Activator that, when started, keeps the context and registers itself under the ConnectorService
 * name with ranking -1; stop does nothing.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.io.ConnectorService;

public class ConnectorServiceImpl implements BundleActivator, ConnectorService {

	private BundleContext context;

	@Override
	public void start(BundleContext context) {
		this.context = context;
        context.registerService(ConnectorService.class.getName(), this);
	}

	@Override
	public void stop(BundleContext context) {
	}

}
