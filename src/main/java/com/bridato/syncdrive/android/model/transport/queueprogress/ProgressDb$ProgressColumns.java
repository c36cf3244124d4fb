/*
 * Column names of the progress table, in the positional order readProgress reads them.
 */
package com.bridato.syncdrive.android.model.transport.queueprogress;

public interface ProgressDb$ProgressColumns {
       String[] columnNames = new String[] { "queue_id", "data_type", "data_id", "data" };
   }
