package com.bridato.syncdrive.android.ui;

public final class BuildConfig {
}
