package com.netease.mobsec.devicecheck;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.mobsec.xs.network.Result;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one encrypted device payload to a fixed endpoint and turns the reply into a Result code
 * and message; the endpoint, context and clamped timeout are fixed at construction.
 */
public class HttpClient {
    public final String url;
    public final Context context;
    public final int timeout;

    // Decodes an obfuscated string with the given key.
    public static String decodeString(char[] chars, String key) {
        // Rewrites the array in place and wraps that same array in the returned String, so the
        // caller's array is changed; the key is applied cyclically by position.
        int keyLength = key.length();

        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                // Since & binds tighter than ^, this is c ^ (0xFF & keyChar): only the low byte of
                // the key character flips bits, and the high byte of c is kept.
                chars[i] = (char) ((c ^ '\u00ff' & key.charAt(i % keyLength)) & '\uFFFF');
            } else {
                // Rotates the byte right by one bit; for example c = 0x03 gives 0x180 | 0x01 =
                // 0x181, masked to 0x81.
                c = (char) (c << 7 | c >> 1);
                c = (char) (c & 255);
                // Mixing in the index i makes equal input characters at different positions give
                // different outputs.
                c = (char) (c + i);
                c = (char) (c & 255);
                c = (char) ((c ^ i) & 255);
                c = (char) ((c + 187) & 255);
                // The two halves share no bits, so ^ acts like |, and this is again a one-bit
                // right rotation.
                c = (char) ((c << 7 & 255 ^ c >> 1 & 255) & 255);
                c = (char) ((c - 69) & 255);
                // Rotates the byte right by three bits within 8 bits.
                c = (char) ((c << 5 & 255 | c >> 3 & 255) & 255);
                c = (char) ((c ^ key.charAt(i % keyLength)) & 255);
                c = (char) (c & 255);
                chars[i] = (char) (c & 255);
            }
        }

        return new String(chars);
    }

    /**
     * The timeout is clamped: 200 becomes 500, 30000 becomes 10000, and 3000 is kept as it is.
     */
    public HttpClient(Context context, String url, int timeout) {
        // The timeout is kept between 500 and 10000 ms.
        if (timeout < 10000) {
            if (timeout < 500) {
                timeout = 500;
            }
        } else {
            timeout = 10000;
        }

        this.context = context;
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Result codes: 1000 when no payload is built, 1003 for an invalid URL, 1002 for an
     * unparseable reply, the server's code when it is not 200, 1005 when decryption yields
     * nothing, and 201 with the Base64 request when the post fails or returns nothing.
     */
    public Result fetch(
            String deviceId,
            String serial,
            String appId,
            String appSecret,
            boolean collectWifiInfo,
            boolean collectLocationInfo,
            boolean collectCallState) {
        byte[] payload = null;
        // A null context or empty appId skips payload building, which leads to code 1000.
        if (this.context != null && !TextUtils.isEmpty(appId)) {
            payload =
                    com.netease.mobsec.xs.poly.PayloadCrypto.buildPayload(
                            this.context, deviceId, serial, appId, appSecret,
                            collectWifiInfo, collectLocationInfo, collectCallState);
        }

        if (payload != null && payload.length > 0) {
            try {
                if (!IoUtils.isValidUrl(this.url)) {
                    return Result.fromCode(1003);
                }

                String response = this.postData(this.url, this.timeout, payload);
                if (TextUtils.isEmpty(response)) {
                    // Flag 10 is Base64.URL_SAFE | Base64.NO_WRAP, so the payload comes back
                    // URL-safe on one line.
                    return new Result(201, Base64.encodeToString(payload, 10));
                }

                JSONObject json = new JSONObject(response);
                // getInt throws JSONException when the field is missing or not numeric, and the
                // catch below maps that to 1002.
                int code =
                        json.getInt(decodeString(new char[] {'\u0010', '=', '\u00ea', '\u0092'}, ""));
                if (code != 200) {
                    return new Result(code, "");
                }

                // The field must be a JSON object; its serialized text is what gets decrypted.
                String data =
                        json.getJSONObject(
                                        decodeString(new char[] {'u', '\u009e', '}', 'w'}, ""))
                                .toString();
                String decrypted = null;
                if (this.context != null && !data.isEmpty()) {
                    decrypted =
                            com.netease.mobsec.xs.poly.PayloadCrypto
                                    .decryptPayload(this.context, data);
                }

                String message = "";
                // An empty decryption replaces the 200 status with 1005 and leaves the message
                // empty.
                if (TextUtils.isEmpty(decrypted)) {
                    code = 1005;
                } else {
                    message = decrypted;
                }

                return new Result(code, message);
            } catch (JSONException e) {
                return Result.fromCode(1002);
            } catch (Exception e) {
                // Falls back to returning the encoded request payload.
            }

            // Reached only after an exception other than JSONException.
            return new Result(201, Base64.encodeToString(payload, 10));
        } else {
            return Result.fromCode(1000);
        }
    }

    /**
     * Posts the body and returns the decoded reply only on HTTP 200; any other status or any
     * exception gives null, which fetch treats as an empty reply.
     */
    public final String postData(String address, int timeoutMillis, byte[] body) {
        String response = null;
        HttpURLConnection connection = null;

        try {
            // Proxy.NO_PROXY makes a direct connection that ignores the device's proxy settings.
            connection = (HttpURLConnection) (new URL(address)).openConnection(Proxy.NO_PROXY);
            if (connection instanceof HttpsURLConnection) {
                SSLContext sslContext = SSLContext.getInstance(decodeString(new char[]{}, ""));
                // Null key and trust managers make the context use the platform defaults.
                sslContext.init(null, null, new SecureRandom());
                ((HttpsURLConnection) connection)
                        .setSSLSocketFactory(sslContext.getSocketFactory());
            }

            connection.setRequestMethod(decodeString(new char[]{}, ""));
            connection.setRequestProperty(
                    decodeString(new char[]{}, ""),
                    decodeString(new char[]{}, ""));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setUseCaches(false);
            // Fixed-length streaming sends a Content-Length header and writes the body without
            // buffering it all first.
            connection.setFixedLengthStreamingMode(body.length);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(body);
            outputStream.flush();
            outputStream.close();
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                String charset = decodeString(new char[] {}, "");
                if (inputStream != null) {
                    // The body is only read when the charset name is not blank.
                    boolean blank = true;
                    for (int i = 0; i < charset.length(); i++) {
                        if (!Character.isWhitespace(charset.charAt(i))) {
                            blank = false;
                            break;
                        }
                    }

                    if (!blank) {
                        try {
                            // An unsupported charset leaves response null.
                            response = new String(IoUtils.readFully(inputStream), charset);
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on every path, including the
                // early null return.
                connection.disconnect();
            }
        }

        return response;
    }
}
