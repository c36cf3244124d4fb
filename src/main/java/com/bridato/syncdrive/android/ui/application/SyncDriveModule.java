package com.bridato.syncdrive.android.ui.application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.motorola.android.storage.MotoEnvironment;
import com.bridato.lcc.atp.ATPOperationFactory;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.lcc.mm.MMOperationFactory;
import com.bridato.lcc.osg.OSGOperationFactory;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.bridato.lcc.tv.TVOperationFactory;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.android.os.Environment;
import com.bridato.syncdrive.android.model.android.os.TextUtils;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.application.MctListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.application.TimeChangeReceiver;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.atp.AtpPlatform;
import com.bridato.syncdrive.android.model.atp.DefaultAtpHelper;
import com.bridato.syncdrive.android.model.atp.GlobalAtpConfiguration;
import com.bridato.syncdrive.android.model.atp.LocalAtpConfiguration;
import com.bridato.syncdrive.android.model.atp.NabAtpHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationListener;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.auth.atp.ATPAuthenticationManagerImpl;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.configuration.DevicePropertiesImpl;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageMotorola;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther.MicroSDCardBroadcastReceiver;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManagerFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManagerFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManagerFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManagerFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFolderManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RepositoryManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.SearchManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ServiceUnavailableHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.UsageManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistDefinitionManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.RemoteFolderManagerExImpl;
import com.bridato.syncdrive.android.model.datalayer.api.sng.media.MediaManager;
import com.bridato.syncdrive.android.model.datalayer.api.sng.media.impl.MediaManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowserFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowserFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.RemoteDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.UserEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.AllMediaScanTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.AllMediaScanTaskFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.DeletePlaylistTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.DeletePlaylistTaskFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FavoriteAsyncTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FavoriteAsyncTaskFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDocumentsTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDocumentsTaskFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageCountTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageCountTaskFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.NewPlayListTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.NewPlayListTaskFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTaskFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.UpdatePlaylistsAlbumsTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.UpdatePlaylistsAlbumsTaskFactoryImpl;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.local.BackgroundLocalTaskHandlerFactory;
import com.bridato.syncdrive.android.model.gui.description.local.BackgroundLocalTaskHandlerFactoryImpl;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactoryImpl;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowser;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.FileCacheManagerImpl;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManagerImpl;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.mappers.QueryMapperImpl;
import com.bridato.syncdrive.android.model.mm.MmConfiguration;
import com.bridato.syncdrive.android.model.nab.AccountAuthenticatorService;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactoryImpl;
import com.bridato.syncdrive.android.model.nab.SyncManagerService;
import com.bridato.syncdrive.android.model.nab.Util.NabContactsUtil;
import com.bridato.syncdrive.android.model.nab.Util.NabContactsUtilImpl;
import com.bridato.syncdrive.android.model.osg.OsgConfiguration;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.MobileContentTransfer;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.MobileContentTransferServiceWrapper;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidatorImpl;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.RestoreDetails;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.RestoreDetailsImpl;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mctService.MediaTransferService;
import com.bridato.syncdrive.android.model.share.ShareStateManager.ShareStateUpdateService;
import com.bridato.syncdrive.android.model.thumbnails.DownloaderImpl;
import com.bridato.syncdrive.android.model.thumbnails.DownloadersImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloader;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloaders;
import com.bridato.syncdrive.android.model.transport.DownloadQueue$DownloadQueueService;
import com.bridato.syncdrive.android.model.transport.UploadQueue$OnMediaUploadListener;
import com.bridato.syncdrive.android.model.transport.UploadQueue$UploadQueueService;
import com.bridato.syncdrive.android.model.transport.http.ConnectionClient;
import com.bridato.syncdrive.android.model.transport.http.ConnectionClientFactory;
import com.bridato.syncdrive.android.model.transport.http.ConnectionClientFactoryImpl;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlCarrierParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlCarrierParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlConfigParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlConfigParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlContentParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlContentParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvErrorsParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvErrorsParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvJobParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvJobParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderListParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderListParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlPlaylistParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlPlaylistParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlRepoParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlRepoParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlSummaryParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlSummaryParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlUserUsageParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlUserUsageParserFactoryImpl;
import com.bridato.syncdrive.android.model.tv.TVConfiguration;
import com.bridato.syncdrive.android.model.util.AlarmReceiver;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.FileFactory;
import com.bridato.syncdrive.android.model.util.FileFactoryImpl;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.HashtableWrapper;
import com.bridato.syncdrive.android.model.util.JSONObjectFactory;
import com.bridato.syncdrive.android.model.util.JSONObjectFactoryImpl;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.LogImpl;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.RandomAccessFileFactory;
import com.bridato.syncdrive.android.model.util.RandomAccessFileFactoryImpl;
import com.bridato.syncdrive.android.model.util.SdCardMountedReadOnlyReceiver;
import com.bridato.syncdrive.android.model.util.StatFsFactory;
import com.bridato.syncdrive.android.model.util.StatFsFactoryImpl;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.ToastFactoryImpl;
import com.bridato.syncdrive.android.model.util.sync.SyncService;
import com.bridato.syncdrive.android.model.util.sync.SyncUtilsTaskFactory;
import com.bridato.syncdrive.android.model.util.sync.SyncUtilsTaskFactoryImpl;
import com.bridato.syncdrive.android.model.util.sync.WaitForWifiService;
import com.bridato.syncdrive.android.model.util.sync.ZeroClickUploadService;
import com.bridato.syncdrive.android.model.util.sync.dv.DvConfiguration;
import com.bridato.syncdrive.android.model.util.sync.dv.RemoteFileManagerSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerExSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.RepositoryManagerSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.SearchManagerSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultProvider;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManagerImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStoreImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters;
import com.bridato.syncdrive.android.model.util.sync.mm.MmSyncValueMigrationListener;
import com.bridato.syncdrive.android.model.util.sync.mm.Network;
import com.bridato.syncdrive.android.model.util.sync.mm.NetworkImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStoreImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.call.CallClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.mms.MmsClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.sms.SmsClientMessageStore;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactoryImpl;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.bridato.syncdrive.android.model.workers.FileDownloadControllerImpl;
import com.bridato.syncdrive.android.ui.IntentStringsImpl;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AlbumsListAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.AlbumsListAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.IconControlAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.IconControlAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.PlayNowAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.PlayNowAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.SlidesAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.atp.AtpAuthActivity;
import com.bridato.syncdrive.android.ui.atp.AtpAuthRetryActivity;
import com.bridato.syncdrive.android.ui.atp.AtpRegistrationActivity;
import com.bridato.syncdrive.android.ui.atp.AtpVerifyAccountActivity;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactoryImpl;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.DownloadTask$SdcardBroadcastReceiver;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask$RestoreTaskListener;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTaskFactory;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTaskFactoryImpl;
import com.bridato.syncdrive.android.ui.debug.DebugPanelActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactoryImpl;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.activities.AboutActivity;
import com.bridato.syncdrive.android.ui.gui.activities.AddToGroupActivity;
import com.bridato.syncdrive.android.ui.gui.activities.AllFilesActivity;
import com.bridato.syncdrive.android.ui.gui.activities.AppConfigurationSetting;
import com.bridato.syncdrive.android.ui.gui.activities.ArtistViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.BackupActionActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BackupContactAction;
import com.bridato.syncdrive.android.ui.gui.activities.BackupEmptyContactAction;
import com.bridato.syncdrive.android.ui.gui.activities.BackupNowActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BackupOnMobileQuestionActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ComposeSmsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ContactsListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.DisplayMessageActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GetContentActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.GroupsContactsListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.HelpActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ItemsBackupScreenActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsDetailActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsLoginActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.MyMusicActivity;
import com.bridato.syncdrive.android.ui.gui.activities.NewAlbumActivity;
import com.bridato.syncdrive.android.ui.gui.activities.OneTouchUploadActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PickerDocumentsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PickerSongsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PictureViewActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreOptionsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreSetDefaultSmsAppQuestionActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RoamingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SearchActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SearchActivityLocal;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SongsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SplashConnectingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SplashLogoActivity;
import com.bridato.syncdrive.android.ui.gui.activities.StandAloneMainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.TransferSetDefaultSmsAppQuestionActivity;
import com.bridato.syncdrive.android.ui.gui.activities.TvAuthActivity;
import com.bridato.syncdrive.android.ui.gui.activities.UpgradeActivity;
import com.bridato.syncdrive.android.ui.gui.activities.UploadDownloadStatusActivity;
import com.bridato.syncdrive.android.ui.gui.activities.UploadMediaActivity;
import com.bridato.syncdrive.android.ui.gui.activities.VideoViewActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.AlertActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CardRemovalWarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DeleteSingleFileDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NoContentWarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningButtonsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistActionFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileActionFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistActionFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveSharedPlaylistInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveSharedPlaylistInfoActionFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.MmNotificationHandlerFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.MmNotificationHandlerFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.NotificationHandlerFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.NotificationHandlerFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.RestoreTaskListenerImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AboutFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AlbumArtDataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AlbumArtHeaderFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.ContactsFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountLoginFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountsDetailFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.MessageBoardFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.NewSharesFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.RestoreActionFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.RestoreScannerFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.ShareMetaDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.SlidesHomeScreenFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.SlidingMenuFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.StandAloneSlidesHomeScreenFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.StorageMeterFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.ToolsFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.UpgradeFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.UploadMediaFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.WaitingForWifiFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactoryImpl;
import com.bridato.syncdrive.android.ui.gui.widget.ItemsListView;
import com.bridato.syncdrive.android.ui.gui.widget.QuickStartView;
import com.bridato.syncdrive.android.ui.gui.widget.SquareItemsGridView;
import com.bridato.syncdrive.android.ui.gui.widget.ZoomableImageView;
import com.bridato.syncdrive.android.ui.messaging.SmsReceiverService;
import com.bridato.syncdrive.android.ui.messaging.TransactionService;
import com.bridato.syncdrive.android.ui.musicplayer.MiniMusicPlayerFragment;
import com.bridato.syncdrive.android.ui.musicplayer.MusicIntentReceiver;
import com.bridato.syncdrive.android.ui.musicplayer.MusicPlayerFragment;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.bridato.syncdrive.android.ui.musicplayer.RecentlyPlayedSongsFragment;
import com.bridato.syncdrive.android.ui.nab.AddAccountActivity;
import com.bridato.syncdrive.android.ui.nab.AppUpdateActivity;
import com.bridato.syncdrive.android.ui.nab.BaseProvisioningActivity;
import com.bridato.syncdrive.android.ui.nab.CameraSplashActivity;
import com.bridato.syncdrive.android.ui.nab.CheckQuota;
import com.bridato.syncdrive.android.ui.nab.ContactCardActivity;
import com.bridato.syncdrive.android.ui.nab.ContactDetailActivity;
import com.bridato.syncdrive.android.ui.nab.ContactSearchResultsActivity;
import com.bridato.syncdrive.android.ui.nab.ContactSnapshotFoundActivity;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.nab.NabTabletSplashActivity;
import com.bridato.syncdrive.android.ui.nab.NativeContactCardActivity;
import com.bridato.syncdrive.android.ui.nab.QuotaManagement;
import com.bridato.syncdrive.android.ui.nab.ReedemNow;
import com.bridato.syncdrive.android.ui.nab.SelectGoogleAccountActivity;
import com.bridato.syncdrive.android.ui.nab.SelectsErrorDialog;
import com.bridato.syncdrive.android.ui.nab.SelectsLoading;
import com.bridato.syncdrive.android.ui.nab.SelectsProgramActivity;
import com.bridato.syncdrive.android.ui.nab.SettingsGoogleAccountActivity;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowEmail;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses;
import com.bridato.syncdrive.android.ui.nab.TabletSignUpFlowDataClasses;
import com.bridato.syncdrive.android.ui.nab.TermsOfService;
import com.bridato.syncdrive.android.ui.nab.UserChanged;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.ui.nab.deviceEligibility.EligibilityCheckService;
import com.bridato.syncdrive.android.ui.nab.gcm.GcmIntentService;
import com.bridato.syncdrive.android.ui.nab.fragments.AbsContactsViewPager;
import com.bridato.syncdrive.android.ui.nab.fragments.ContactListFragmentCursor;
import com.bridato.syncdrive.android.ui.nab.fragments.CreateGroupDialog;
import com.bridato.syncdrive.android.ui.nab.fragments.GroupListFragmentCursor;
import com.bridato.syncdrive.android.ui.nab.fragments.QuotaManagementFragment;
import com.bridato.syncdrive.android.ui.nab.fragments.SettingsDataclassesDialog;
import com.bridato.syncdrive.android.ui.nab.fragments.SettingsEmailDialog;
import com.bridato.syncdrive.android.ui.nab.fragments.SettingsFragment;
import com.bridato.syncdrive.android.ui.nab.fragments.SettingsIntervalDialog;
import com.bridato.syncdrive.android.ui.nab.fragments.SettingsNetworkDialog;
import com.bridato.syncdrive.android.ui.nab.fragments.ShareEditContactsFragment;
import com.bridato.syncdrive.android.ui.nab.fragments.ShareEditGroupsFragment;
import com.bridato.syncdrive.android.ui.nab.fragments.SignUpFlowSelectDataClassesFragment;
import com.bridato.syncdrive.android.ui.nab.util.DataClassesLoader;
import com.bridato.syncdrive.android.ui.nab.util.DownloadGlobalConfigTaskFactory;
import com.bridato.syncdrive.android.ui.nab.util.DownloadGlobalConfigTaskFactoryImpl;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDialogActivity;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactoryImpl;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactoryImpl;
import com.bridato.syncdrive.android.ui.nativeintegration.IntentActivityManagerImpl;
import com.bridato.syncdrive.android.ui.p2p.MCTNetworkService;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientContentTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientContentTransferSummaryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientIpAndPortEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientPairingActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientPinEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferringActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerEnd;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerPairingActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerPinActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAboutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctMdnEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctPrivacy;
import com.bridato.syncdrive.android.ui.p2p.activities.MctSourceIntroActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctTargetIntroActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctTermsOfService;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ModeSelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.PredatorGetStartedActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.PredatorStartActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity;
import com.bridato.syncdrive.android.ui.p2p.fragments.SelectWiFiNetworkFragment;
import com.bridato.syncdrive.android.ui.p2p.fragments.SetupWiFiNetworkFragment;
import com.bridato.syncdrive.android.ui.receiver.LogoutReceiver;
import com.bridato.syncdrive.android.ui.receiver.SyncReceiver;
import com.bridato.syncdrive.android.ui.tariffs.TariffsActivity;
import com.bridato.syncdrive.android.ui.util.BootReceiver;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactoryImpl;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactoryImpl;
import com.bridato.syncdrive.android.ui.util.SimStateReceiver;
import com.bridato.syncdrive.android.ui.util.ThumbnailHelperFactory;
import com.bridato.syncdrive.android.ui.util.ThumbnailHelperFactoryImpl;
import com.bridato.syncdrive.android.ui.util.WipeService;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.dc.DataCollectionWrapperImpl;

