package com.bridato.syncdrive.android.model.cs.db.helper;

public class CsDatabaseHelper {
}
