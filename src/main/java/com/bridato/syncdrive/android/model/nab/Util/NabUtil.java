package com.bridato.syncdrive.android.model.nab.Util;

public class NabUtil {
}
