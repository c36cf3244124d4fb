/*
 * Status that also carries alert data, which is added to the inherited equality and hash; it is
 * visited as a plain SyncMLStatus.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

public class SyncMLStatusAlert extends SyncMLStatus {
    private String alertData;

    public SyncMLStatusAlert() {
        super();
    }

    public final String getAlertData() {
        return this.alertData;
    }

    public final void setAlertData(String alertData) {
        this.alertData = alertData;
    }

    /**
     * Example: a super hash of 5 and a null alertData give 5*31 + 0 = 155.
     */
    @Override
    public int hashCode() {
        int hash = super.hashCode() * 31;
        int fieldHash = this.alertData == null ? 0 : this.alertData.hashCode();
        return fieldHash + hash;
    }

    /**
     * The inherited equals runs first and already requires the same class; alertData must then
     * match, and two nulls count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if(this != obj) {
            if(!super.equals(obj)) {
                result = false;
            }
            else if(this.getClass() != obj.getClass()) {
                result = false;
            }
            else {
                SyncMLStatusAlert other = (SyncMLStatusAlert) obj;
                if(this.alertData == null) {
                    if(other.alertData == null) {
                        return result;
                    }

                    result = false;
                }
                else if(!this.alertData.equals(other.alertData)) {
                    result = false;
                }
            }
        }

        return result;
    }
}
