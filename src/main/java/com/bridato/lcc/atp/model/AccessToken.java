/*
 * Model of the sign-in answer. It maps the five wire names to typed fields, both when the
 * serializer stores values and when it reads them, and describes each property through
 * putProperty. Names outside the five go to the base object's free-form table, and getChildNames
 * tells the serializer which names are declared.
 */
package com.bridato.lcc.atp.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

/**
 * The tokens a sign-in answers with, and the user and the service location they belong to.
 */
public class AccessToken extends LCCObject {
  /**
   * Each field holds the value under the wire name in addValue: lcid, access_token, refresh_token,
   * expires_in and snc_location_uri.
   */
  protected String lcid;
  protected String accessToken;
  protected String refreshToken;
  /**
   * Holds the expires_in value as given, as text; nothing here converts it to a time.
   */
  protected String tokenExpiry;
  protected String sncLocationUri;

  /**
   * The kind matches the namespace ATPOperationFactory gives its dispatcher for this model.
   */
  public AccessToken() {
    super();
    this.path = "AccessToken";
    this.kind = "http://atp.bridato.com/ns/1.0";
  }

  public final String getLcid() {
    return lcid;
  }

  public final String getAccessToken() {
    return accessToken;
  }

  public final String getRefreshToken() {
    return refreshToken;
  }

  public final String getTokenExpiry() {
    return tokenExpiry;
  }

  public final String getSncLocationUri() {
    return sncLocationUri;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("lcid".equals(propertyName)) {
      this.lcid = (String) value;
    } else if ("access_token".equals(propertyName)) {
      this.accessToken = (String) value;
    } else if ("refresh_token".equals(propertyName)) {
      this.refreshToken = (String) value;
    } else if ("expires_in".equals(propertyName)) {
      this.tokenExpiry = (String) value;
    } else if ("snc_location_uri".equals(propertyName)) {
      this.sncLocationUri = (String) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("lcid".equals(propertyName)) {
      return this.lcid;
    } else if ("access_token".equals(propertyName)) {
      return this.accessToken;
    } else if ("refresh_token".equals(propertyName)) {
      return this.refreshToken;
    } else if ("expires_in".equals(propertyName)) {
      return this.tokenExpiry;
    } else if ("snc_location_uri".equals(propertyName)) {
      return this.sncLocationUri;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.atp.model.AccessToken";
    propertyInfo.namespace = "http://atp.bridato.com/ns/1.0";
    if ("lcid".equals(propertyName)) {
      propertyInfo.name = "lcid";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("access_token".equals(propertyName)) {
      propertyInfo.name = "access_token";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("refresh_token".equals(propertyName)) {
      propertyInfo.name = "refresh_token";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("expires_in".equals(propertyName)) {
      propertyInfo.name = "expires_in";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("snc_location_uri".equals(propertyName)) {
      propertyInfo.name = "snc_location_uri";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Returned as is by getChildNames and shared by all instances, so callers must not change its
   * elements.
   */
  private static final String[] propertyNames = {"lcid","access_token","refresh_token","expires_in","snc_location_uri"};

  @Override
  public String[] getChildNames() {
    return AccessToken.propertyNames;
  }
}
