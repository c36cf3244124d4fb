package com.bridato.lcc.platform;

public interface MessageDigest {

    void update(byte[] buffer, int start, int length);

    byte[] digest();

    void reset();
}
