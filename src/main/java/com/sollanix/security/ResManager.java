package com.sollanix.security;

import java.io.ByteArrayInputStream;

public class ResManager {

    private final static byte [][] keyData = {{ -74, 32, 89, 60, -88, -47, 1, 92, 13, 46, -86, -127, -122, 17, -104, 55 },
            { 87, 8, 24, 104, 44, -123, -120, 63, -70, 5, -42, -117, -58, 97, 104, -36, -106, 29, 47, 23, -59, -41, 93, -123, -100, 6, -76, 84, 14, 117, 14, 37 }};

    /**
     * Returns the stored row itself, so callers' writes change it; x must be 0 or 1.
     */
    public static byte[] getArray (int x) {
        return keyData[x];
    }

    /**
     * The stream reads the stored row directly.
     */
    public static ByteArrayInputStream getStream (int x) {
        return new ByteArrayInputStream(keyData[x]);
    }
}
