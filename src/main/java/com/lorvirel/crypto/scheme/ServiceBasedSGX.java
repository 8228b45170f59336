/*
 * Implements the crypto kit by building its own protobuf CipherMaterialV2: a new random key is
 * encrypted twice, once with RSA under the configured public key as the server copy and once with
 * KeystoreHelper as the client copy, and a random 16-byte IV is added. Engines always receive the
 * wrapped serialized material and, except for a freshly generated transfer key, a key recovered by
 * decrypting the client copy. On file and transfer encryption the attestation policy decides
 * whether a fresh nonce is attached, and the FIRST_TIME policy depends on a shared volatile flag
 * that the decrypt paths clear once they parse material whose attestation status is 0.
 */
package com.lorvirel.crypto.scheme;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.lorvirel.crypto.api.AndesCryptoKit;
import com.lorvirel.crypto.engine.EngineAesGCMCipher;
import com.lorvirel.crypto.engine.EngineFileCipher;
import com.lorvirel.crypto.engine.EngineTransCipher;
import com.lorvirel.crypto.entity.ConfigureEntity;
import com.lorvirel.crypto.enums.RemoteAttestationType;
import com.lorvirel.crypto.exception.AuthException;
import com.lorvirel.crypto.proto.AndesCryptoKitProto;
import com.lorvirel.crypto.util.CipherMaterialFactory;
import com.lorvirel.crypto.util.CryptoUtils;
import com.lorvirel.crypto.util.LogUtils;
import com.lorvirel.crypto.util.KeystoreHelper;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;

@Keep
public final class ServiceBasedSGX implements AndesCryptoKit {

    private static final String TAG = ServiceBasedSGX.class.getSimpleName();

    /**
     * Non-empty after construction; used only to RSA-encrypt new keys in createCipherMaterial.
     */
    private final String mPublicKey;

    private final RemoteAttestationType mRemoteAttestationType;

    /**
     * Starts true and only ever changes to false, in changeIsFirstRemoteAttestation; volatile
     * makes that change visible across threads sharing this instance.
     */
    private volatile boolean isFirstRemoteAttestation = true;

    public ServiceBasedSGX(@NonNull ConfigureEntity configure) throws AuthException {
        super();
        if (TextUtils.isEmpty(configure.getPublicKey())) {
            LogUtils.error(TAG, "init", "public key is null!");
            throw new AuthException("public key is null!");
        }
        // A missing policy is rejected too, because isNeedAttestation switches on it and a switch
        // on a null enum throws NullPointerException.
        if (configure.getRemoteAttestationType() == null) {
            LogUtils.error(TAG, "init", "remoteAttestationType is null!");
            throw new AuthException("remoteAttestationType is null!");
        }

        mPublicKey = configure.getPublicKey();
        mRemoteAttestationType = configure.getRemoteAttestationType();
    }

    /**
     * Runs after decrypt-side parsing: it returns early for null material or an already cleared
     * flag, and clears the flag only when the attestation status is 0, so under FIRST_TIME any
     * other status keeps nonces being attached on later encryptions.
     */
    private void changeIsFirstRemoteAttestation(AndesCryptoKitProto.CipherMaterialV2 cipherMaterial) {
        if (cipherMaterial == null) {
            return;
        }

        if (!isFirstRemoteAttestation) {
            return;
        }

        AndesCryptoKitProto.RemoteAttestation attestation = cipherMaterial.getRemoteAttestation();
        if (attestation.getStatus() != 0) {
            return;
        }
        isFirstRemoteAttestation = false;
    }

    private AndesCryptoKitProto.CipherMaterialV2 createCipherMaterial(byte[] rawKey, boolean enableHash) {
        // Both copies of the raw key must be produced; if either encryption returns null, no
        // material is built and the calling factory logs and returns null.
        byte[] serverMaterial = CryptoUtils.rsaEncrypt(rawKey, mPublicKey);
        if (serverMaterial == null) {
            LogUtils.error(TAG, "createCipherMaterial", "encrypt key by rsa failed!");
            return null;
        }
        byte[] clientMaterial = KeystoreHelper.getInstance().encrypt(rawKey);
        if (clientMaterial == null) {
            LogUtils.error(TAG, "createCipherMaterial", "encrypt key by keystore failed!");
            return null;
        }

        // Each new material gets 16 fresh random IV bytes; the attestation field is left unset
        // here and added later by the file and transfer paths when needed.
        return AndesCryptoKitProto.CipherMaterialV2.newBuilder()
                .setIv(ByteString.copyFrom(CryptoUtils.randomBytes(16)))
                .setServerMaterial(AndesCryptoKitProto.ServerMaterial.newBuilder()
                        .setRsaCipherDEK(ByteString.copyFrom(serverMaterial)).build())
                .setClientMaterial(AndesCryptoKitProto.ClientMaterial.newBuilder()
                        .setKeystoreCipherDEK(ByteString.copyFrom(clientMaterial)).build())
                .setEnableHash(enableHash).build();
    }

