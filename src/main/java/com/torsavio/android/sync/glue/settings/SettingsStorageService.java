/*
 * Stores settings as byte arrays in a Preferences node obtained from a PreferencesService, and
 * also serves as the bundle activator and service factory for that storage. start looks the
 * PreferencesService up in the bundle context, and getService hands each consumer a new instance
 * built around that same service. Every storage call except size first requires open(key) to have
 * picked a node; otherwise it throws SettingsStorageException. Storable values are serialized with
 * writeTo into a reused byte buffer and stored as bytes. get(name, storable) reads them back into
 * a copy of the prototype, and close persists the node through save.
 */
package com.torsavio.android.sync.glue.settings;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceFactory;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.Storable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class SettingsStorageService implements BundleActivator, ServiceFactory, SettingsStorage {

    /**
     * Used by getService so that each handed-out instance shares the activator's
     * PreferencesService while keeping its own node and buffers; fPreferences stays null until
     * open is called.
     */
    protected SettingsStorageService(PreferencesService prefService) {
        fPreferencesService = prefService;
    }

    /**
     * Activator instance: fPreferencesService is only filled in by start.
     */
    public SettingsStorageService () {

    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#clear()
     */
    @Override
    public void clear() throws SettingsStorageException {
        this.checkIfPreferencesOpened();

        fPreferences.clear();
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#close()
     */
    @Override
    public void close() throws SettingsStorageException {
        // Only persists the node; fPreferences is left set, so the instance can still be read and
        // written after close.
        save();
    }

    @Override
    public void delete(String name) throws SettingsStorageException {
        checkIfPreferencesOpened();

        fPreferences.remove(name);
    }
    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#get(java.lang.String, com.torsavio.syncml.sdk.settingsstorage.Storable)
     */
    @Override
    public Storable get(String name, Storable storable) throws SettingsStorageException {
        this.checkIfPreferencesOpened();

        // The prototype itself is never read into. When the name is absent the untouched copy is
        // returned, so the prototype acts as the default value.
        Storable valueToReturn = storable.copy();

        if (fPreferences.contains(name)) {
            // The null default passed to getBytes is not reached here, because contains was
            // checked first.
            valueToReturn.readFrom(new DataInputStream(new ByteArrayInputStream(fPreferences.getBytes(name, null))));
        }

        return valueToReturn;
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#get(java.lang.String)
     */
    @Override
    public byte[] get(String name) throws SettingsStorageException {
        this.checkIfPreferencesOpened();

        // A missing key yields an empty array rather than null.
        return fPreferences.getBytes(name, new byte[0]);
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#names()
     */
    @Override
    public Enumeration names() throws SettingsStorageException {
        this.checkIfPreferencesOpened();

        return fPreferences.keys();
    }

    @Override
    public void open(String key) throws SettingsStorageException {
        try {
            // Can be called again to switch this instance to another node; an IOException from the
            // service is rethrown as SettingsStorageException.
            this.fPreferences = fPreferencesService.getPreferences(key);
        } catch (IOException e) {
            throw new SettingsStorageException("error reading preferences", e);
        }
    }


    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#save()
     */
    @Override
    public void save() throws SettingsStorageException {
        checkIfPreferencesOpened();

        try {
            fPreferences.save();
        } catch (IOException e) {
            throw new SettingsStorageException("error storing", e);
        }
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#set(java.lang.String, com.torsavio.syncml.sdk.settingsstorage.Storable)
     */
    @Override
    public void set(String name, Storable value) throws SettingsStorageException {
        this.checkIfPreferencesOpened();

        // Created together on the first set call and reused by every later set call on this
        // instance.
        if (fDataOutputStream == null) {
            fByteArrayOutputStream = new ByteArrayOutputStream();
            fDataOutputStream = new DataOutputStream(fByteArrayOutputStream);
        }


        value.writeTo(fDataOutputStream);
        // toByteArray takes only the bytes written for this value, because the buffer was emptied
        // after the previous call.
        this.set(name, fByteArrayOutputStream.toByteArray());

        // Without this reset the next value's bytes would be appended after this one's and stored
        // along with them.
        fByteArrayOutputStream.reset();
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#set(java.lang.String, byte[])
     */
    @Override
    public void set(String name, byte[] value) throws SettingsStorageException {
        this.checkIfPreferencesOpened();

        fPreferences.putBytes(name, value);
    }

    /**
     * check if the preferences has been opened. throws an exception if not
     *
     * @throws SettingsStorageException
     */
    private void checkIfPreferencesOpened() throws SettingsStorageException {
        if (fPreferences == null) {
            throw new SettingsStorageException("call to preferences before calling open(String)");
        }
    }

    /* (non-Javadoc)
     * @see com.torsavio.dsp.framework.ServiceFactory#getService()
     */
    @Override
    public Object getService() {
        // A new instance per consumer, so one consumer's open(key) does not change the node
        // another consumer is using.
        return (new SettingsStorageService(fPreferencesService));
    }


    /* (non-Javadoc)
     * @see com.torsavio.dsp.framework.ServiceFactory#ungetService(java.lang.Object)
     */
    public void ungetService(Object service) {
    }

    /**
     * the preferences object that is being used to store data
     */
    protected Preferences fPreferences;

    /**
     * the preferences service.
     */
    protected PreferencesService fPreferencesService;

    /**
     * a byte array output stream that holds byte[] information
     */
    private ByteArrayOutputStream fByteArrayOutputStream;

    /**
     * a data output stream that holds object information
     */
    private DataOutputStream fDataOutputStream;

    /* (non-Javadoc)
     * @see com.torsavio.dsp.framework.BundleActivator#start(com.torsavio.dsp.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) {
        // Must run before getService, since the instances it creates copy this field at
        // construction.
        this.fPreferencesService = (PreferencesService)context.getService(PreferencesService.class.getName());
    }

    /* (non-Javadoc)
     * @see com.torsavio.dsp.framework.BundleActivator#stop(com.torsavio.dsp.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) {
    }

    public int size()
    {
        return fPreferences.size();
    }
}
