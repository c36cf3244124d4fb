/*
 * Declares a single factory method that hands out ConnectionClient instances.
 */
package com.bridato.syncdrive.android.model.transport.http;

public interface ConnectionClientFactory {
  
  public ConnectionClient createClient();
  
}
