package com.netease.mobsec.devicecheck;

public class NetworkState {
    public static volatile boolean ready;
    public static String networkType = "";

    public static String decodeString(char[] chars, String key) {
        int keyLen = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > 255) {
                // Wide characters are XOR-ed with the low byte of the key
                chars[i] = (char) ((c ^ (key.charAt(i % keyLen) & 255)) & 65535);
            } else {
                // Byte rotations mixed with the index and two constants, then XOR with the key
                int first = (((((c << 7) | (c >> 1)) & 255) + i & 255 ^ i) & 255) + 50 & 255;
                int second = ((((first << 7) & 255) ^ ((first >> 1) & 255)) & 255) - 206 & 255;
                chars[i] = (char) (((((second << 5) & 255) | ((second >> 3) & 255)) & 255 ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(chars);
    }
}
