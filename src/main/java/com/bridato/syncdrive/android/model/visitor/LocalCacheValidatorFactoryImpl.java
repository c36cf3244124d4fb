/*
 * Builds LocalCacheValidator instances from four injected dependencies that every created
 * validator shares. It is marked @Singleton, so the injector supplies one factory. Each create
 * call returns a new validator with its own listener, id and per-request state, so validators
 * never share the item or tag fields their callbacks read.
 */
package com.bridato.syncdrive.android.model.visitor;

import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalCacheValidatorFactoryImpl implements LocalCacheValidatorFactory {
   private final Log log;
   private final DataStorage dataStorage;
   private final TypeRecognizationUtils typeRecognizer;
   private final ThumbnailCacheManagerProvider thumbnailCacheManagerProvider;

   @Inject
   public LocalCacheValidatorFactoryImpl(Log log, DataStorage dataStorage, TypeRecognizationUtils typeRecognizer, ThumbnailCacheManagerProvider thumbnailCacheManagerProvider) {
      this.log = log;
      this.dataStorage = dataStorage;
      this.typeRecognizer = typeRecognizer;
      this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
   }

   @Override
   public final LocalCacheValidator create(LocalCacheValidator$LocalCacheValidatorListener listener, int listenerId) {
      return new LocalCacheValidator(this.log, this.dataStorage, this.typeRecognizer, this.thumbnailCacheManagerProvider, listener, listenerId);
   }
}
