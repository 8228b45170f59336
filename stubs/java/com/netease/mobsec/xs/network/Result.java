// Stand-in for a piece of the NetEase device-check SDK that the app's copy of it calls (not served here).
package com.netease.mobsec.xs.network;

/** A token request's outcome: a code (200 and 201 succeed, 10xx are the SDK's errors) and the token. */
public final class Result {
    private final int code;
    private final String token;

    public Result(int code, String token) {
        this.code = code;
        this.token = token;
    }

    public static Result fromCode(int code) {
        return new Result(code, "");
    }

    public int getCode() { return code; }

    public String getToken() { return token; }
}
