package com.bridato.syncdrive.android.model.datalayer.api.cs;

/**
 * Outcome of getShares. UNDER_PROCESSING means the same query came back empty earlier in this
 * session.
 */
enum GetShareResult {

    GET_SHARE_FAILED,
    GET_SHARE_UNDER_PROCESSING,
    GET_SHARE_SUCCEED_WITH_CONTENT,
    GET_SHARE_SUCCEED_WITHOUT_CONTENT;
}
