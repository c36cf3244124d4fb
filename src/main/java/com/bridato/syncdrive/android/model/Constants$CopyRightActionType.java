package com.bridato.syncdrive.android.model;

public enum Constants$CopyRightActionType {
        SEND,
        SHARE,
        OPEN,
        DOWNLOAD;
    }
