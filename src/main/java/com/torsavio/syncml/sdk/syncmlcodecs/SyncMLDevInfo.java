/*
 * Abstract holder for device information. It extends SyncMLCommand so that it can sit in the
 * command tree and take part in its equality checks, and subclasses must supply getCommandName. It
 * keeps the device identity, the versions, the UTC flag and an ordered list of datastores. equals
 * first defers to SyncMLCommand, which compares class, id, URIs, meta and children, and then
 * compares every field declared here; hashCode uses only a subset of those fields.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.Vector;

/**
 * Device information (DevInf) of the client: identity, versions and the datastores it syncs.
 */
public abstract class SyncMLDevInfo extends SyncMLCommand {
    private String deviceId;
    private String deviceType;
    private String manufacturer;
    private String model;
    private String softwareVersion;
    private String hardwareVersion;
    /**
     * Stays false unless setUtcSupported(true) is called.
     */
    private boolean utcSupported;
    /**
     * Final and handed out live through getDatastores; it holds the datastores in the order
     * addDatastore received them.
     */
    private final Vector datastores = new Vector();

    protected SyncMLDevInfo() {
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final String getDeviceType() {
        return deviceType;
    }

    public final void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public final String getManufacturer() {
        return manufacturer;
    }

    public final void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public final String getModel() {
        return model;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    public final String getSoftwareVersion() {
        return softwareVersion;
    }

    public final void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public final String getHardwareVersion() {
        return hardwareVersion;
    }

    public final void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public final boolean isUtcSupported() {
        return utcSupported;
    }

    public final void setUtcSupported(boolean utcSupported) {
        this.utcSupported = utcSupported;
    }

    public final void addDatastore(SyncMLDevInfoDatastore datastore) {
        datastores.addElement(datastore);
    }

    public final Vector getDatastores() {
        return datastores;
    }

    @Override
    public int hashCode() {
        // Adds only deviceId, model, softwareVersion and the number of datastores to the base
        // hash. Every field it reads is also compared in equals, so equal objects still hash
        // alike. Example: two objects that differ only in manufacturer get the same hash, and
        // equals then tells them apart.
        int result = super.hashCode() * 31 + (deviceId == null ? 0 : deviceId.hashCode());
        result = result * 31 + (model == null ? 0 : model.hashCode());
        result = result * 31 + (softwareVersion == null ? 0 : softwareVersion.hashCode());
        return result * 31 + datastores.size();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals has already checked that obj is non-null and of the same class, so the cast
        // below cannot fail.
        if (!super.equals(obj)) {
            return false;
        }
        SyncMLDevInfo other = (SyncMLDevInfo) obj;
        // datastores.equals compares the lists element by element and in order through each
        // element's equals.
        return utcSupported == other.utcSupported && equal(deviceId, other.deviceId)
                && equal(deviceType, other.deviceType) && equal(manufacturer, other.manufacturer)
                && equal(model, other.model) && equal(softwareVersion, other.softwareVersion)
                && equal(hardwareVersion, other.hardwareVersion) && datastores.equals(other.datastores);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