    /**
     * FIRST_TIME asks for a nonce until a decrypt has cleared the flag, EVERY_TIME always asks,
     * and any other policy value never does.
     */
    private boolean isNeedAttestation() {
        switch (mRemoteAttestationType) {
            case FIRST_TIME:
                return isFirstRemoteAttestation;
            case EVERY_TIME:
                return true;
            default:
                return false;
        }
    }

    /**
     * 13 bytes from a secure random source, the size the millisecond-clock text had. Each call
     * returns a fresh, unpredictable nonce.
     */
    private byte[] getNonce() {
        byte[] nonce = new byte[13];
        new SecureRandom().nextBytes(nonce);
        return nonce;
    }


    @Override
    public EngineAesGCMCipher newEngineAesGCMCipher(byte[] cipherMaterial) throws IOException {

        // With no material a new key is generated and wrapped; otherwise the bytes are unwrapped
        // and parsed, and parseFrom throws an IOException on malformed input. This path never
        // attaches a nonce and never touches the attestation flag.
        AndesCryptoKitProto.CipherMaterialV2 internalCipherMaterial = null;
        if (cipherMaterial == null) {
            // 服务管控-密钥管理-数据加密流程
            byte[] rawKey = CryptoUtils.generateKey();
            if (rawKey == null) {
                LogUtils.error(TAG, "newEngineAesGCMCipher", "create key failed!");
                return null;
            }

            internalCipherMaterial = createCipherMaterial(rawKey, false);
        } else {
            // 服务管控-密钥管理-数据解密流程
            internalCipherMaterial = AndesCryptoKitProto.CipherMaterialV2.parseFrom(CipherMaterialFactory.unwrap(cipherMaterial));
        }


        if (internalCipherMaterial == null) {
            LogUtils.error(TAG, "newEngineAesGCMCipher", "cipher material is null!");
            return null;
        }

        //使用KeyStore解密DEK
        byte[] rawKey = KeystoreHelper.getInstance().decrypt(internalCipherMaterial.getClientMaterial().getKeystoreCipherDEK().toByteArray());
        // The engine key comes from decrypting the client copy even when it was just generated, so
        // a keystore failure here yields null in both cases.
        if (rawKey == null) {
            LogUtils.error(TAG, "newEngineAesGCMCipher", "decrypt key failed!");
            return null;
        }
        // Callers receive the same wrapped form that the decrypt branch unwraps.
        return new EngineAesGCMCipher(rawKey, CipherMaterialFactory.wrap(internalCipherMaterial.toByteArray()));
    }


    @Override
    public EngineFileCipher newEngineFileCipher(int cipherMode, byte[] cipherMaterial, InputStream inputStream, int chunkSize) throws IOException {
        AndesCryptoKitProto.CipherMaterialV2 internalCipherMaterial = null;
        // Any mode other than Cipher.ENCRYPT_MODE, such as DECRYPT_MODE, takes the decrypt branch.
        if (cipherMode == Cipher.ENCRYPT_MODE) {
            if (cipherMaterial == null) {
                // 服务管控-密钥管理-数据加密流程
                byte[] rawKey = CryptoUtils.generateKey();
                if (rawKey == null) {
                    LogUtils.error(TAG, "newEngineFileCipher", "create key failed!");
                    return null;
                }
                internalCipherMaterial = createCipherMaterial(rawKey, false);

            } else {
                // Reused material keeps its encrypted key copies, but each encryption replaces the
                // IV with 16 new random bytes.
                AndesCryptoKitProto.CipherMaterialV2 inputCipherMaterial = AndesCryptoKitProto.CipherMaterialV2.parseFrom(CipherMaterialFactory.unwrap(cipherMaterial));
                // 更新加密文件头
                internalCipherMaterial = inputCipherMaterial.toBuilder()
                        .setIv(ByteString.copyFrom(CryptoUtils.randomBytes(16)))
                        .build();
            }
            // The nonce goes into a new RemoteAttestation message that replaces any attestation
            // already in reused material; a null from createCipherMaterial skips this step and is
            // caught by the null check below.
            if (internalCipherMaterial != null && isNeedAttestation()) {
                internalCipherMaterial = internalCipherMaterial.toBuilder().setRemoteAttestation(
                        AndesCryptoKitProto.RemoteAttestation.newBuilder()
                                .setNonce(ByteString.copyFrom(getNonce()))
                                .build()
                ).build();
            }

        } else {
            byte[] inputCipherMaterial;
            if (cipherMaterial == null) {
                // Decrypting needs either wrapped material or a stream to read it from; with
                // neither, the method throws instead of returning null.
                if (inputStream == null) {
                    LogUtils.error(TAG, "newEngineFileCipher", "inputStream and cipherMaterial are null!");
                    throw new IllegalArgumentException("at least one of the inputStream and cipherMaterial must not be null!");
                } else {
                    // The material is read from the input stream itself, and the same stream
                    // object is later handed to the engine.
                    inputCipherMaterial = CipherMaterialFactory.readFromStream(inputStream);
                }
            } else {
                inputCipherMaterial = CipherMaterialFactory.unwrap(cipherMaterial);
            }

            if (inputCipherMaterial == null) {
                LogUtils.error(TAG, "newEngineFileCipher", "decrypt cipherMaterial is null!");
                return null;
            }
            // Parsing may throw an IOException on malformed bytes, and the flag update runs only
            // after a successful parse.
            internalCipherMaterial = AndesCryptoKitProto.CipherMaterialV2.parseFrom(inputCipherMaterial);
            changeIsFirstRemoteAttestation(internalCipherMaterial);
        }

        if (internalCipherMaterial == null) {
            LogUtils.error(TAG, "newEngineFileCipher", "cipher material is null!");
            return null;
        }

        //使用KeyStore解密DEK
        byte[] rawKey = KeystoreHelper.getInstance().decrypt(internalCipherMaterial.getClientMaterial().getKeystoreCipherDEK().toByteArray());
        if (rawKey == null) {
            LogUtils.error(TAG, "newEngineFileCipher", "decrypt key failed!");
            return null;
        }
        // File engines take material before key, the reverse of EngineAesGCMCipher.
        return new EngineFileCipher(cipherMode, CipherMaterialFactory.wrap(internalCipherMaterial.toByteArray()), rawKey, inputStream, chunkSize);
    }