import dagger.Module;
import dagger.Provides;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Dagger 1 lists every class that receives field injection from this graph; a new injected class
 * must be added here or injecting it fails. Some of its bindings have no user in these sources
 * (library).
 */
@Module(library = true, injects = {SyncDrive.class, AllFilesActivity.class, ArtistViewPager.class,
		AtpAuthActivity.class, AtpAuthRetryActivity.class,
		AtpRegistrationActivity.class, AtpVerifyAccountActivity.class,
		BackupActionActivity.class, BackupNowActivity.class,
		BackupOnMobileQuestionActivity.class, CardRemovalWarningActivity.class,
		ContactDetailActivity.class, ContactCardActivity.class,
		ContactsViewPager.class, GridActivity.class, GridListViewPager.class,
		HelpActivity.class, ItemsBackupScreenActivity.class,
		ListActivity.class, MainActivity.class, MainMenuActivity.class,
		MusicViewPager.class, MyMusicActivity.class,
		NabSettingsActivity.class, NewAlbumActivity.class,
		NoContentWarningActivity.class, OneTouchUploadActivity.class,
		GetContentActivity.class, PickerGridActivity.class,
		PickerSongsActivity.class, PickerDocumentsActivity.class,
		PictureViewActivity.class, PlayNowActivity.class,
		QuotaManagement.class, RoamingActivity.class,
		SongsActivity.class, SplashConnectingActivity.class,
		SplashLogoActivity.class, TariffsActivity.class,
		TvAuthActivity.class, UpgradeActivity.class,
		UploadDownloadStatusActivity.class, UploadMediaActivity.class,
		VideoViewActivity.class, WarningActivity.class,
		WarningResultActivity.class, WarningButtonsActivity.class,
		ContactsListActivity.class,
		ToolsActivity.class, RestoreActivity.class,
		RestoreSetDefaultSmsAppQuestionActivity.class,
		RestoreOptionsActivity.class, UserChanged.class,
		StandAloneMainMenuActivity.class, ShareActivity.class,
		GroupsContactsListActivity.class, BackupContactAction.class,
		BackupEmptyContactAction.class, AppUpdateActivity.class,
		CheckQuota.class, NabSplashLogoActivity.class, SignUpFlowEmail.class,
		SignUpFlowStepDataClasses.class, BaseProvisioningActivity.class,
		TermsOfService.class, WifiLogin.class,
		ContactSearchResultsActivity.class, ContactSnapshotFoundActivity.class,
		CameraSplashActivity.class, SelectGoogleAccountActivity.class,
		SettingsGoogleAccountActivity.class, NabTabletSplashActivity.class,
		TabletSignUpFlowDataClasses.class, NativeContactCardActivity.class,
		SelectsProgramActivity.class, ReedemNow.class,
		EligibilityCheckService.class, GcmIntentService.class, SelectsErrorDialog.class,
		SelectsLoading.class, ContentTransferServerPairingActivity.class,
		ContentTransferServerPinActivity.class,
		ContentTransferServerTransferActivity.class,
		ContentTransferServerEnd.class, ModeSelectionActivity.class,
		MctSourceIntroActivity.class, MctTargetIntroActivity.class,
		com.bridato.syncdrive.android.ui.p2p.activities.MctSendActivity.class,
		ClientPairingActivity.class, ClientPinEntryActivity.class,
		ClientContentTransferActivity.class,
		TransferSetDefaultSmsAppQuestionActivity.class,
		ClientTransferringActivity.class,
		ClientContentTransferSummaryActivity.class, ClientExitActivity.class,
		ServerIpAndPortDisplayActivity.class,
		ClientIpAndPortEntryActivity.class, MctAboutActivity.class,
		MctTermsOfService.class, MctPrivacy.class,
		MctWiFiOptionsActivity.class, SelectWiFiNetworkFragment.class,
		SetupWiFiNetworkFragment.class, PredatorStartActivity.class,
		MctMdnEntryActivity.class, PredatorGetStartedActivity.class,
		ComposeSmsActivity.class, DisplayMessageActivity.class,
		AlertActivity.class, DetailsActivity.class, SearchActivity.class,
		SearchActivityLocal.class, AlbumArtDataViewFragment.class,
		AlbumArtHeaderFragment.class, AbsContactsViewPager.class,
		ContactListFragmentCursor.class, ContactsFragment.class,
		DataViewFragment.class, WebViewFragment.class,
		MessageBoardFragment.class, MiniMusicPlayerFragment.class,
		MusicPlayerFragment.class, QuotaManagementFragment.class,
		RecentlyPlayedSongsFragment.class, SettingsFragment.class,
		SignUpFlowSelectDataClassesFragment.class,
		SlidesHomeScreenFragment.class, StorageMeterFragment.class,
		UpgradeFragment.class, UploadMediaFragment.class,
		WaitingForWifiFragment.class, NewSharesFragment.class,
		ToolsFragment.class, RestoreScannerFragment.class,
		RestoreActionFragment.class, StandAloneSlidesHomeScreenFragment.class,
		ShareMetaDataFragment.class, CursorDataViewFragment.class,
		GroupListFragmentCursor.class, ShareEditContactsFragment.class,
		ShareEditGroupsFragment.class, AboutActivity.class,
		AboutFragment.class, AppVersionFragment.class,
		SettingsDataclassesDialog.class, SettingsEmailDialog.class,
		SettingsIntervalDialog.class, SettingsNetworkDialog.class,
		CreateGroupDialog.class, AlarmReceiver.class, BootReceiver.class,
		DownloadTask$SdcardBroadcastReceiver.class,
		MicroSDCardBroadcastReceiver.class, MusicIntentReceiver.class,
		SdCardMountedReadOnlyReceiver.class,
		ServiceUnavailableHandler.AlarmReceiver.class,
		SimStateReceiver.class, SyncReceiver.class, TimeChangeReceiver.class,
		UploadFileAction.UploadBroadcastReceiver.class,
		LogoutReceiver.class,
		com.bridato.syncdrive.android.ui.nab.deviceEligibility.AlarmReceiver.class,
		AccountAuthenticatorService.class, MusicService.class,
		SyncManagerService.class, MediaTransferService.class,
		SmsReceiverService.class, MCTNetworkService.class,
		SyncService.class,
		com.bridato.syncdrive.android.model.util.sync.dv.SyncService.class,
		TransactionService.class, UploadQueue$UploadQueueService.class,
		DownloadQueue$DownloadQueueService.class, WaitForWifiService.class,
		WipeService.class, ZeroClickUploadService.class,
		ShareStateUpdateService.class, VaultProvider.class,
		AddAccountActivity.class, CustomAlertDialog.class,
		DebugPanelActivity.class, DeleteSingleFileDialog.class,
		ItemsListView.class, QuickStartView.class, SelectionDialog.class,
		SlidingMenuFragment.class, SquareItemsGridView.class,
		ZoomableImageView.class, DataClassesLoader.class,
		AddToGroupActivity.class, AppConfigurationSetting.class,
		AppConfigurationSettingsFragment.class,
		MergeAccountsLoginActivity.class, MergeAccountsDetailActivity.class,
		MergeAccountLoginFragment.class,
		MergeAccountsDetailFragment.class, ErrorDialogActivity.class})
