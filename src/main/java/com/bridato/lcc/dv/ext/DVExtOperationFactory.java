package com.bridato.lcc.dv.ext;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.Configuration;
import com.bridato.rest.RESTDispatcher;

public class DVExtOperationFactory {
  public final String getApiBaseUrl() {
    return apiBaseUrl;
  }

  public final String getUserUid() {
    return userUid;
  }

  Configuration configuration;
  RESTDispatcher restDispatcher;
  HttpUtils httpUtils;
  private String userUid;
  private String apiBaseUrl;

  /**
   * Media type sent with every DV extension request built by the operations in this package;
   * changing it changes the content type all of them send.
   */
  static String getMediaType() {
    return "application/vnd.bridato.dv-1.6+xml";
  }
}
