package com.torsavio.syncml.sdk.utils;

public final class Utils {
  public Utils() {
    
  }
  
  /**
   * Returns a new url based upon the relative url and given root url.  The
   * relative url may be relative to the root URL.
   *
   * @param currentUrl the relative url to be changed to a full url
   * @param rootUrl the root url of the relative url
   * @return the full url
   */
  public static String resolveUrl(String currentUrl, String rootUrl) {
    String url = currentUrl;
    if (url == null) {
      url = rootUrl;
    } else if (rootUrl != null) {
      try {
        // With no "://", indexOf returns -1 and the search starts at index 2.
        int pos = url.indexOf("/", url.indexOf("://") + 3);
        if (pos > 0) {
          int rootPos = rootUrl.indexOf("://");
          if (rootPos != -1) {
            url = rootUrl.substring(0, rootUrl.indexOf("/", rootPos + 3)) + url.substring(pos);
          }
        } else {
          pos = rootUrl.indexOf("://");
          if (pos != -1) {
            pos = rootUrl.indexOf("/", pos + 3);
            if (pos > 0) {
              url = rootUrl.substring(0, pos);
            } else {
              url = rootUrl;
            }
          }
        }
      } catch (Exception e) {
        System.out.println("-----------extractServerUrl- " + e);
      }
    }
    return url;
  }
}
