package com.sollanix.security;

import java.io.ByteArrayInputStream;

public class ResManager {

    private final static byte [][] keyData = {{ /* PRIVATE_KEY_PLACEHOLDER */ },
            { /* KEY_DATA_PLACEHOLDER */ }};

    public static byte[] getArray (int x) {
        return keyData[x];
    }

    public static ByteArrayInputStream getStream (int x) {
        return new ByteArrayInputStream(keyData[x]);
    }
}
