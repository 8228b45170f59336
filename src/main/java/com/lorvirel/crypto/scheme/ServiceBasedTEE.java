/*
 * Implements AndesCryptoKit by turning caller-supplied cipher material into cipher engines, using
 * the public key from the configuration. The constructor requires that key and then runs
 * SdkBootstrap.init. Each factory method asks CipherMaterialFactory for a key and an IV, plus an
 * AAD for the trans engine, and then builds the matching engine. The GCM engine uses KEYSTORE-type
 * material, while the file and trans engines use SE-type material created against the given
 * stream. Each factory returns null when no material is produced.
 */
package com.lorvirel.crypto.scheme;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.lorvirel.crypto.api.AndesCryptoKit;
import com.lorvirel.crypto.engine.EngineAesGCMCipher;
import com.lorvirel.crypto.engine.EngineFileCipher;
import com.lorvirel.crypto.engine.EngineTransCipher;
import com.lorvirel.crypto.entity.ConfigureEntity;
import com.lorvirel.crypto.entity.CipherMaterial;
import com.lorvirel.crypto.enums.EncryptKeyType;
import com.lorvirel.crypto.exception.AuthException;
import com.lorvirel.crypto.exception.SeException;
import com.lorvirel.crypto.util.CipherMaterialFactory;
import com.lorvirel.crypto.util.LogUtils;
import com.lorvirel.crypto.util.SdkBootstrap;

import java.io.IOException;
import java.io.InputStream;

@Keep
@RequiresApi(api = Build.VERSION_CODES.M)
public final class ServiceBasedTEE implements AndesCryptoKit {
    private static final String TAG = ServiceBasedTEE.class.getSimpleName();
    private final String mPublicKey;

    /**
     * A missing or empty public key fails construction with AuthException before SdkBootstrap.init
     * runs.
     */
    public ServiceBasedTEE(ConfigureEntity configure) throws AuthException {
        if (TextUtils.isEmpty(configure.getPublicKey())) {
            LogUtils.error(TAG,"init","public key is null!");
            throw new AuthException("public key is null!");
        }
        mPublicKey = configure.getPublicKey();
        SdkBootstrap.init();
    }

    @Override
    public EngineAesGCMCipher newEngineAesGCMCipher(byte[] inputCipherMaterial) throws IOException {
        CipherMaterial cipherMaterial = null;
        // An SeException here is only printed and leaves cipherMaterial null, so the method
        // returns null instead of throwing.
        try {
            cipherMaterial = CipherMaterialFactory.createMaterial(EncryptKeyType.KEYSTORE,mPublicKey, inputCipherMaterial);
        } catch (SeException e) {
            e.printStackTrace();
        }
        if (cipherMaterial == null) {
            LogUtils.error(TAG,"newEngineAesGCMCipher","cipher material is null!");
            return null;
        }
        // The key comes before the IV here, whereas the file and trans engines are given the IV
        // first.
        return new EngineAesGCMCipher(cipherMaterial.getKey(),cipherMaterial.getIv());
    }

    @Override
    public EngineFileCipher newEngineFileCipher(int cipherMode, byte[] inputCipherMaterial, InputStream inputStream, int chunkSize) throws IOException, SeException {
        // File material is always requested with enableHash set to false. An SeException here reaches
        // the caller, and a null material gives a null engine.
        CipherMaterial cipherMaterial = CipherMaterialFactory.createStreamMaterial(EncryptKeyType.SE,mPublicKey, cipherMode, inputCipherMaterial, inputStream, false);
        if (cipherMaterial == null) {
            LogUtils.error(TAG,"newEngineFileCipher","cipher material is null!");
            return null;
        }
        return new EngineFileCipher(cipherMode,cipherMaterial.getIv(),cipherMaterial.getKey(),inputStream,chunkSize);
    }

    @Override
    public EngineTransCipher newEngineTransCipher(int cipherMode, byte[] inputCipherMaterial, InputStream inputStream, boolean enableHash) throws IOException, SeException {
        // Unlike the file engine, this one passes the caller's enableHash both to material
        // creation and to the engine.
        CipherMaterial cipherMaterial = CipherMaterialFactory.createStreamMaterial(EncryptKeyType.SE,mPublicKey, cipherMode, inputCipherMaterial, inputStream, enableHash);
        EngineTransCipher engineTransCipher = null;
        if (cipherMaterial == null) {
            LogUtils.error(TAG,"newEngineTransCipher","cipher material is null!");
            return null;
        }

        // UnsupportedOperationException is rethrown to the caller; any other construction failure
        // is printed and logged, and null is returned.
        try {
            engineTransCipher = new EngineTransCipher(cipherMode,
                    cipherMaterial.getIv(),
                    cipherMaterial.getKey(),
                    cipherMaterial.getAad(),
                    inputStream,
                    enableHash);
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"newEngineTransCipher","new Engine failed!");
        }
        return engineTransCipher;
    }
}
