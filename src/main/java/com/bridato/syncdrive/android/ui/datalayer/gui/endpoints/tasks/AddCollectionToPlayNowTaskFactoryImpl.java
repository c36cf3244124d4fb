/*
 * Singleton that builds AddCollectionToPlayNowTask objects with the injected log, PlayNowHandler
 * provider, paging mechanism factory and toast factory, and one shared
 * AddCollectionToPlayNowState. Because all tasks share that state, starting a new task cancels the
 * one started before it, whichever overload built them.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class AddCollectionToPlayNowTaskFactoryImpl implements AddCollectionToPlayNowTaskFactory{

    private final Log log;

    private final Provider<PlayNowHandler> playNowHandlerProvider;
    private final DynamicListsPagingMechanismFactory pagingMechanismFactory;
    private final ToastFactory toastFactory;
    private final AddCollectionToPlayNowState state;

    @Inject
    public AddCollectionToPlayNowTaskFactoryImpl(Log log,
    							Provider<PlayNowHandler> playNowHandlerProvider,
                                DynamicListsPagingMechanismFactory pagingMechanismFactory,
                                ToastFactory toastFactory,
                                AddCollectionToPlayNowState state){
    	this.log=log;
    	this.playNowHandlerProvider = playNowHandlerProvider;
    	this.pagingMechanismFactory = pagingMechanismFactory;
    	this.toastFactory =toastFactory;
    	this.state=state;
    }

	/**
	 * Passes false for both playNow and replaceSort whatever the caller gives, so the task keeps
	 * the caller's sort and treats its first page as non-playNow.
	 */
	@Override
	public final AddCollectionToPlayNowTask createTask(PagingActivity activity,
			ListQueryDto listQuery, boolean playNow, boolean replaceSort) {
		 return new AddCollectionToPlayNowTask(log,
				 playNowHandlerProvider, 
				 pagingMechanismFactory, 
				 toastFactory,
				 activity,
				 listQuery, 
				 false, 
				 false,
				 this.state);
	}
	
	/**
	 * Passes playNow as false whatever the caller gives; the task's constructor without
	 * replaceSort then uses true, re-sorting non-SONG queries by name.
	 */
	@Override
	public final AddCollectionToPlayNowTask createTask(PagingActivity activity,
			ListQueryDto listQuery, boolean playNow) {
		 return new AddCollectionToPlayNowTask(log,
				 playNowHandlerProvider, 
				 pagingMechanismFactory, 
				 toastFactory,
				 activity,
				 listQuery, 
				 false,
				 state);
	}
	

	/**
	 * Forwards playNow as given; the task builds its own query from the collection item.
	 */
	@Override
	public final AddCollectionToPlayNowTask createTask(PagingActivity activity,
			SongGroupsDescriptionItem collectionItem, boolean playNow) {
        return new AddCollectionToPlayNowTask(log,
        		playNowHandlerProvider,
        		pagingMechanismFactory,
            toastFactory,
            activity,
            collectionItem,
            playNow,
            this.state);
	}

}
