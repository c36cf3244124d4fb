package com.bridato.syncdrive.android.messaging;

public final class BuildConfig {
}
