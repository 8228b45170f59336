/*
 * Holds one token and its absolute expiry time behind a read-write lock, so a store replaces both
 * together. loadToken returns the token until the clock passes the expiry, and null after that.
 */
package com.netease.mobsec.devicecheck;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TokenCache {
    public static volatile String token;
    public static volatile long tokenExpiry;
    public static final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();

    public static void storeToken(String newToken, long durationMs) {
        cacheLock.writeLock().lock();
        try {
            token = newToken;
            // The expiry is absolute wall-clock time. For example, storing at t=1000 with 300000
            // ms keeps the token valid through t=301000, since loadToken compares with <=.
            tokenExpiry = System.currentTimeMillis() + durationMs;
        } catch (Exception e) {
            // Ignore
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    public static String loadToken() {
        cacheLock.readLock().lock();
        try {
            if (System.currentTimeMillis() <= tokenExpiry) {
                return token;
            }
            return null;
        } finally {
            cacheLock.readLock().unlock();
        }
    }
}
