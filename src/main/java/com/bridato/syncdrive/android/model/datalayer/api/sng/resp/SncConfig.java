package com.bridato.syncdrive.android.model.datalayer.api.sng.resp;

import java.io.Serializable;

/**
 * Holds the version, handset configuration and carriers strings; all start null.
 */
public class SncConfig implements Serializable {

    private String mVersion;

    private String mHandsetConfig;

    private String mCarriers;

    public void setVersion(String version) {
        this.mVersion = version;

    }

    /**
     * Get the version.
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * @return the mHandsetConfig
     */
    public String getHandsetConfig() {
        return mHandsetConfig;
    }

    /**
     * @param mHandsetConfig the mHandsetConfig to set
     */
    public void setHandsetConfig(String mHandsetConfig) {
        this.mHandsetConfig = mHandsetConfig;
    }

    /**
     * @return the carriers
     */
    public String getCarriers() {
        return mCarriers;
    }

    /**
     * @param carriers the carriers to set
     */
    public void setCarriers(String carriers) {
        this.mCarriers = carriers;
    }

}