public class SyncDriveModule {

	// The only state this module keeps; every provider that needs a Context, a string, a
	// preference file or a system service reads it, and the listener bindings below hand out this
	// same object cast to their interface types.
	private final Application application;

	// Takes the Application before any binding can be resolved; it is not checked for null, so
	// with a null application each provider that calls a method on it throws NullPointerException
	// when first requested, while the cast-only providers hand out null.
	public SyncDriveModule(Application application) {
		this.application = application;
	}

	// The Application itself is the graph's Context, so every class injecting Context gets the
	// application context, never an Activity; because the Application lives as long as the
	// process, singletons holding it do not keep any screen alive.
	@Provides @Singleton Context provideContext() {
		return application;
	}

	// Fetched once from the Application and cached, so every injected AssetManager is the same
	// object for the life of the graph.
	@Provides @Singleton AssetManager provideAssetManager() {
		return application.getAssets();
	}

	// The Application is cast, not wrapped: if the subclass passed to the constructor does not
	// implement ErrorListener, the first request for this binding throws ClassCastException
	// instead of failing when the graph is built.
	@Provides @Singleton ErrorListener provideErrorListener() {
		return (ErrorListener)application;
	}

	// Same object as the Context binding, seen through its SyncListener interface, so sync
	// callbacks sent to this key arrive on the Application instance.
	@Provides @Singleton SyncListener provideSyncListener() {
		return (SyncListener)application;
	}

	// Also the Application itself; provideMMCountHandler depends on this binding, so the cast must
	// succeed before an MMCountHandler can be built.
	@Provides @Singleton MmSyncValueMigrationListener provideMmSyncValueMigrationListener() {
		return (MmSyncValueMigrationListener)application;
	}

	// Cast of the Application to MctListener; one object serves this key and every other listener
	// key in this module.
	@Provides @Singleton MctListener provideMctListener() {
		return (MctListener)application;
	}

	// Notification creation goes through the Application as well; a mismatched Application type
	// surfaces here only as ClassCastException at first injection.
	@Provides @Singleton NotificationCreator provideNotificationCreator() {
		return (NotificationCreator)application;
	}

	// The Application doubles as the LcidChangeListener, so anything injecting this key talks to
	// the same instance as the other listener bindings.
	@Provides @Singleton LcidChangeListener provideLcidChangeListener() {
		return (LcidChangeListener)application;
	}

	// Authentication events reach the Application through this cast; it shares the object with
	// ErrorListener, SyncListener and the others above.
	@Provides @Singleton AuthenticationListener provideAuthenticationListener() {
		return (AuthenticationListener)application;
	}

	// Returns the Application as the ThumbnailCacheManagerProvider, which makes the Application
	// the source of the thumbnail cache manager for whoever injects this key.
	@Provides @Singleton ThumbnailCacheManagerProvider provideThumbnailCacheManagerProvider() {
		return (ThumbnailCacheManagerProvider)application;
	}

	// Cached Resources object; provideConfiguration, provideAtpHelper and all the @Named boolean
	// flags below read through it, so each of them sees the resources as they stood when this
	// binding was first requested.
	@Provides @Singleton Resources provideResources() {
		return application.getResources();
	}

	// One PackageManager for the graph, taken from the Application.
	@Provides @Singleton PackageManager providePackageManager() {
		return application.getPackageManager();
	}

	// Builds the project's own Environment type from a model package, not android.os.Environment;
	// being @Singleton, one instance is shared, and provideHandsetStorageMotorola receives it.
	@Provides @Singleton Environment provideEnvironment() {
		return new Environment();
	}

	// Creates the project's TextUtils type rather than the platform class of the same simple name;
	// one shared instance per graph.
	@Provides @Singleton TextUtils provideTextUtils() {
		return new TextUtils();
	}

	// Reads the configuration from the cached Resources once; later injections receive that first
	// object, as the graph does not call getConfiguration again.
	@Provides @Singleton Configuration provideConfiguration(Resources resources) {
		return resources.getConfiguration();
	}

