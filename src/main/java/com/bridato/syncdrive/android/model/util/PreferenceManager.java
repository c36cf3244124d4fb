package com.bridato.syncdrive.android.model.util;

public class PreferenceManager {
}
