/*
 * Gives the library its settings as strings, looked up by name.
 */
package com.bridato.lcc.platform;

/**
 * The settings a platform and its service factories read by name (defaultServer, useProxy,
 * authorizationHttpHeaderValue, logLevel, ...); an unknown name gives null.
 */
public interface Configuration {

    String getStringValue(String key);
}
