package com.bridato.syncdrive.android.model.cs;

public class ShareErrorCode {
}