    @Override
    public EngineTransCipher newEngineTransCipher(int cipherMode, byte[] cipherMaterial, InputStream inputStream, boolean enableHash) throws IOException {
        AndesCryptoKitProto.CipherMaterialV2 internalCipherMaterial = null;
        // Stays non-null only when a fresh key is generated in this call, which lets the keystore
        // decrypt below be skipped.
        byte[] rawKey = null;

        if (cipherMode == Cipher.ENCRYPT_MODE) {
            if (cipherMaterial == null) {
                rawKey = CryptoUtils.generateKey();
                if (rawKey == null) {
                    LogUtils.error(TAG, "newEngineTransCipher", "create key failed!");
                    return null;
                }
                // The caller's enableHash is written into the material itself.
                internalCipherMaterial = createCipherMaterial(rawKey, enableHash);
            } else {
                // Reused material gets a new IV, and its enableHash is overwritten with the
                // caller's current flag.
                AndesCryptoKitProto.CipherMaterialV2 inputCipherMaterial = AndesCryptoKitProto.CipherMaterialV2.parseFrom(CipherMaterialFactory.unwrap(cipherMaterial));
                // 更新加密文件头
                internalCipherMaterial = inputCipherMaterial.toBuilder()
                        .setIv(ByteString.copyFrom(CryptoUtils.randomBytes(16)))
                        .setEnableHash(enableHash)
                        .build();
            }
            if (internalCipherMaterial != null && isNeedAttestation()) {
                internalCipherMaterial = internalCipherMaterial.toBuilder().setRemoteAttestation(
                        AndesCryptoKitProto.RemoteAttestation.newBuilder()
                                .setNonce(ByteString.copyFrom(getNonce()))
                                .build()
                ).build();
            }

        } else {
            byte[] inputCipherMaterial;
            if (cipherMaterial == null) {
                if (inputStream == null) {
                    LogUtils.error(TAG, "newEngineTransCipher", "inputStream and cipherMaterial are null!");
                    throw new IllegalArgumentException("at least one of the inputStream and cipherMaterial must not null!");
                } else {
                    inputCipherMaterial = CipherMaterialFactory.readFromStream(inputStream);
                }
            } else {
                inputCipherMaterial = CipherMaterialFactory.unwrap(cipherMaterial);
            }

            if (inputCipherMaterial == null) {
                LogUtils.error(TAG, "newEngineTransCipher", "decrypt cipherMaterial is null!");
                return null;
            }

            // The enableHash stored in the parsed material is not read here; the engine receives
            // the enableHash argument.
            internalCipherMaterial = AndesCryptoKitProto.CipherMaterialV2.parseFrom(inputCipherMaterial);
            changeIsFirstRemoteAttestation(internalCipherMaterial);
        }

        if (internalCipherMaterial == null) {
            LogUtils.error(TAG, "newEngineTransCipher", "cipher material is null!");
            return null;
        }

        //使用KeyStore解密DEK
        if (rawKey == null) {
            // Runs only when no key was generated in this call, that is for reused encryption
            // material and for every decrypt.
            rawKey = KeystoreHelper.getInstance().decrypt(internalCipherMaterial.getClientMaterial().getKeystoreCipherDEK().toByteArray());
        }

        if (rawKey == null) {
            LogUtils.error(TAG, "newEngineTransCipher", "decrypt key failed!");
            return null;
        }

        try {
            // The IV passed is the one stored in the material, so a decrypting engine uses the IV
            // recorded when the data was encrypted.
            return new EngineTransCipher(cipherMode, CipherMaterialFactory.wrap(internalCipherMaterial.toByteArray()), rawKey, internalCipherMaterial.getIv().toByteArray(), inputStream, enableHash);
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "newEngineTransCipher", "new Engine failed!");
        }
        return null;
    }


}
