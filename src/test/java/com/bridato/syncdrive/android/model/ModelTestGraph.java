/*
 * Builds the configuration objects in dependency order. The storage handlers and Storage come
 * first, then DebugProperties and a Config provider, then DataStorage and the preference objects.
 * SncConfiguration and ApiConfigManager come last, since they take the earlier objects. Tests read
 * the public fields and use xml() to feed parsers.
 */
package com.bridato.syncdrive.android.model;

import android.content.Context;

import com.bridato.syncdrive.android.model.android.os.Environment;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHtc;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageMotorola;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOfficial;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageSamsung;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageSony;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlCarrierParserFactoryImpl;
import com.bridato.syncdrive.android.model.transport.xml.XmlConfigParserFactoryImpl;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileFactoryImpl;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.LogImpl;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.StatFsFactoryImpl;
import com.bridato.syncdrive.android.model.util.StreamInputCollection;
import com.bridato.syncdrive.android.model.util.StreamOutputCollection;
import com.bridato.syncdrive.android.model.util.ToastFactoryImpl;
import com.motorola.android.storage.MotoEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.inject.Provider;

import org.robolectric.RuntimeEnvironment;

/**
 * The configuration part of the model wired as the app's module wires it (SncConfiguration,
 * DataStorage, ApiConfigManager), for Robolectric tests. No HTTP: nothing here downloads.
 */
public class ModelTestGraph {

    /**
     * The Robolectric application serves as the context for every object built here.
     */
    public final Context context = RuntimeEnvironment.getApplication();
    public final Log log = new LogImpl();
    public final Converter converter = new Converter();
    /**
     * Each get() constructs a new Config from the converter and debugProperties.
     */
    public final Provider<Config> configProvider;
    public final XmlConfigParserFactoryImpl configParserFactory;
    public final SncConfiguration snc;
    public final ApiConfigManager apiConfigManager;
    public final DataStorage dataStorage;

    public ModelTestGraph() {
        Environment environment = new Environment();
        FileFactoryImpl fileFactory = new FileFactoryImpl();
        // The official and other storage handlers are each built once and shared. They go straight
        // to HandsetStorageHandler and also into the HTC and Motorola handlers.
        HandsetStorageOfficial official = new HandsetStorageOfficial(log, environment, context);
        HandsetStorageOther other = new HandsetStorageOther(log, environment, context);
        Storage storage = new Storage(new HandsetStorageHandler(log, context.getResources(),
                new HandsetStorageHtc(log, fileFactory, environment, context, official),
                new HandsetStorageSamsung(log, environment, context),
                new HandsetStorageMotorola(log, other, context, environment, new MotoEnvironment()),
                new HandsetStorageSony(log, environment, context), other, official), log);
        FileInputStreamFactoryImpl inputs = new FileInputStreamFactoryImpl(new StreamInputCollection());
        // Reads "debug.properties" through the storage just built, so Storage has to exist first.
        DebugProperties debugProperties = new DebugProperties(context, fileFactory, inputs,
                "debug.properties", storage, new ToastFactoryImpl(context));
        configProvider = () -> new Config(converter, debugProperties);
        // DataStorage is given one Config taken from the provider at construction.
        dataStorage = new DataStorage(log, storage, converter, new StatFsFactoryImpl(),
                fileFactory, new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                new CustomFileInputStreamFactoryImpl(new StreamInputCollection()), context, null,
                configProvider.get());
        // Preferences are kept under the name "test"; the same endpoint backs the
        // PreferenceManager and ApiConfigManager.
        PreferencesEndPointImpl preferences = new PreferencesEndPointImpl(context, "test");
        PreferenceManager preferenceManager = new PreferenceManager(context, preferences);
        configParserFactory = new XmlConfigParserFactoryImpl(converter, log, configProvider);
        snc = new SncConfiguration(dataStorage, log, null, context, preferenceManager,
                new HttpRequestDataFactoryImpl(converter), configParserFactory,
                new XmlCarrierParserFactoryImpl(converter, log, configProvider), configProvider,
                debugProperties, inputs);
        // ApiConfigManager gets suppliers that return the snc and dataStorage already assigned
        // above, so they must be built before this line.
        apiConfigManager = new ApiConfigManager(context, log, () -> snc, () -> dataStorage,
                preferences, preferenceManager, debugProperties, null);
    }

    public static InputStream xml(String document) {
        // Prepends an XML declaration and encodes as UTF-8, which matches XML's default when the
        // declaration names no encoding. For example, xml("<a/>") yields the bytes of <?xml
        // version="1.0"?><a/>.
        return new ByteArrayInputStream(("<?xml version=\"1.0\"?>" + document).getBytes(StandardCharsets.UTF_8));
    }
}