	// getSystemService returns Object, so each of these providers casts to the manager type that
	// matches the constant it passes; a constant paired with the wrong type would only show up as
	// ClassCastException at first request.
	@Provides @Singleton ConnectivityManager provideConnectivityManager() {
		return (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	// Telephony service looked up from the application context and cached for the graph.
	@Provides @Singleton TelephonyManager provideTelephonyManager() {
		return (TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// AudioManager from the application context; one instance shared by every injector.
	@Provides @Singleton AudioManager provideAudioManager() {
		return (AudioManager)application.getSystemService(Context.AUDIO_SERVICE);
	}

	// PowerManager from the application context, looked up once per graph.
	@Provides @Singleton PowerManager providePowerManager() {
		return (PowerManager)application.getSystemService(Context.POWER_SERVICE);
	}

	// WifiManager is requested from the Application rather than an Activity, so the cached object
	// is bound to the process-wide context.
	@Provides @Singleton WifiManager provideWifiManager() {
		return (WifiManager)application.getSystemService(Context.WIFI_SERVICE);
	}

	// AlarmManager from the application context; shared by every class that schedules alarms
	// through injection.
	@Provides @Singleton AlarmManager provideAlarmManager() {
		return (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);
	}

	// One NotificationManager per graph, obtained from the Application.
	@Provides @Singleton NotificationManager provideNotificationManager() {
		return (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
	}

    // ContentResolver of the application context, cached so every injector queries through the
    // same resolver object.
    @Provides @Singleton ContentResolver provideContentResolver(){
        return application.getContentResolver();
    }

    // preferencesEndPoint is taken as the concrete PreferencesEndPointImpl because
    // getSharedPreferences() is called on it; the same object is also passed on as the end point.
    @Provides @Singleton MMCountHandler provideMMCountHandler(MmSyncValueMigrationListener syncValueMigrationListener,Log log,ServerMessageStore serverMessageStore, PreferencesEndPointImpl preferencesEndPoint){
        // Constructing the handler pulls in ServerMessageStore, Log and the migration listener, so
        // the Application must implement MmSyncValueMigrationListener before this handler can
        // exist; being @Singleton, the handler is built once and its preference object is fixed at
        // that time.
        return new MMCountHandler(syncValueMigrationListener, log, serverMessageStore, preferencesEndPoint.getSharedPreferences(), preferencesEndPoint);
    }

    @Provides @Singleton LocalDocumentsHandler provideLocalDocumentsHandler(Log log, LocalDocumentsBrowser browser, HashtableWrapper wrapper){
        // Built by hand from three injected pieces; LocalDocumentsBrowser and HashtableWrapper
        // have no providers here, so the graph must obtain them elsewhere, such as from their own
        // injectable constructors.
        return new LocalDocumentsHandler(log,browser,wrapper);
    }

    // Binds the Log interface to LogImpl; most providers below take Log as a parameter, so this
    // binding is resolved early and shared across the graph.
    @Provides @Singleton Log provideLog(LogImpl log) {
        return log;
    }

    // Binds DataCollectionWrapper to its implementation; the @Singleton caches the object under
    // the interface key.
    @Provides @Singleton DataCollectionWrapper provideDataCollectionWrapper(DataCollectionWrapperImpl wrapperImpl){return wrapperImpl;}

    // Caching applies to the PreferencesEndPoint key; whether classes that ask for
    // PreferencesEndPointImpl directly, as provideMMCountHandler does, share this object depends
    // on the scope of that class itself.
    @Provides @Singleton PreferencesEndPoint providePreferencesEndPoint(PreferencesEndPointImpl preferencesEndPointImpl) {
        return preferencesEndPointImpl;
    }

    // List cache manager bound to its implementation and shared across the graph.
    @Provides @Singleton ListCacheManager provideListCacheManager(ListCacheManagerImpl listCacheManager) {
        return listCacheManager;
    }

    // One FileCacheManager per graph, the implementation handed out under the interface key.
    @Provides @Singleton FileCacheManager provideFileCacheManager(FileCacheManagerImpl fileCacheManager) {
        return fileCacheManager;
    }

    // Chooses the AtpHelper implementation by a resource flag; both candidates arrive as
    // Providers, so only the chosen helper, with its own dependencies, is ever constructed.
    @Provides @Singleton AtpHelper provideAtpHelper(Resources resources, Provider<DefaultAtpHelper> defaultHelperProvider,
                                                    Provider<NabAtpHelper> nabHelperProvider) {
        // The flag is read through the cached Resources when this binding is first requested; as
        // the result is @Singleton, the choice holds for the whole graph even if the flag would
        // read differently later.
        if (resources.getBoolean(R.bool.isNabEnabled)) {
            // Flag true: the NabAtpHelper instance becomes the AtpHelper for every injector.
            return nabHelperProvider.get();
        } else {
            // Flag false: DefaultAtpHelper is created and NabAtpHelper is never requested.
            return defaultHelperProvider.get();
        }

    }

    // DeviceProperties bound to DevicePropertiesImpl and cached.
    @Provides @Singleton DeviceProperties provideDeviceProperties(DevicePropertiesImpl deviceProperties) {
        return deviceProperties;
    }

    // Outer layer of the global chain: GlobalAtpConfiguration becomes the @Named("globalAtp")
    // Configuration, AndroidPlatformFactory turns it into the "globalAtpAndroid" platform, and
    // this method wraps that in an AtpPlatform with Log and Client; ATPOperationFactory "global"
    // then consumes the result.
    @Provides @Singleton @Named("globalAtp") Platform provideGlobalAtpPlatform(@Named("globalAtpAndroid") Platform platform,
                                                                               Log log, Client client) {
        // Client has no provider in this module, so it must come from elsewhere in the graph; the
        // same Client object type feeds every AtpPlatform built here.
        return new AtpPlatform(platform, log, client);
    }

    // "globalAtp" on this parameter names a Configuration, a different key from the Platform with
    // the same name, since a key combines type and qualifier.
    @Provides @Singleton @Named("globalAtpAndroid") Platform provideGlobalAtpAndroidPlatform(@Named("globalAtp") com.bridato.lcc.platform.Configuration platformConfiguration) {
        // The raw platform is created from the Application and the global configuration; being
        // @Singleton, createPlatform runs only once for this key.
        return AndroidPlatformFactory.createPlatform(application, platformConfiguration);
    }

    // Exposes GlobalAtpConfiguration under the generic Configuration type with the "globalAtp"
    // qualifier, which both provideGlobalAtpAndroidPlatform and provideGlobalAtpOperationFactory
    // read.
    @Provides @Singleton @Named("globalAtp") com.bridato.lcc.platform.Configuration provideGlobalAtpConfiguration(GlobalAtpConfiguration platformConfiguration) {
        return platformConfiguration;
    }

    // Local counterpart of provideGlobalAtpPlatform: the same wrapping, but starting from
    // LocalAtpConfiguration through the "localAtp" qualifiers, so global and local platforms never
    // share an instance.
    @Provides @Singleton @Named("localAtp") Platform provideLocalAtpPlatform(@Named("localAtpAndroid") Platform platform,
                                                                              Log log, Client client) {
        // A separate AtpPlatform from the global one, although both receive the same Log and
        // Client bindings.
        return new AtpPlatform(platform, log, client);
    }

    // Builds the raw local platform from the Application and the "localAtp" configuration;
    // createPlatform runs once because of @Singleton.
    @Provides @Singleton @Named("localAtpAndroid") Platform provideLocalAtpAndroidPlatform(@Named("localAtp") com.bridato.lcc.platform.Configuration platformConfiguration) {
        return AndroidPlatformFactory.createPlatform(application, platformConfiguration);
    }

    // LocalAtpConfiguration exposed under the "localAtp" Configuration key, read by the local
    // platform and by provideLocalAtpOperationFactory.
    @Provides @Singleton @Named("localAtp") com.bridato.lcc.platform.Configuration provideLocalAtpConfiguration(LocalAtpConfiguration platformConfiguration) {
        return platformConfiguration;
    }

    // LocalDataEndPoint bound to its implementation and cached for the graph.
    @Provides @Singleton LocalDataEndPoint provideLocalDataEndPoint(LocalDataEndPointImpl localDataEndPoint) {
        return localDataEndPoint;
    }

    // Resolved from string resources on first request and cached, so a later locale change does
    // not alter the value already handed out.
    @Provides @Singleton @Named("applicationDebugFile") String provideApplicationDebugFile() {
        return application.getString(R.string.applicationDebugFile);
    }

    // The application label is read once in the locale active at first request; since the String
    // is cached, injectors keep that text until the graph is rebuilt.
    @Provides @Singleton @Named("applicationLabel") String provideApplicationLabel() {
        return application.getString(R.string.application_label);
    }

    // Each @Named boolean below reads its flag from the cached Resources when first requested and
    // then stays fixed, so changing the resource value only takes effect in a new graph.
    @Provides @Singleton @Named("quietOfflineMode") boolean provideQuietOfflineMode(Resources resources) {
        return resources.getBoolean(R.bool.quietOfflineMode);
    }

    // Same pattern: the "refreshAuthEnabled" key holds whatever R.bool.refreshAuthEnabled read at
    // first request.
    @Provides @Singleton @Named("refreshAuthEnabled") boolean provideRefreshAuthEnabled(Resources resources) {
        return resources.getBoolean(R.bool.refreshAuthEnabled);
    }

    // Boolean taken from R.bool.wizardFlowEnabled, cached under its qualifier.
    @Provides @Singleton @Named("wizardFlowEnabled") boolean provideWizardFlowEnabled(Resources resources) {
        return resources.getBoolean(R.bool.wizardFlowEnabled);
    }

    // Cached value of R.bool.usePinMD5; injectors must ask for it with the "usePinMD5" qualifier,
    // as an unqualified boolean has no binding here.
    @Provides @Singleton @Named("usePinMD5") boolean provideUsePinMD5(Resources resources) {
        return resources.getBoolean(R.bool.usePinMD5);
    }

    // Reads R.bool.enableEncryption once; every injector of the "enableEncryption" key sees that
    // first value.
    @Provides @Singleton @Named("enableEncryption") boolean provideEnableEncryption(Resources resources) {
        return resources.getBoolean(R.bool.enableEncryption);
    }

    // Cached R.bool.encryptMedia flag under the "encryptMedia" qualifier.
    @Provides @Singleton @Named("encryptMedia") boolean provideEncryptMedia(Resources resources) {
        return resources.getBoolean(R.bool.encryptMedia);
    }

    // Unscoped: the provider adds no caching, so each injection of UserEndPoint receives whatever
    // the graph gives for UserEndPointImpl, a new object unless that class has its own scope.
    @Provides UserEndPoint provideUserEndPoint(UserEndPointImpl userEndPointImpl) {
        return userEndPointImpl;
    }

    // Authentication goes through ATPAuthenticationManagerImpl, cached under the
    // AuthenticationManager key.
    @Provides @Singleton AuthenticationManager provideAuthenticationManager(ATPAuthenticationManagerImpl authenticationManager) {
        return authenticationManager;
    }

    // Unscoped on purpose of the value: Calendar.getInstance() returns a new calendar set to the
    // current time in the default time zone and locale, so each injection holds the moment it was
    // created rather than a shared clock.
    @Provides Calendar provideCalendar() {
        return Calendar.getInstance();
    }

    // FileController bound to FileControllerImpl, one per graph.
    @Provides @Singleton FileController provideFileController(FileControllerImpl fileController) {
        return fileController;
    }

    // MessageManager bound to its implementation and cached.
    @Provides @Singleton MessageManager provideMessageManager(MessageManagerImpl messageManager) {
        return messageManager;
    }

    // One MediaManager implementation shared by the graph.
    @Provides @Singleton MediaManager provideMediaManager(MediaManagerImpl mediaManager) {
        return mediaManager;
    }

    // QueryMapper cached under its interface key.
    @Provides @Singleton QueryMapper provideQueryMapper(QueryMapperImpl queryMapper) {
        return queryMapper;
    }

    // ServerMessageStore singleton; provideMMCountHandler receives this same object.
    @Provides @Singleton ServerMessageStore provideServerMessageStore(ServerMessageStoreImpl serverMessageStore) {
        return serverMessageStore;
    }

    // Network bound to NetworkImpl and shared.
    @Provides @Singleton Network provideNetwork(NetworkImpl network) {
        return network;
    }

    // UsageManager cached under its interface key.
    @Provides @Singleton UsageManager provideUsageManager(UsageManagerImpl usageManager) {
        return usageManager;
    }

    // Unscoped, so each injector of LocalFileManager may get its own LocalFileManagerImpl unless
    // that class is itself scoped.
    @Provides LocalFileManager provideLocalFileManager(LocalFileManagerImpl localFileManager) {
        return localFileManager;
    }

    // Message-manager chain: MmConfiguration becomes the raw "mmAndroid" platform, which is
    // wrapped here with Log and Client and then consumed by provideMMmOperationFactory.
    @Provides @Singleton @Named("mm") Platform provideMmPlatform(@Named("mmAndroid") Platform platform, Log log,  Client client) {
        return new AtpPlatform(platform, log, client);
    }

    // Raw platform for the "mm" chain, created once from the Application and MmConfiguration.
    @Provides @Singleton @Named("mmAndroid") Platform provideMmAndroidPlatform(MmConfiguration mmConfiguration) {
        return AndroidPlatformFactory.createPlatform(application, mmConfiguration);
    }

    @Provides @Singleton @Named("mm") SharedPreferences provideMessageManagerSharedPreferences() {
        // Opens the "messageManager" preference file in private mode, readable only by this app;
        // the @Singleton keeps the returned object for the graph.
        return application.getSharedPreferences("messageManager", Context.MODE_PRIVATE);
    }

    // Collects the three per-type parameter objects into one map keyed by MessageType, so callers
    // can pick the store and page sizes by type; a lookup for any key other than CALL, SMS or MMS
    // returns null.
    @Provides @Singleton Map<MessageType, MessageTypeParameters> provideMessageTypeParametersMap(final @Named("call") MessageTypeParameters callMessageTypeParameters,
                                                                                                 final @Named("sms") MessageTypeParameters smsMessageTypeParameters,
                                                                                                 final @Named("mms") MessageTypeParameters mmsMessageTypeParameters) {
        // An anonymous HashMap subclass filled by an instance initializer; it is an ordinary
        // mutable map, so code that puts into it changes the shared singleton every injector sees.
        return new HashMap<MessageType, MessageTypeParameters>() {
            {
                // CALL maps to the "call" parameters built by provideCallMessageTypeParameters.
                this.put(MessageType.CALL, callMessageTypeParameters);
                // SMS maps to the "sms" parameters.
                this.put(MessageType.SMS, smsMessageTypeParameters);
                // MMS maps to the "mms" parameters; putting the same key twice would silently keep
                // only the last value.
                this.put(MessageType.MMS, mmsMessageTypeParameters);
            }
        };
    }

    // Assembles the MMS parameters from the MMS client store, the "mms" state store and two
    // page-size Providers; passing Providers rather than Integers lets the consumer read a fresh
    // value on each get().
    @Provides @Singleton @Named("mms") MessageTypeParameters provideMmsMessageTypeParameters(MmsClientMessageStore mmsClientMessageStore,
                                                                                             @Named("mms") MessageStateStore mmsMessageStateStore,
                                                                                             @Named("mmsDelete") Provider<Integer> mmsDeletePageSize,
                                                                                             @Named("mmsImport") Provider<Integer> mmsImportPageSize) {
        // The parameter object is cached, but the two Providers inside it are not, so page sizes
        // still follow ApiConfigManager after construction.
        return new MessageTypeParameters(mmsClientMessageStore, mmsMessageStateStore, mmsDeletePageSize, mmsImportPageSize);
    }

    // Unscoped Integer: every get() on a Provider of this key calls ApiConfigManager again, so a
    // changed configuration shows up on the next read; e.g. if the configured size moves from one
    // value to another, the next get() returns the new one.
    @Provides @Named("mmsDelete") Integer provideMmsDeletePageSize(ApiConfigManager apiConfigManager) {
        return apiConfigManager.getMmsDeletePageSize();
    }

    // MMS import page size, read from ApiConfigManager on every request because the binding is
    // unscoped.
    @Provides @Named("mmsImport") Integer provideMmsImportPageSize(ApiConfigManager apiConfigManager) {
        return apiConfigManager.getMmsImportPageSize();
    }

    // SMS delete page size, re-read on each Provider.get().
    @Provides @Named("smsDelete") Integer provideSmsDeletePageSize(ApiConfigManager apiConfigManager) {
        return apiConfigManager.getSmsDeletePageSize();
    }

    // SMS import page size, also unscoped and re-read each time.
    @Provides @Named("smsImport") Integer provideSmsImportPageSize(ApiConfigManager apiConfigManager) {
        return apiConfigManager.getSmsImportPageSize();
    }

    // Call-log delete page size from ApiConfigManager, fetched anew on each request.
    @Provides @Named("callDelete") Integer provideCallDeletePageSize(ApiConfigManager apiConfigManager) {
        return apiConfigManager.getCallDeletePageSize();
    }

    // Call-log import page size, unscoped like the other page sizes.
    @Provides @Named("callImport") Integer provideCallImportPageSize(ApiConfigManager apiConfigManager) {
        return apiConfigManager.getCallImportPageSize();
    }

    // SMS counterpart of the MMS parameters; the state store injected here is the one qualified
    // "sms", whatever the parameter is called.
    @Provides @Singleton @Named("sms") MessageTypeParameters provideSmsMessageTypeParameters(SmsClientMessageStore smsClientMessageStore,
                                                                                             @Named("sms") MessageStateStore mmsMessageStateStore,
                                                                                             @Named("smsDelete") Provider<Integer> smsDeletePageSize,
                                                                                             @Named("smsImport") Provider<Integer> smsImportPageSize) {
        // Combines the SMS client store with the "sms" state store and the smsDelete and smsImport
        // Providers.
        return new MessageTypeParameters(smsClientMessageStore, mmsMessageStateStore, smsDeletePageSize, smsImportPageSize);
    }

    // Call-log parameters; the qualifier on each parameter, not its name, decides which binding
    // arrives, so the state store here is the "call" one and the Providers read the call page
    // sizes.
    @Provides @Singleton @Named("call") MessageTypeParameters provideCallMessageTypeParameters(CallClientMessageStore callClientMessageStore,
                                                                                               @Named("call") MessageStateStore mmsMessageStateStore,
                                                                                               @Named("callDelete") Provider<Integer> callClientMessageStoreDeletePageSize,
                                                                                               @Named("callImport") Provider<Integer> callClientMessageStoreImportPageSize) {
        // Built once and cached; the map in provideMessageTypeParametersMap stores this object
        // under MessageType.CALL.
        return new MessageTypeParameters(callClientMessageStore, mmsMessageStateStore,
                callClientMessageStoreDeletePageSize, callClientMessageStoreImportPageSize);
    }

    // Each message type gets its own MessageStateStoreImpl over its own database helper, so call,
    // SMS and MMS state never share a store object.
    @Provides @Singleton @Named("call") MessageStateStore provideCallMessageStateStore(Log log, @Named("call") MessageStateDatabaseHelper callMessageStateDatabaseHelper, ApiConfigManager apiConfigManager) {
        // Because this binding is @Singleton while the helper binding is not, the helper created
        // for this call is the only "call" helper the store ever holds.
        return new MessageStateStoreImpl(log, callMessageStateDatabaseHelper, apiConfigManager);
    }

    // SMS state store over the "sms" database helper, cached for the graph.
    @Provides @Singleton @Named("sms") MessageStateStore provideSmsMessageStateStore(Log log, @Named("sms") MessageStateDatabaseHelper smsMessageStateDatabaseHelper, ApiConfigManager apiConfigManager) {
        return new MessageStateStoreImpl(log, smsMessageStateDatabaseHelper, apiConfigManager);
    }

    // MMS state store over the "mms" database helper, cached for the graph.
    @Provides @Singleton @Named("mms") MessageStateStore provideMmsMessageStateStore(Log log, @Named("mms") MessageStateDatabaseHelper mmsMessageStateDatabaseHelper, ApiConfigManager apiConfigManager) {
        return new MessageStateStoreImpl(log, mmsMessageStateDatabaseHelper, apiConfigManager);
    }

    // Unscoped: each request constructs a new helper with the Application, Log and the name
    // "call"; the singleton state store above is what keeps one in use.
    @Provides @Named("call") MessageStateDatabaseHelper provideCallMessageStateDatabaseHelper(Log log) {
        return new MessageStateDatabaseHelper(application, log, "call");
    }

    // New SMS helper on each request, distinguished from the others only by the name argument
    // "sms".
    @Provides @Named("sms") MessageStateDatabaseHelper provideSmsMessageStateDatabaseHelper(Log log) {
        return new MessageStateDatabaseHelper(application, log, "sms");
    }

    // New MMS helper per request, created with the name "mms".
    @Provides @Named("mms") MessageStateDatabaseHelper provideMmsMessageStateDatabaseHelper(Log log) {
        return new MessageStateDatabaseHelper(application, log, "mms");
    }

    // ConnectionClientFactory bound to its implementation and cached.
    @Provides @Singleton ConnectionClientFactory provideConnectionClientFactory(ConnectionClientFactoryImpl connectionClientFactoryImpl) {
        return connectionClientFactoryImpl;
    }

    // One ConnectionClient for the whole graph: createClient() runs once on first request and
    // every injector afterwards shares that client.
    @Provides @Singleton ConnectionClient provideConnectionClient(ConnectionClientFactory connectionClientFactory) {
        return connectionClientFactory.createClient();
    }

    // Unscoped, so each injection asks the factory for a new RemoteFileManager, passing null and
    // true as its two arguments.
    @Provides @Named("non-sync") RemoteFileManager provideRemoteFileManager(RemoteFileManagerFactory remoteFileManagerFactory) {
        return remoteFileManagerFactory.createRemoteFileManager(null, true);
    }

    // The "sync" variant is the RemoteFileManagerSyncImpl itself; both methods share a Java name
    // and differ by parameter type, while the graph tells them apart by qualifier.
    @Provides @Named("sync") RemoteFileManager provideRemoteFileManager(RemoteFileManagerSyncImpl remoteFileManagerSyncImpl) {
        return remoteFileManagerSyncImpl;
    }

    // OSG chain: OsgConfiguration makes the raw "osgAndroid" platform, wrapped here with Log and
    // Client and read by provideOsgOperationFactory.
    @Provides @Singleton @Named("osg") Platform provideOsgPlatform(@Named("osgAndroid") Platform platform, Log log,  Client client) {
        return new AtpPlatform(platform, log, client);
    }

    // Raw OSG platform, created once from the Application and OsgConfiguration.
    @Provides @Singleton @Named("osgAndroid") Platform provideOsgAndroidPlatform(OsgConfiguration osgConfiguration) {
        return AndroidPlatformFactory.createPlatform(application, osgConfiguration);
    }

    // PlaylistManager bound to its implementation and shared.
    @Provides @Singleton PlaylistManager providePlaylistManager(PlaylistManagerImpl playlistManager) {
        return playlistManager;
    }

    // One thumbnail Downloader per graph, the DownloaderImpl behind the nested interface key.
    @Provides @Singleton Downloader provideDownloader(DownloaderImpl downloader) {
        return downloader;
    }

    // Unscoped: each injection of RemoteDataEndPoint gets what the graph yields for
    // RemoteDataEndPointImpl, with no caching added here.
    @Provides RemoteDataEndPoint provideRemoteDataEndPoint(RemoteDataEndPointImpl remoteDataEndPoint) {
        return remoteDataEndPoint;
    }

    // The media-upload listener role is filled by LocalMediaScanner, so upload notifications sent
    // to this key reach the scanner; the '$' in the type name is a legal identifier character and
    // is used as written.
    @Provides @Singleton UploadQueue$OnMediaUploadListener provideMediaUploadListener(LocalMediaScanner localMediaScanner) {
        return localMediaScanner;
    }

    // PlaylistDefinitionManager bound to its implementation and cached.
    @Provides @Singleton PlaylistDefinitionManager providePlaylistDefinitionManager(PlaylistDefinitionManagerImpl playlistDefinitionManager) {
        return playlistDefinitionManager;
    }

    // Non-sync folder manager is the plain implementation; unscoped, so no caching is added.
    @Provides @Named("non-sync") RemoteFolderManager provideRemoteFolderManager(RemoteFolderManagerImpl remoteFolderManager) {
        return remoteFolderManager;
    }

    // "sync" variant served by RemoteFolderManagerSyncImpl; injectors choose by qualifier.
    @Provides @Named("sync") RemoteFolderManager provideRemoteFolderManager(RemoteFolderManagerSyncImpl remoteFolderManager) {
        return remoteFolderManager;
    }

    // IntentActivityManager cached under its interface key; the parameter's capitalised name is
    // only a local name.
    @Provides @Singleton IntentActivityManager provideIntentActivityManager(IntentActivityManagerImpl IntentActivityManager) {
        return IntentActivityManager;
    }

    // Unlike the global, local, mm and osg platforms, the "dv" pair is unscoped, so each request
    // builds a new raw platform and a new AtpPlatform; provideDvOperationFactory is @Singleton, so
    // it keeps the one it was built with.
    @Provides @Named("dv") Platform provideDvPlatform(@Named("dvAndroid") Platform dvAndroidPlatform, Log log, Client client) {
        return new AtpPlatform(dvAndroidPlatform, log, client);
    }

    // New raw platform from DvConfiguration on every request, as this binding has no scope.
    @Provides @Named("dvAndroid") Platform provideDvAndroidPlatform(DvConfiguration dvConfiguration) {
        return AndroidPlatformFactory.createPlatform(application, dvConfiguration);
    }

    // TV chain, also unscoped; the parameter receives the "tvAndroid" platform whatever its name
    // says, and only the singleton TVOperationFactory holds a single instance.
    @Provides @Named("tv") Platform provideTvPlatform(@Named("tvAndroid") Platform dvAndroidPlatform, Log log, Client client) {
        return new AtpPlatform(dvAndroidPlatform, log, client);
    }

    // Creates a new TV raw platform from TVConfiguration on each request; the argument is the TV
    // configuration despite the parameter name.
    @Provides @Named("tvAndroid") Platform provideTvAndroidPlatform(TVConfiguration dvConfiguration) {
        return AndroidPlatformFactory.createPlatform(application, dvConfiguration);
    }

    // Non-sync SearchManager: the plain implementation, unscoped.
    @Provides @Named("non-sync") SearchManager provideSearchManager(SearchManagerImpl searchManager) {
        return searchManager;
    }

    // Sync SearchManager backed by SearchManagerSyncImpl, selected with the "sync" qualifier.
    @Provides @Named("sync") SearchManager provideSearchManager(SearchManagerSyncImpl searchManager) {
        return searchManager;
    }

    // Non-sync RemoteFolderManagerEx from its plain implementation.
    @Provides @Named("non-sync") RemoteFolderManagerEx provideRemoteFolderManagerEx(RemoteFolderManagerExImpl remoteFolderManagerEx) {
        return remoteFolderManagerEx;
    }

    // "sync" RemoteFolderManagerEx from RemoteFolderManagerExSyncImpl.
    @Provides @Named("sync") RemoteFolderManagerEx provideRemoteFolderManagerEx(RemoteFolderManagerExSyncImpl remoteFolderManagerEx) {
        return remoteFolderManagerEx;
    }

    // Non-sync RepositoryManager from RepositoryManagerImpl; an unqualified RepositoryManager has
    // no binding here, so injectors must name one of the two variants.
    @Provides @Named("non-sync") RepositoryManager provideRepositoryManager(RepositoryManagerImpl repositoryManager) {
        return repositoryManager;
    }

    // Sync RepositoryManager from RepositoryManagerSyncImpl.
    @Provides @Named("sync") RepositoryManager provideRepositoryManager(RepositoryManagerSyncImpl repositoryManager) {
        return repositoryManager;
    }

    // Unscoped: FileDownloadController injectors get no shared instance from this provider.
    @Provides FileDownloadController provideFileDownloadController(FileDownloadControllerImpl fileDownloadController) {
        return fileDownloadController;
    }

    // Loads the device-specific storage class by reflection so that devices without it still get a
    // HandsetStorageMotorola; unscoped, so the reflection runs again on every request.
    @Provides HandsetStorageMotorola provideHandsetStorageMotorola(Log log, HandsetStorageOther handsetStorageOther, Context context, Environment environment) {

        // Stays null unless loading and instantiation both succeed, and null is what the storage
        // object then receives.
        MotoEnvironment motoEnvironment = null;
        try {
            // Looked up by name at run time; without the class, forName throws
            // ClassNotFoundException, which the catch below absorbs.
            Class<?> motoEnvironmentClass = Class.forName("com.motorola.android.storage.MotoEnvironment");
            // newInstance requires an accessible no-argument constructor; InstantiationException
            // or IllegalAccessException also land in the catch and leave the value null. Only
            // Exception subclasses are caught, so an Error thrown while loading or initialising
            // the class propagates.
            motoEnvironment = (MotoEnvironment) motoEnvironmentClass.newInstance();
        } catch (Exception e) {
            // Not available on this device; continue without it
        }

        // The Motorola storage object always receives the general HandsetStorageOther, so it has
        // that to work with whether or not the device class was found.
        return new HandsetStorageMotorola(log, handsetStorageOther, context, environment, motoEnvironment);
    }

    // Unscoped, so each injector of DescriptionVisitor gets its own DescriptionVisitorImpl unless
    // that class has a scope.
    @Provides DescriptionVisitor provideDescriptionVisitor(DescriptionVisitorImpl descriptionVisitorImpl) {
        return descriptionVisitorImpl;
    }

    // MobileContentTransfer is served by the service wrapper, one per graph.
    @Provides @Singleton MobileContentTransfer provideMobileContentTransfer(MobileContentTransferServiceWrapper mobileContentTransferServiceWrapper) {
        return mobileContentTransferServiceWrapper;
    }

    // RestoreDetails bound to RestoreDetailsImpl; the method name differs from the type but only
    // the return type and qualifier form the key.
    @Provides @Singleton RestoreDetails provideRestoreEstimate(RestoreDetailsImpl restoreDetailsImpl) {
        return restoreDetailsImpl;
    }

    // NabContactsUtil bound to its implementation and cached.
    @Provides @Singleton NabContactsUtil provideNabContactsUtil(NabContactsUtilImpl nabContactsUtilImpl) {
        return nabContactsUtilImpl;
    }

    // The XML parser factory bindings that follow each map an interface to its implementation as a
    // @Singleton, so every parser of a kind is obtained through one factory object.
    @Provides @Singleton XmlConfigParserFactory provideXmlConfigParser(XmlConfigParserFactoryImpl xmlConfigParserFactory) {
        return xmlConfigParserFactory;
    }

    // Carrier parser factory, shared for the graph.
    @Provides @Singleton XmlCarrierParserFactory provideXmlCarrierParserFactory(XmlCarrierParserFactoryImpl xmlCarrierParserFactory) {
        return xmlCarrierParserFactory;
    }

    // File parser factory, one per graph.
    @Provides @Singleton XmlFileParserFactory provideXmlFileParserFactory(XmlFileParserFactoryImpl xmlFileParserFactory) {
        return xmlFileParserFactory;
    }

    // Folder-list parser factory, cached under its interface.
    @Provides @Singleton XmlFolderListParserFactory provideXmlFolderListParserFactory(XmlFolderListParserFactoryImpl xmlFolderListParserFactory) {
        return xmlFolderListParserFactory;
    }

    // Parser factory for DV error responses, shared.
    @Provides @Singleton XmlDvErrorsParserFactory provideXmlDvErrorsParserFactory(XmlDvErrorsParserFactoryImpl xmlDvErrorsParserFactory) {
        return xmlDvErrorsParserFactory;
    }

    // Folder parser factory, cached.
    @Provides @Singleton XmlFolderParserFactory provideXmlFolderParserFactory(XmlFolderParserFactoryImpl xmlFolderParserFactory) {
        return xmlFolderParserFactory;
    }

    // Content parser factory, one per graph.
    @Provides @Singleton XmlContentParserFactory provideXmlContentParserFactory(XmlContentParserFactoryImpl xmlContentParserFactory) {
        return xmlContentParserFactory;
    }

    // Summary parser factory, shared.
    @Provides @Singleton XmlSummaryParserFactory provideXmlSummaryParserFactory(XmlSummaryParserFactoryImpl xmlSummaryParserFactory) {
        return xmlSummaryParserFactory;
    }

    // User-usage parser factory, cached.
    @Provides @Singleton XmlUserUsageParserFactory provideXmlUserUsageParserFactory(XmlUserUsageParserFactoryImpl xmlUserUsageParserFactory) {
        return xmlUserUsageParserFactory;
    }

    // Repository parser factory, one per graph.
    @Provides @Singleton XmlRepoParserFactory provideXmlRepoParserFactory(XmlRepoParserFactoryImpl xmlRepoParserFactory) {
        return xmlRepoParserFactory;
    }

    // Playlist parser factory, shared.
    @Provides @Singleton XmlPlaylistParserFactory provideXmlPlaylistParserFactory(XmlPlaylistParserFactoryImpl xmlPlaylistParserFactory) {
        return xmlPlaylistParserFactory;
    }

    // StorageMeterTaskFactory bound and cached; tasks it makes are created per call, only the
    // factory is shared.
    @Provides @Singleton StorageMeterTaskFactory provideStorageMeterTaskFactory(StorageMeterTaskFactoryImpl storageMeterTaskFactory) {
        return storageMeterTaskFactory;
    }

    // One ToastFactory for the graph.
    @Provides @Singleton ToastFactory provideToastFactory(ToastFactoryImpl toastFactory) {
        return toastFactory;
    }

    // ErrorDisplayFactory bound to its implementation and cached.
    @Provides @Singleton ErrorDisplayFactory provideErrorDisplayFactory(ErrorDisplayFactoryImpl errorDisplayFactory) {
        return errorDisplayFactory;
    }

    // LogOutTaskFactory shared across the graph.
    @Provides @Singleton LogOutTaskFactory provideLogOutTaskFactory(LogOutTaskFactoryImpl logOutTaskFactory) {
        return logOutTaskFactory;
    }

    // Favorite task factory, one instance per graph.
    @Provides @Singleton FavoriteAsyncTaskFactory provideFavoriteAsyncTaskFactory(FavoriteAsyncTaskFactoryImpl favoriteAsyncTaskFactory) {
        return favoriteAsyncTaskFactory;
    }

    // Favorite file-action factory, cached under its interface.
    @Provides @Singleton FavoriteFileActionFactory provideFavoriteFileActionFactory(FavoriteFileActionFactoryImpl favoriteFileActionFactory) {
        return favoriteFileActionFactory;
    }

    // Upload file-action factory, shared.
    @Provides @Singleton UploadFileActionFactory provideUploadFileActionFactory(UploadFileActionFactoryImpl uploadFileActionFactory) {
        return uploadFileActionFactory;
    }

    // Paging mechanism factory for dynamic lists, cached.
    @Provides @Singleton DynamicListsPagingMechanismFactory provideDynamicListsPagingMechanismFactory(DynamicListsPagingMechanismFactoryImpl dynamicListsPagingMechanismFactory) {
        return dynamicListsPagingMechanismFactory;
    }

    // Share-list paging factory, one per graph.
    @Provides @Singleton ShareListPagingMechanismFactory provideShareListPagingMechanismFactory(ShareListPagingMechanismFactoryImpl shareListPagingMechanismFactory) {
        return shareListPagingMechanismFactory;
    }

    // Adapter factory for share description items, shared.
    @Provides @Singleton ShareDescriptionItemAdapterFactory provideShareDescriptionItemAdapterFactory(ShareDescriptionItemAdapterFactoryImpl shareDescriptionItemAdapterFactory) {
        return shareDescriptionItemAdapterFactory;
    }

    // Share-resource paging factory; the line break before the parameter list does not change the
    // binding.
    @Provides @Singleton ShareResourceListPagingMechanismFactory provideShareResourceListPagingMechanismFactory
            (ShareResourceListPagingMechanismFactoryImpl shareResourceListPagingMechanismFactory) {
        return shareResourceListPagingMechanismFactory;
    }

    // NewAlbumHelperFactory bound and cached.
    @Provides @Singleton NewAlbumHelperFactory provideNewAlbumHelperFactory(NewAlbumHelperFactoryImpl newAlbumHelperFactory) {
        return newAlbumHelperFactory;
    }

    // Download file-action factory, shared.
    @Provides @Singleton DownloadFileActionFactory provideDownloadFileActionFactory(DownloadFileActionFactoryImpl downloadFileActionFactory) {
        return downloadFileActionFactory;
    }

    // New album/playlist action factory, one per graph.
    @Provides @Singleton NewAlbumPlaylistActionFactory provideNewAlbumPlaylistActionFactory(NewAlbumPlaylistActionFactoryImpl newAlbumPlaylistActionFactory) {
        return newAlbumPlaylistActionFactory;
    }

    // Action factory for updating playlists and albums, cached.
    @Provides @Singleton UpdatePlaylistsAlbumsActionFactory provideUpdatePlaylistsAlbumsActionFactory(UpdatePlaylistsAlbumsActionFactoryImpl updatePlaylistsAlbumsActionFactory) {
        return updatePlaylistsAlbumsActionFactory;
    }

    // Notification handler factory, shared.
    @Provides @Singleton NotificationHandlerFactory provideNotificationHandlerFactory(NotificationHandlerFactoryImpl notificationHandlerFactory) {
        return notificationHandlerFactory;
    }

    // MM notification handler factory, cached under its own key, separate from the general
    // NotificationHandlerFactory.
    @Provides @Singleton
    MmNotificationHandlerFactory provideMmNotificationHandlerFactory(MmNotificationHandlerFactoryImpl mmNotificationHandlerFactory) {
        return mmNotificationHandlerFactory;
    }

    // The restore-task listener role is filled by RestoreTaskListenerImpl, one instance for the
    // graph.
    @Provides @Singleton RestoreTask$RestoreTaskListener provideRestoreTaskListener(RestoreTaskListenerImpl restoreTaskListener) {
        return restoreTaskListener;
    }

    // New-playlist task factory, shared.
    @Provides @Singleton NewPlayListTaskFactory provideNewPlayListTaskFactory(NewPlayListTaskFactoryImpl newPlayListTaskFactory) {
        return newPlayListTaskFactory;
    }

    // Task factory for updating playlists and albums, cached; it pairs with the action factory of
    // the same purpose above.
    @Provides @Singleton UpdatePlaylistsAlbumsTaskFactory provideUpdatePlaylistsAlbumsTaskFactory(UpdatePlaylistsAlbumsTaskFactoryImpl updatePlaylistsAlbumsTaskFactory) {
        return updatePlaylistsAlbumsTaskFactory;
    }

    // Item-info update action factory, one per graph.
    @Provides @Singleton UpdateItemInfoActionFactory provideUpdateItemInfoActionFactory(UpdateItemInfoActionFactoryImpl updateItemInfoActionFactory) {
        return updateItemInfoActionFactory;
    }

    // Retrieve-details action factory, cached.
    @Provides @Singleton RetrieveDetailsActionFactory provideRetrieveDetailsActionFactory(RetrieveDetailsActionFactoryImpl retrieveDetailsActionFactoryImpl) {
        return retrieveDetailsActionFactoryImpl;
    }

    // Delete file-action factory, shared.
    @Provides @Singleton DeleteFileActionFactory provideDeleteFileActionFactory(DeleteFileActionFactoryImpl deleteFileActionFactory) {
        return deleteFileActionFactory;
    }

    // Factory for tasks adding a collection to Play Now, cached.
    @Provides @Singleton AddCollectionToPlayNowTaskFactory provideAddCollectionToPlayNowTaskFactory(AddCollectionToPlayNowTaskFactoryImpl addCollectionToPlayNowTaskFactory) {
        return addCollectionToPlayNowTaskFactory;
    }

    // Background local task handler factory, one per graph.
    @Provides @Singleton BackgroundLocalTaskHandlerFactory provideBackgroundLocalTaskHandlerFactory(BackgroundLocalTaskHandlerFactoryImpl backgroundLocalTaskHandlerFactory) {
        return backgroundLocalTaskHandlerFactory;
    }

    // Local contents task factory, shared.
    @Provides @Singleton LocalContentsTaskFactory provideLocalContentsTaskFactory(LocalContentsTaskFactoryImpl localContentsTaskFactory) {
        return localContentsTaskFactory;
    }

    // Factory for global-config download tasks, cached.
    @Provides @Singleton DownloadGlobalConfigTaskFactory provideDownloadGlobalConfigTaskFactory(DownloadGlobalConfigTaskFactoryImpl downloadGlobalConfigTaskFactory) {
        return downloadGlobalConfigTaskFactory;
    }

    // Sync service handler factory, one per graph.
    @Provides @Singleton NabSyncServiceHandlerFactory provideNabSyncServiceHandlerFactory(NabSyncServiceHandlerFactoryImpl nabSyncServiceHandlerFactory) {
        return nabSyncServiceHandlerFactory;
    }

    // Description item adapter factory, shared.
    @Provides @Singleton DescriptionItemAdapterFactory provideDescriptionItemAdapterFactory(DescriptionItemAdapterFactoryImpl descriptionItemAdapterFactory) {
        return descriptionItemAdapterFactory;
    }

    // Unscoped, unlike most bindings here: each ShareVisitor injection may be a fresh
    // ShareVisitorImpl.
    @Provides ShareVisitor provideShareVisitor(ShareVisitorImpl shareVisitorImpl) {
        return shareVisitorImpl;
    }

    // Description files visitor factory, cached.
    @Provides @Singleton DescriptionFilesVisitorFactory provideDescriptionFilesVisitorFactory(DescriptionFilesVisitorFactoryImpl descriptionFilesVisitorFactory) {
        return descriptionFilesVisitorFactory;
    }

    // ShareSlidesViewAdapterFactoryImpl also backs the SlidesAdapterFactory key further down; the
    // two keys are cached separately, so whether they share one object depends on the
    // implementation's own scope.
    @Provides @Singleton ShareSlidesViewAdapterFactory provideShareSlidesViewAdapterFactory(ShareSlidesViewAdapterFactoryImpl shareSlidesViewAdapterFactory) {
        return shareSlidesViewAdapterFactory;
    }

    // Delete-playlist action factory, shared.
    @Provides @Singleton DeletePlaylistActionFactory provideDeletePlaylistActionFactory(DeletePlaylistActionFactoryImpl deletePlaylistActionFactory) {
        return deletePlaylistActionFactory;
    }

    // Play Now task factory, one per graph.
    @Provides  @Singleton PlayNowTaskFactory providePlayNowTaskFactory(PlayNowTaskFactoryImpl playNowTaskFactory) {
        return playNowTaskFactory;
    }

    // Local documents task factory, cached.
    @Provides  @Singleton LocalDocumentsTaskFactory provideLocalDocumentsTaskFactory(LocalDocumentsTaskFactoryImpl localDocumentsTaskFactory) {
        return localDocumentsTaskFactory;
    }

    // Albums list adapter factory, shared.
    @Provides  @Singleton AlbumsListAdapterFactory provideAlbumsListAdapterFactory(AlbumsListAdapterFactoryImpl albumsListAdapterFactory) {
        return albumsListAdapterFactory;
    }

    // Play Now adapter factory, one per graph.
    @Provides  @Singleton PlayNowAdapterFactory providePlayNowAdapterFactory(PlayNowAdapterFactoryImpl playNowAdapterFactoryImpl) {
        return playNowAdapterFactoryImpl;
    }

    // FilesFactory bound to FilesFactoryImpl and cached.
    @Provides  @Singleton FilesFactory provideFilesFactory(FilesFactoryImpl filesFactory) {
        return filesFactory;
    }

    // Slides view adapter factory, shared; distinct from the share-slides adapter factory.
    @Provides  @Singleton SlidesViewAdapterFactory provideSlidesViewAdapterFactory(SlidesViewAdapterFactoryImpl slidesViewAdapterFactory) {
        return slidesViewAdapterFactory;
    }

    // Icon control adapter factory, cached.
    @Provides  @Singleton IconControlAdapterFactory provideIconControlAdapterFactory(IconControlAdapterFactoryImpl iconControlAdapterFactory) {
        return iconControlAdapterFactory;
    }

    // Thumbnail helper factory, one per graph.
    @Provides  @Singleton ThumbnailHelperFactory provideThumbnailHelperFactory(ThumbnailHelperFactoryImpl thumbnailHelperFactory) {
        return thumbnailHelperFactory;
    }

    // The file and stream factory bindings below give code a seam for creating files and streams;
    // each is a single shared factory object.
    @Provides @Singleton FileFactory provideFileFactory(FileFactoryImpl fileFactory) {
        return fileFactory;
    }

    // StatFs factory, cached.
    @Provides @Singleton StatFsFactory provideStatFsFactory(StatFsFactoryImpl statFsFactory) {
        return statFsFactory;
    }

    // FileInputStream factory, shared.
    @Provides @Singleton FileInputStreamFactory provideFileInputStreamFactory(FileInputStreamFactoryImpl fileInputStreamFactory) {
        return fileInputStreamFactory;
    }

    // FileOutputStream factory, one per graph.
    @Provides @Singleton FileOutputStreamFactory provideFileOutputStreamFactory(FileOutputStreamFactoryImpl fileOutputStreamFactory) {
        return fileOutputStreamFactory;
    }

    // JSONObject factory, cached.
    @Provides @Singleton JSONObjectFactory provideJsonObjectFactory(JSONObjectFactoryImpl jsonObjectFactory) {
        return jsonObjectFactory;
    }

    // Delete-playlist task factory, shared.
    @Provides  @Singleton DeletePlaylistTaskFactory provideDeletePlaylistTaskFactory(DeletePlaylistTaskFactoryImpl deletePlaylistTaskFactory) {
        return deletePlaylistTaskFactory;
    }

    // RandomAccessFile factory; the parameter name is only a local name and the object is a
    // RandomAccessFileFactoryImpl.
    @Provides  @Singleton RandomAccessFileFactory provideRandomAccessFileFactory(RandomAccessFileFactoryImpl jsonObjectFactory) {
        return jsonObjectFactory;
    }

    // Sync utility task factory, one per graph.
    @Provides  @Singleton SyncUtilsTaskFactory provideSyncUtilsTaskFactory(SyncUtilsTaskFactoryImpl syncUtilsTaskFactory) {
        return syncUtilsTaskFactory;
    }

    // Local cache validator factory, cached.
    @Provides  @Singleton LocalCacheValidatorFactory provideLocalCacheValidatorFactory(LocalCacheValidatorFactoryImpl localCacheValidatorFactory) {
        return localCacheValidatorFactory;
    }

    // Remote file manager factory; the unscoped "non-sync" RemoteFileManager binding calls this
    // shared factory on every request.
    @Provides  @Singleton RemoteFileManagerFactory provideRemoteFileManagerFactory(RemoteFileManagerFactoryImpl remoteFileManagerFactoryImpl) {
        return remoteFileManagerFactoryImpl;
    }


    // Custom FileInputStream factory, shared.
    @Provides  @Singleton CustomFileInputStreamFactory provideCustomFileInputStreamFactory(CustomFileInputStreamFactoryImpl customFileInputStreamFactory) {
        return customFileInputStreamFactory;
    }

    // DV operation factory built once over the "dv" platform; as that platform binding is
    // unscoped, this factory holds its own instance and other "dv" injectors do not share it.
    @Provides @Singleton DVOperationFactory provideDvOperationFactory(@Named("dv") Platform platform, DvConfiguration dvConfiguration) {
        // The last two constructor arguments are passed as null.
        return new DVOperationFactory(platform, dvConfiguration, null, null);
    }

    // OSG operation factory over the singleton "osg" platform and OsgConfiguration.
    @Provides @Singleton OSGOperationFactory provideOsgOperationFactory(@Named("osg") Platform platform, OsgConfiguration osgConfiguration) {
        // Built once; the last two constructor arguments are null, as for DV and MM.
        return new OSGOperationFactory(platform, osgConfiguration, null, null);
    }

    // ContentManagerFactory bound to its implementation and cached.
    @Provides @Singleton ContentManagerFactory provideContentManagerFactory(ContentManagerFactoryImpl contentManagerFactory) {
        return contentManagerFactory;
    }

    // Global ATP operation factory: platform and configuration both come from the "globalAtp"
    // keys, so it works over the same configuration object the platform was made from.
    @Provides @Singleton @Named("global") ATPOperationFactory provideGlobalAtpOperationFactory(@Named("globalAtp") Platform platform, @Named("globalAtp") com.bridato.lcc.platform.Configuration configuration) {
        return new ATPOperationFactory(platform, configuration);
    }

    // HttpRequestDataFactory, one per graph.
    @Provides @Singleton HttpRequestDataFactory provideHttpRequestDataFactory(HttpRequestDataFactoryImpl httpRequestDataFactory) {
        return httpRequestDataFactory;
    }

    // MM operation factory over the singleton "mm" platform and MmConfiguration, with two null
    // trailing arguments.
    @Provides @Singleton MMOperationFactory provideMMmOperationFactory(@Named("mm") Platform platform, MmConfiguration mmConfiguration) {
        return new MMOperationFactory(platform, mmConfiguration, null, null);
    }

    // TV operation factory over the unscoped "tv" platform, holding the one instance created for
    // it; its constructor takes a single trailing null.
    @Provides @Singleton TVOperationFactory provideTvOperationFactory(@Named("tv") Platform platform, TVConfiguration tvConfiguration) {
        return new TVOperationFactory(platform, tvConfiguration, null);
    }

    // LocalFileBrowserFactory bound and cached.
    @Provides @Singleton LocalFileBrowserFactory provideLocalFileBrowserFactory(LocalFileBrowserFactoryImpl localFileBrowserFactory) {
        return localFileBrowserFactory;
    }

    // Executors.defaultThreadFactory() makes non-daemon threads at normal priority; being
    // @Singleton, every injector draws threads from one factory, so the threads share its pool
    // number and get rising thread numbers in their names.
    @Provides @Singleton ThreadFactory provideThreadFactory() {
        return Executors.defaultThreadFactory();
    }

    // Local ATP operation factory, fed from the "localAtp" platform and configuration, kept apart
    // from the "global" factory by qualifier.
    @Provides @Singleton @Named("local")
    ATPOperationFactory provideLocalAtpOperationFactory(@Named("localAtp") Platform platform, @Named("localAtp") com.bridato.lcc.platform.Configuration configuration) {
        return new ATPOperationFactory(platform, configuration);
    }

    // ObjectOutputStream factory, shared.
    @Provides @Singleton ObjectOutputStreamFactory provideObjectOutputStreamFactory(ObjectOutputStreamFactoryImpl objectOutputStreamFactory) {
        return objectOutputStreamFactory;
    }

    // ObjectInputStream factory, one per graph.
    @Provides @Singleton ObjectInputStreamFactory provideObjectInputStreamFactory(ObjectInputStreamFactoryImpl objectInputStreamFactory) {
        return objectInputStreamFactory;
    }

    // LocalDescriptionFactory bound to its implementation and cached.
    @Provides @Singleton LocalDescriptionFactory provideLocalDescriptionFactory(LocalDescriptionFactoryImpl localDescriptionFactory) {
        return localDescriptionFactory;
    }

    // All-media scan task factory, shared.
    @Provides @Singleton AllMediaScanTaskFactory provideAllMediaScanTaskFactory(AllMediaScanTaskFactoryImpl allMediaScanTaskFactory) {
        return allMediaScanTaskFactory;
    }

    // Message count task factory, cached.
    @Provides @Singleton MessageCountTaskFactory provideMessageCountTaskFactory(MessageCountTaskFactoryImpl messageCountTaskFactory) {
        return messageCountTaskFactory;
    }

    // Restore task factory, one per graph.
    @Provides @Singleton RestoreTaskFactory provideRestoreTaskFactory(RestoreTaskFactoryImpl restoreTaskFactory) {
        return restoreTaskFactory;
    }

    // Unscoped: each injector gets its own empty matcher whose root code is NO_MATCH, so match()
    // returns NO_MATCH (-1) for any URI not yet added to that matcher.
    @Provides UriMatcher provideUriMatcher(){
        return new UriMatcher(UriMatcher.NO_MATCH);
    }

    // One MessageLooperThread for the graph, built with the shared Log.
    @Provides @Singleton MessageLooperThread provideMessageLooperThread(Log log){
        return new MessageLooperThread(log);
    }

    // Unscoped: the key is read through the static getter each time a String is injected under the
    // "appenrichApiKey" qualifier.
    @Provides @Named("appenrichApiKey") String providesApiKey(ApiConfigManager apiConfigManager){
        return ApiConfigManager.getAppenrichApiKey();
    }

    // Restore notification task factory, cached.
    @Provides @Singleton RestoreNotificationTaskFactory provideRestoreNotificationTaskFactory(RestoreNotificationTaskFactoryImpl restoreNotificationTaskFactory) {
        return restoreNotificationTaskFactory;
    }

    // NetworkValidator bound to NetworkValidatorImpl and shared.
    @Provides @Singleton NetworkValidator provideNetworkValidator(NetworkValidatorImpl networkValidatorImpl) {
        return networkValidatorImpl;
    }

    // DV job parser factory, one per graph, matching the other XML parser factory bindings.
    @Provides @Singleton
    XmlDvJobParserFactory provideXmlDvJobParserFactory(XmlDvJobParserFactoryImpl xmlDvJobParserFactoryImpl){
        return xmlDvJobParserFactoryImpl;
    }

    // SlidesAdapterFactory is served by the share-slides implementation, the same class that backs
    // ShareSlidesViewAdapterFactory above.
    @Provides @Singleton
    SlidesAdapterFactory provideSlidesAdpaterFactory(ShareSlidesViewAdapterFactoryImpl shareSlidesViewAdapterFactoryImpl){
        return shareSlidesViewAdapterFactoryImpl;
    }

    // Thumbnail Downloaders bound to DownloadersImpl; a separate key from the single Downloader
    // binding.
    @Provides @Singleton
    Downloaders provideDownloaders(DownloadersImpl downloadersImpl){
        return downloadersImpl;
    }

    // Retrieve-shared-playlist-info action factory, cached under its interface.
    @Provides @Singleton
    RetrieveSharedPlaylistInfoActionFactory provideRetrieveSharedPlaylistInfoActionFactory(
            RetrieveSharedPlaylistInfoActionFactoryImpl retrieveSharedPlaylistInfoActionFactory){
        return retrieveSharedPlaylistInfoActionFactory;
    }

    // IntentStrings, declared in the model layer, is filled by IntentStringsImpl from the UI
    // package, so model code reaches UI intent strings only through this binding.
    @Provides  @Singleton
			IntentStrings provideIntentStrings(IntentStringsImpl intentStringsImpl) {
        return intentStringsImpl;
    }

}
