/*
 * Implements the crypto kit with KEYSTORE-type material: each factory asks CipherMaterialFactory
 * for material with EncryptKeyType.KEYSTORE and no public key, then builds an AES-GCM, file or
 * transfer engine from the returned key, serialized material and, for transfer, IV. An SeException
 * while building material is printed and logged, and the factory returns a null engine instead of
 * throwing.
 */
package com.lorvirel.crypto.scheme;

import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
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
public final class ServiceBasedDevice implements AndesCryptoKit {

    private static final String TAG = ServiceBasedDevice.class.getSimpleName();

    /**
     * Each new instance calls SdkBootstrap.init() before any of its factory methods can be used.
     */
    public ServiceBasedDevice(@NonNull ConfigureEntity configure) throws AuthException {
        super();
        SdkBootstrap.init();
    }

    @Override
    public EngineAesGCMCipher newEngineAesGCMCipher(byte[] cipherMaterial) throws IOException {
        CipherMaterial internalCipherMaterial;
        try {
            // A null public key goes with the KEYSTORE type; an SeException is printed and mapped
            // to null, so the caller sees only a null engine.
            internalCipherMaterial = CipherMaterialFactory.createAesGcmMaterial(EncryptKeyType.KEYSTORE, null, cipherMaterial);
        } catch (SeException e) {
            e.printStackTrace();
            internalCipherMaterial = null;
        }

        if (internalCipherMaterial == null) {
            LogUtils.error(TAG, "newEngineAesGCMCipher", "cipher material is null!");
            return null;
        }

        // Key comes first here, while the file and transfer engines take material before key.
        return new EngineAesGCMCipher(internalCipherMaterial.getKey(), internalCipherMaterial.getMaterial());
    }

    @Override
    public EngineFileCipher newEngineFileCipher(int cipherMode, byte[] cipherMaterial, InputStream inputStream, int chunkSize) throws IOException {
        CipherMaterial internalCipherMaterial;
        try {
            // enableHash is fixed to false for file material, while the transfer path forwards the
            // caller's flag; the same inputStream also goes to the engine.
            internalCipherMaterial = CipherMaterialFactory.createStreamMaterial(EncryptKeyType.KEYSTORE, null, cipherMode, cipherMaterial, inputStream, false);
        } catch (SeException e) {
            e.printStackTrace();
            internalCipherMaterial = null;
        }

        if (internalCipherMaterial == null) {
            LogUtils.error(TAG, "newEngineFileCipher", "cipher material is null!");
            return null;
        }

        // chunkSize is passed through unchecked.
        return new EngineFileCipher(cipherMode, internalCipherMaterial.getMaterial(), internalCipherMaterial.getKey(), inputStream, chunkSize);
    }

    @Override
    public EngineTransCipher newEngineTransCipher(int cipherMode, byte[] cipherMaterial, InputStream inputStream, boolean enableHash) throws IOException {
        CipherMaterial internalCipherMaterial;
        try {
            internalCipherMaterial = CipherMaterialFactory.createStreamMaterial(EncryptKeyType.KEYSTORE, null, cipherMode, cipherMaterial, inputStream, enableHash);
        } catch (SeException e) {
            e.printStackTrace();
            internalCipherMaterial = null;
        }

        if (internalCipherMaterial == null) {
            LogUtils.error(TAG, "newEngineTransCipher", "cipher material is null!");
            return null;
        }

        try {
            // The transfer engine also needs the IV that came with the material.
            return new EngineTransCipher(cipherMode, internalCipherMaterial.getMaterial(), internalCipherMaterial.getKey(), internalCipherMaterial.getIv(), inputStream, enableHash);
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "newEngineTransCipher", "new Engine failed!");
        }

        return null;
    }

}
