package com.bridato.syncdrive.android.model.nab;

public class NabSyncServiceHandler {
}
