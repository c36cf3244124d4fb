/*
 * Callback for reading stored progress rows: start, per-row process, finish, then getResult.
 */
package com.bridato.syncdrive.android.model.transport.queueprogress;

public interface QueueProgressStorage$DataProcessor<T> {
       void start();

       boolean process(int dataType, int dataId, byte[] data);

       void finish();

       T getResult();
   }
