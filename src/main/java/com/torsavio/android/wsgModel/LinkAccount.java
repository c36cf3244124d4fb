/*
 * Holds one account-link record: a provider name, a numeric link code, a link token and a label,
 * each stored and returned unchanged by a final getter and setter.
 */
package com.torsavio.android.wsgModel;

@SuppressWarnings("UnusedDeclaration")
public class LinkAccount {

    private String providerName;
    /**
     * An int, so it reads 0 until setLinkCode is called.
     */
    private int linkCode;
    private String linkToken;
    private String linkLabel;

    public final String getLinkToken() {
        return linkToken;
    }

    public final void setLinkToken(String linkToken) {
        this.linkToken = linkToken;
    }

    public final String getProviderName() {
        return providerName;
    }

    public final void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public final int getLinkCode() {
        return linkCode;
    }

    public final void setLinkCode(int linkCode) {
        this.linkCode = linkCode;
    }

    public final String getLinkLabel() {
        return linkLabel;
    }

    public final void setLinkLabel(String linkLabel) {
        this.linkLabel = linkLabel;
    }

}
