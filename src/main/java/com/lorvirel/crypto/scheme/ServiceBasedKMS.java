/*
 * Implements the crypto kit with REE-type material: the constructor requires a non-empty public
 * key from the configuration and keeps it, and each factory passes that key with
 * EncryptKeyType.REE to CipherMaterialFactory before building an AES-GCM, file or transfer engine
 * from the returned key, material and, for transfer, IV. Material errors are printed, logged and
 * reported as a null engine, so within this class only the constructor throws AuthException.
 */
package com.lorvirel.crypto.scheme;

import android.os.Build;
import android.text.TextUtils;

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

import java.io.IOException;
import java.io.InputStream;

@Keep
@RequiresApi(api = Build.VERSION_CODES.M)
public final class ServiceBasedKMS implements AndesCryptoKit {

    private static final String TAG = ServiceBasedKMS.class.getSimpleName();

    /**
     * Set once in the constructor and passed to every material request; it is neither null nor
     * empty after construction.
     */
    private final String mPublicKey;

    public ServiceBasedKMS(@NonNull ConfigureEntity configure) throws AuthException {
        super();
        // TextUtils.isEmpty rejects both null and an empty string, so without a key construction
        // fails before any engine can be requested.
        if (TextUtils.isEmpty(configure.getPublicKey())) {
            LogUtils.error(TAG, "init", "public key is null!");
            throw new AuthException("public key is null!");
        }
        mPublicKey = configure.getPublicKey();
    }

    @Override
    public EngineAesGCMCipher newEngineAesGCMCipher(byte[] cipherMaterial) throws IOException {

        CipherMaterial internalCipherMaterial;
        try {
            // 服务管控-密钥管理-非可信流程
            internalCipherMaterial = CipherMaterialFactory.createAesGcmMaterial(EncryptKeyType.REE, mPublicKey, cipherMaterial);
        } catch (SeException e) {
            // The SeException is swallowed after printing; the null check below then logs and
            // returns null.
            e.printStackTrace();
            internalCipherMaterial = null;
        }

        if (internalCipherMaterial == null) {
            LogUtils.error(TAG, "newEngineAesGCMCipher", "cipher material is null!");
            return null;
        }

        // Argument order is key then material, the reverse of the file and transfer engine
        // constructors.
        return new EngineAesGCMCipher(internalCipherMaterial.getKey(), internalCipherMaterial.getMaterial());
    }

    @Override
    public EngineFileCipher newEngineFileCipher(int cipherMode, byte[] cipherMaterial, InputStream inputStream, int chunkSize) throws IOException {
        // File material is always requested with enableHash false, while the transfer path
        // forwards the caller's flag.
        CipherMaterial internalCipherMaterial;
        try {
            // 服务管控-密钥管理-非可信流程
            internalCipherMaterial = CipherMaterialFactory.createStreamMaterial(EncryptKeyType.REE, mPublicKey, cipherMode, cipherMaterial, inputStream, false);
        } catch (SeException e) {
            e.printStackTrace();
            internalCipherMaterial = null;
        }

        if (internalCipherMaterial == null) {
            LogUtils.error(TAG, "newEngineFileCipher", "cipher material is null!");
            return null;
        }

        // chunkSize, and the same inputStream that was given to the factory, both go to the engine
        // unchecked.
        return new EngineFileCipher(cipherMode, internalCipherMaterial.getMaterial(), internalCipherMaterial.getKey(), inputStream, chunkSize);
    }

    @Override
    public EngineTransCipher newEngineTransCipher(int cipherMode, byte[] cipherMaterial, InputStream inputStream, boolean enableHash) throws IOException {

        CipherMaterial internalCipherMaterial;
        try {
            // 服务管控-密钥管理-非可信流程
            internalCipherMaterial = CipherMaterialFactory.createStreamMaterial(EncryptKeyType.REE, mPublicKey, cipherMode, cipherMaterial, inputStream, enableHash);
        } catch (SeException e) {
            e.printStackTrace();
            internalCipherMaterial = null;
        }

        if (internalCipherMaterial == null) {
            LogUtils.error(TAG, "newEngineTransCipher", "cipher material is null!");
            return null;
        }

        // UnsupportedOperationException leaves the method unchanged; any other exception from the
        // engine constructor, IOException included, is printed and logged, and control reaches the
        // final return null.
        try {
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
