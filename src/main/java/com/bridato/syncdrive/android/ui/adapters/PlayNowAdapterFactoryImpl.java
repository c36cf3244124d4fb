/*
 * Builds PlayNowAdapter instances as a singleton, handing each new adapter the injected log,
 * config manager, converter, paging and task factories and item helper it holds. The only per-call
 * inputs are the activity and the progress notification.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ProgressNotification;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class PlayNowAdapterFactoryImpl implements PlayNowAdapterFactory {
	
	private final Log log;
	private final ApiConfigManager apiConfigManager;
	private final Converter converter;
	private final DynamicListsPagingMechanismFactory dynamicListsPagingMechanismFactory;
	private final PlayNowTaskFactory playNowTaskFactory;
	private final DescriptionItemHelper descriptionItemHelper;
	/**
	 * A provider is stored instead of a visitor, and get() is called once per createAdapter call.
	 */
	private final Provider<DescriptionVisitor> visitorProvider;
	
	@Inject
	public PlayNowAdapterFactoryImpl(Log log, ApiConfigManager apiConfigManager, Converter converter,
			DynamicListsPagingMechanismFactory dynamicListsPagingMechanismFactory,
			PlayNowTaskFactory playNowTaskFactory,
			DescriptionItemHelper descriptionItemHelper, 
			Provider<DescriptionVisitor> visitorProvider) {
		this.log = log;
		this.apiConfigManager = apiConfigManager;
		this.converter = converter;
		this.dynamicListsPagingMechanismFactory = dynamicListsPagingMechanismFactory;
		this.playNowTaskFactory = playNowTaskFactory;
		this.descriptionItemHelper = descriptionItemHelper;
		this.visitorProvider = visitorProvider;
	}

	/**
	 * Each call builds a new adapter, and that adapter registers its own content observer, so each
	 * adapter it returns needs its own release() call.
	 */
	@Override
	public final PlayNowAdapter createAdapter(PagingActivity activity, ProgressNotification progressNotification) {
		return new PlayNowAdapter(activity, log, apiConfigManager, converter, dynamicListsPagingMechanismFactory, 
				playNowTaskFactory, descriptionItemHelper, visitorProvider.get(), progressNotification);
	}
}
