/*
 * Holds the settings a crypto scheme is built from: an environment, an Android Context, a public
 * key string and a remote attestation policy. Values are gathered on the mutable Builder returned
 * by newBuilder() and copied once into final fields by build(), so a built instance does not
 * change afterwards.
 */
package com.lorvirel.crypto.entity;

import android.content.Context;

import androidx.annotation.Keep;

import com.lorvirel.crypto.enums.EnvironmentType;
import com.lorvirel.crypto.enums.RemoteAttestationType;

@Keep
public class ConfigureEntity {

    private final EnvironmentType environmentType;
    private final Context context;
    private final String publicKey;

    private final RemoteAttestationType remoteAttestationType;

    /**
     * Copies the builder's current values; any setter that was never called leaves its field null,
     * and later changes to the builder do not reach this instance.
     */
    private ConfigureEntity(Builder builder) {
        environmentType = builder.environmentType;
        context = builder.context;
        publicKey = builder.publicKey;
        remoteAttestationType = builder.remoteAttestationType;
    }

    public Context getContext() {
        return context;
    }

    public EnvironmentType getEnvironmentType() {
        return environmentType;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public RemoteAttestationType getRemoteAttestationType() {
        return remoteAttestationType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Keep
    public static final class Builder {

        private EnvironmentType environmentType;
        private Context context;
        private String publicKey;
        private RemoteAttestationType remoteAttestationType;

        /**
         * Can be called more than once; each call makes a separate instance holding the values set
         * so far, and no field is validated here.
         */
        public ConfigureEntity build() {
            return new ConfigureEntity(this);
        }

        public Builder setContext(Context val) {
            context = val;
            return this;
        }

        public Builder setEnvironment(EnvironmentType val) {
            environmentType = val;
            return this;
        }

        public Builder setPublicKey(String val) {
            publicKey = val;
            return this;
        }

        public Builder setRemoteAttestationType(RemoteAttestationType val) {
            remoteAttestationType = val;
            return this;
        }
    }
}
