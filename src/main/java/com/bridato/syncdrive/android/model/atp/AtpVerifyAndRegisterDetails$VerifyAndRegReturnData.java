package com.bridato.syncdrive.android.model.atp;

public class AtpVerifyAndRegisterDetails$VerifyAndRegReturnData {
}
