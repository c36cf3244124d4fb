package com.bridato.syncdrive.android.model;

public final class BuildConfig {
}
