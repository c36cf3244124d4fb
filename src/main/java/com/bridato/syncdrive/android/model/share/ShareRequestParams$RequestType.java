package com.bridato.syncdrive.android.model.share;

public class ShareRequestParams$RequestType {
}
