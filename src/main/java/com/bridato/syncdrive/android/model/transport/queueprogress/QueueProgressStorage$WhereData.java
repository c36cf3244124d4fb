/*
 * Builds an SQL WHERE clause and its bound arguments from queue id, data type and data id. Only
 * values that are zero or more are used, joined with AND in that column order. For example (1, -1,
 * -1) gives "queue_id=?" with args ["1"], and (2, -1, 5) gives "queue_id=? AND data_id=?" with
 * ["2", "5"]. If all three are negative, both fields stay null.
 */
package com.bridato.syncdrive.android.model.transport.queueprogress;

class QueueProgressStorage$WhereData {
    /**
     * Must keep the same order as the values array built in the constructor, since both are
     * indexed by i.
     */
    private final String[] columns = new String[] {"queue_id", "data_type", "data_id" };
    String whereClause = null;
    final QueueProgressStorage storage;
    String[] whereArgs = null;

    public QueueProgressStorage$WhereData(QueueProgressStorage queueProgressStorage, int queueId, int dataType,
            int dataId) {
        this.storage = queueProgressStorage;
        int[] where = new int[] { queueId, dataType, dataId };
        int wargs = 0;
        wargs += (queueId >= 0 ? 1 : 0);
        wargs += (dataType >= 0 ? 1 : 0);
        wargs += (dataId >= 0 ? 1 : 0);
        if (wargs > 0) {
            whereArgs = new String[wargs];
            StringBuilder whereClause = new StringBuilder();
            int j = 0;
            for (int i = 0; i < where.length; ++i) {
                if (where[i] >= 0) {
                    whereArgs[j] = String.valueOf(where[i]);
                    if (j > 0) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(columns[i]).append("=?");
                    ++j;
                }
            }
            this.whereClause = whereClause.toString();
            queueProgressStorage.log.debug("QueueProgressStorage", "Where clause generated: %s, argCount=%d",
                    this.whereClause, whereArgs.length);
        } else {
            queueProgressStorage.log.debug("QueueProgressStorage", "No where clause generated");
        }
    }
}
