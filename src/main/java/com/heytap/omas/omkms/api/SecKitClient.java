/*
 * Signs, verifies, encrypts and decrypts business data, sending each call through a ticket manager
 * that is chosen when the client is initialized. init validates its input, stores the country code
 * on the NetworkManager singleton and runs initClient. initClient picks a manager by auth mode,
 * opens a session and records the outcome in mClientInitInfo as either a session-key client or a
 * "WB" client. Each crypto operation refuses the main thread and needs that recorded state, so
 * init must succeed first. encrypt and macSign also renew an expired session by running initClient
 * again.
 */
package com.heytap.omas.omkms.api;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.heytap.omas.core.crypto.BusinessCryptoFactory;
import com.heytap.omas.core.crypto.BusinessMac;
import com.heytap.omas.core.log.OmkmsLogger;
import com.heytap.omas.omkms.data.AuthParamSpec;
import com.heytap.omas.omkms.data.InitParamData;
import com.heytap.omas.omkms.data.InitParamSpec;
import com.heytap.omas.omkms.data.SessionInitResult;
import com.heytap.omas.omkms.data.SessionTicketBuilder;
import com.heytap.omas.omkms.exception.AuthenticationException;
import com.heytap.omas.omkms.exception.NoSuchAlgorithmException;
import com.heytap.omas.omkms.exception.NoSuchPaddingException;
import com.heytap.omas.omkms.exception.NotAllowMainThreadException;
import com.heytap.omas.omkms.feature.CertsSessionTicketManager;
import com.heytap.omas.omkms.feature.SessionTicketManager;
import com.heytap.omas.omkms.feature.WhiteBoxSessionTicketManager;
import com.heytap.omas.omkms.network.NetworkManager;
import com.heytap.omas.proto.Omkms3;

import java.util.Objects;

import ticket.TicketUtils;

/**
 * Init state lives in instance fields that are read and replaced without locking, so each instance
 * needs its own successful init. The ticket managers themselves come from getInstance and are
 * shared.
 */
@Keep
/**
 * 该类是Omkms-sdk的核心类，由该类承载所有操作接口。
 * 所有耗时接口均不能在主线程调用。
 */
public final class SecKitClient {

    private static final String TAG = "SecKitClient";
    /**
     * Outcome of the last successful init: the InitParamData used and the key type, which is
     * TYPE_SESSION or "WB". It stays null until genClientInitResult assigns it, and an init that
     * throws before that point leaves the previous value in place.
     */
    private ClientInitInfo mClientInitInfo;
    /**
     * Set by initClient from the auth mode before the session is opened, so it can already point
     * to the new mode's manager when that init later throws.
     */
    private SessionTicketManager mSessionTicketManager;
    private volatile boolean isInitializing = false;
    /**
     * Key type that marks a working service session; any other recorded type makes
     * checkClientSessionTicket build a "WB" ticket.
     */
    private static final String TYPE_SESSION = "SessionKey";

    /**
     * Server result codes that genClientInitResult treats specially: 16 fails in both auth modes,
     * while 36 and 37 fail "WB" mode instead of letting it fall back.
     */
    private static final class ErrorCodes {
        public static final int keyTableInvalidCode = 36;

        public static final int keyTableExpiredCode = 37;

        public static final int appNotFoundCode = 16;

        public static final int codeThirteen = 13;

        public static final int codeFourteen = 14;

        public static final int codeFifteen = 15;

    }


    /**
     * get sdk version
     * @return sdk version
     */
    public static String getSdkVersion() {
        // Fixed string; needs no init and may be called on any thread.
        return "1.5.6";
    }

    @NonNull
    public byte[] macSign(Context context, byte[] payload) throws AuthenticationException, NotAllowMainThreadException {
        // The thread check runs before the argument checks, so a call from the main thread fails
        // even when its arguments are also bad.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new NotAllowMainThreadException("Cannot run this method on mainThread,this method is a long time-consuming api.");
        }
        if (context == null) {
            OmkmsLogger.error(TAG, "macSign: Parameter invalid context cannot be null.");
            throw new IllegalArgumentException("Parameter invalid context cannot be null.");
        }
        if (payload == null || payload.length == 0) {
            OmkmsLogger.error(TAG, "macSign: Parameter invalid,metaData cannot be null or length == 0.");
            throw new IllegalArgumentException("Parameter invalid,metaData cannot be null or length == 0.");
        }
        // May re-initialize the client when the session window has passed, and throws
        // AuthenticationException when init has not succeeded.
        SessionTicketBuilder ticketBuilder =
                checkClientSessionTicket(context);
        // The signature comes back as a String and is returned as its default-charset bytes; a
        // null from businessMacSign gives null here.
        String signData = BusinessMac.businessMacSign(context,
                ticketBuilder, payload, mSessionTicketManager);
        if (signData == null) {
            OmkmsLogger.error(TAG, "macSign: businessMacSign fail.");
            return null;
        }
        return signData.getBytes();
    }

    /**
     * 该方法使用业务数据签名。
     * 警告：不要在main thread而要在工作线程调用以下使用网络的任何API。
     *
     * @param context     上下文环境
     * @param metaData    关联数据
     * @param transaction 业务关联数据，当前未使用
     * @return 返回签名结果，结果为 String 的 byte[] 形式
     * @throws AuthenticationException    身份未验证时抛出此异常
     * @throws NotAllowMainThreadException 禁止主线程调用此API时抛出此异常
     */
    @NonNull
    public byte[] macSign(Context context, byte[] metaData, String transaction) throws AuthenticationException,
            NotAllowMainThreadException {
        // transaction is ignored; the call behaves exactly like the two-argument macSign.
        return macSign(context, metaData);
    }

    /**
     * Only logs the running SDK level and throws nothing, so init never stops here.
     */
    private void checkApiSupport() throws AuthenticationException {
        OmkmsLogger.info(TAG, "checkApiSupport: current android api version:" + Build.VERSION.SDK_INT);
        OmkmsLogger.info(TAG, "checkApiSupport: current android api version:" + Build.VERSION.SDK_INT);
    }

    /**
     * Builds the ticket for encrypt and macSign. In session-key mode it fetches the service
     * session info. If TicketUtils finds that info's begin/end window invalid, it runs
     * updateTicket and then reads the recorded state again, because re-init may have fallen back
     * to "WB". Missing session info in session-key mode throws AuthenticationException. In any
     * other mode it returns a plain "WB" ticket. Every path adds the InitParamData that is current
     * after any refresh.
     */
    @NonNull
    private SessionTicketBuilder checkClientSessionTicket(Context context) throws AuthenticationException, NotAllowMainThreadException {
        SessionTicketBuilder.Builder builder = null;
        // Rejects use before init, and also guards the mClientInitInfo dereferences below.
        checkClientState();
        if (TYPE_SESSION.equals(mClientInitInfo.sessionKeyType)) {
            Omkms3.ServiceSessionInfo fetchedInfo = mSessionTicketManager.fetchServiceSessionInfo(context, mClientInitInfo.initParamData.getSpec());
            // A session-key client without session info is treated as uninitialized rather than
            // quietly switched to "WB".
            if (TYPE_SESSION.equals(mClientInitInfo.sessionKeyType) && fetchedInfo == null) {
                OmkmsLogger.error(TAG, "checkClientState: init key type is SessionKey while serviceSessionInfo is null,this should not take place always.");
                throw new AuthenticationException("SecKitClient not initialized.");
            }
            if (!TicketUtils.isTicketValid(context,
                    fetchedInfo.getBeginTime(),
                    fetchedInfo.getEndTime())) {
                OmkmsLogger.info(TAG, "macSign: session ticket time expired,will update session ticket.");
                // updateTicket replaces mClientInitInfo, so the key type is read again below
                // instead of reusing the branch already taken.
                updateTicket(context);
                checkClientState();
                // Re-init fell back to "WB", for example after a non-zero server code in "WB" auth
                // mode, so no session info is attached.
                if (!TYPE_SESSION.equals(mClientInitInfo.sessionKeyType)) {
                    builder = SessionTicketBuilder.builder().sessionKeyType("WB");
                } else {
                    // Fetched again because the info read before the refresh failed the time
                    // check.
                    fetchedInfo = mSessionTicketManager.fetchServiceSessionInfo(context, mClientInitInfo.initParamData.getSpec());
                    if (TYPE_SESSION.equals(mClientInitInfo.sessionKeyType) && fetchedInfo == null) {
                        OmkmsLogger.error(TAG, "checkClientState: init key type is SessionKey while serviceSessionInfo is null,this should not take place always.");
                        throw new AuthenticationException("SecKitClient not initialized.");
                    }
                    builder = SessionTicketBuilder
                            .builder()
                            .serviceSessionInfo(fetchedInfo)
                            .sessionKeyType(TYPE_SESSION);
                }
            } else {
                builder = SessionTicketBuilder
                        .builder()
                        .serviceSessionInfo(fetchedInfo)
                        .sessionKeyType(TYPE_SESSION);
            }
        } else {
            builder = SessionTicketBuilder.builder().sessionKeyType("WB");
        }
        // initParamData is read here, after any refresh, so the ticket matches the current init
        // state.
        return builder.initParamData(mClientInitInfo.initParamData).
                build();
    }

    /**
     * Throws unless init recorded an InitParamData that carries a spec; a recorded key type of
     * "NOT ALLOW" is rejected the same way.
     */
    private void checkClientState() throws AuthenticationException {
        if (mClientInitInfo == null ||
                mClientInitInfo.initParamData == null ||
                mClientInitInfo.initParamData.getSpec() == null ||
                "NOT ALLOW".equals(mClientInitInfo.sessionKeyType)) {
            throw new AuthenticationException("SecKitClient not initialized.");
        }
    }

    /**
     * Turns the server's init result into mClientInitInfo or an AuthenticationException. Code 0
     * records a session-key client, and its info is non-null because initClient replaces a missing
     * one with code 1009. In "CERTS" mode every other code throws. In the other mode, 16, 36 and
     * 37 throw and any other code downgrades to "WB". For example, code 1009 records ("WB", null
     * info), which ClientInitInfo accepts because info is required only for the session-key type.
     */
    @NonNull
    private void genClientInitResult(@NonNull InitParamData initParamData,
                                     @NonNull SessionInitResult sessionInitResult, Omkms3.ServiceSessionInfo info) throws AuthenticationException {
        if ("CERTS".equals(initParamData.getSpec().getAuthMode())) {
            switch (sessionInitResult.getCode()) {
                case 0:
                    mClientInitInfo = new ClientInitInfo(initParamData, TYPE_SESSION, info);
                    break;
                case ErrorCodes.appNotFoundCode:
                    throw new AuthenticationException("Fatal error,cannot init,this app name not found:" +
                            new String(initParamData.getSpec().getAppName()) +
                            ",server code:" + sessionInitResult.getCode());
                default:
                    throw new AuthenticationException("Fatal error,cannot init,code:" + sessionInitResult.getCode());
            }
        } else {
            switch (sessionInitResult.getCode()) {
                case 0:
                    mClientInitInfo = new ClientInitInfo(initParamData, TYPE_SESSION, info);
                    break;
                case ErrorCodes.appNotFoundCode:
                    throw new AuthenticationException("Fatal error,cannot init,this app name not found:" +
                            new String(initParamData.getSpec().getAppName()) +
                            ",server code:" + sessionInitResult.getCode());
                case ErrorCodes.keyTableInvalidCode:
                case ErrorCodes.keyTableExpiredCode:
                    //WB key表已失效，不能再使用
                    throw new AuthenticationException("Fatal error,cannot init,this WB key table so file cannot use anymore," +
                            " server code:" + sessionInitResult.getCode());
                default:
                    OmkmsLogger.error(TAG, "genInitSessionTicketResult: " +
                            " something wrong occur, can downgrade to wb mode, code:" + sessionInitResult.getCode());
                    mClientInitInfo = new ClientInitInfo(initParamData, "WB", info);
                    break;
            }
        }
        // Reached only after mClientInitInfo was just assigned, since every other branch throws.
        OmkmsLogger.info(TAG, "genClientInitResult: " + mClientInitInfo.sessionKeyType);
    }

    /**
     * Selects the ticket manager and InitParamData by the spec's auth mode, opens a session and
     * passes the result to genClientInitResult. Only "WB" and "CERTS" are accepted; any other mode
     * throws IllegalStateException before any field changes.
     */
    private void initClient(Context context,
                            AuthParamSpec spec) throws AuthenticationException {
        SessionInitResult sessionInitResult;
        InitParamData initParamData;
        Omkms3.ServiceSessionInfo fetchedInfo = null;
        if (context == null || spec == null) {
            OmkmsLogger.error(TAG, "initClient: parameters invalid,context:" + context + ",pramSpec:" + spec);
            throw new IllegalArgumentException("Parameters invalid,any of parameters cannot be null.");
        }
        //Create different TicketManager selectively according to authentication mode
        switch (spec.getAuthMode()) {
            case "WB":
                // In "WB" mode the user is verified first, and a null result aborts before the
                // manager is replaced.
                initParamData = TicketUtils.verifyWhiteBoxUser(context, spec);
                if (initParamData == null) {
                    throw new AuthenticationException("The identity verification of the white box user failed.");
                }
                mSessionTicketManager = WhiteBoxSessionTicketManager.getInstance();
                break;
            case "CERTS":
                mSessionTicketManager = CertsSessionTicketManager.getInstance();
                // In "CERTS" mode the InitParamData is built straight from the spec with no
                // verification step.
                initParamData = InitParamData.from(spec).build();
                break;
            default:
                throw new IllegalStateException("Always should not take place here. Unexpected value: " + spec.getAuthMode());
        }
        sessionInitResult = mSessionTicketManager.initSession(context, initParamData);
        // Session info is fetched only after a zero code; otherwise it stays null and
        // genClientInitResult decides by the code alone.
        if (sessionInitResult.getCode() == 0) {
            fetchedInfo = mSessionTicketManager.fetchServiceSessionInfo(context, spec);
            if (fetchedInfo == null) {
                OmkmsLogger.error(TAG, "initClient: service ticket is null,should not take place always.");
                // A success without session info is rewritten to code 1009 so it cannot be
                // recorded as a session-key client. In "CERTS" mode that code throws, and in "WB"
                // mode it downgrades to "WB".
                sessionInitResult = SessionInitResult.builder().code(1009).build();
            }
        }
        genClientInitResult(initParamData, sessionInitResult, fetchedInfo);
    }

    /**
     * Re-initializes from the spec recorded by the last successful init, which repeats
     * initClient's whole session setup. A prior init is required.
     */
    private void updateTicket(Context context)
            throws NotAllowMainThreadException, AuthenticationException {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new NotAllowMainThreadException("Cannot run this method on mainThread,this method is a long time-consuming api.");
        }
        if (context == null) {
            OmkmsLogger.error(TAG, "update: context invalid.");
            throw new IllegalArgumentException("Context must not be null or empty!");
        }
        // Unlike checkClientState, this check lets a recorded "NOT ALLOW" key type through to the
        // refresh.
        if (mClientInitInfo == null ||
                mClientInitInfo.initParamData == null ||
                mClientInitInfo.initParamData.getSpec() == null) {
            OmkmsLogger.error(TAG, "updateTicket: The SecKitClient has not been initialized with interface init().");
            throw new AuthenticationException("The SecKitClient has not been initialized with interface init().");
        }
        AuthParamSpec curSpec = mClientInitInfo.initParamData.getSpec();
        initClient(context, curSpec);
    }

    /**
     * Uses the recorded state as it is: unlike encrypt, it neither checks the session window nor
     * refreshes, and the ticket carries no service session info. The ciphertext is decoded to a
     * String with the default charset and handed to the engine that BusinessCryptoFactory picks
     * from the spec's auth mode.
     */
    @Nullable
    public byte[] decrypt(Context context, byte[] encryptData) throws NotAllowMainThreadException, NoSuchAlgorithmException, NoSuchPaddingException, AuthenticationException {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new NotAllowMainThreadException("Cannot run this method on mainThread,this method is a long time-consuming api.");
        }
        if (context == null) {
            throw new IllegalArgumentException("Para invalid,context cannot be null or length <= 0.");
        }
        if (encryptData == null || encryptData.length == 0) {
            throw new IllegalArgumentException("Para invalid,context cannot be null or length <= 0.");
        }
        checkClientState();
        SessionTicketBuilder builder = SessionTicketBuilder.builder().
                sessionKeyType(mClientInitInfo.sessionKeyType)
                .initParamData(mClientInitInfo.initParamData)
                .build();
        return BusinessCryptoFactory.forAuthMode(builder.getInitParamData().getSpec())
                .decrypt(context, new String(encryptData), builder, mSessionTicketManager);
    }

    /**
     * 由 SecKitClient Service 使用业务运行密钥对业务数据进行加密。
     *
     * @param context        上下文环境
     * @param plainData      业务原始数据
     * @param aesTransformat AES 加密算法格式，不能为空
     * @param ivSpecStr      向量字符串，不能为空
     * @return 返回业务运行密钥加密的结果，结果为 byte[] 形式
     * @throws AuthenticationException     身份未验证时抛出此异常
     * @throws NotAllowMainThreadException 禁止主线程调用此API时抛出此异常
     */
    @Nullable
    public byte[] encrypt(Context context, byte[] plainData, String aesTransformat, String ivSpecStr) throws NotAllowMainThreadException, NoSuchAlgorithmException, NoSuchPaddingException, AuthenticationException {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new NotAllowMainThreadException("Cannot run this method on mainThread,this method is a long time-consuming api.");
        }
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        if (plainData == null || plainData.length == 0 ||
                TextUtils.isEmpty(aesTransformat) || TextUtils.isEmpty(ivSpecStr)) {
            OmkmsLogger.error(TAG, "encrypt: Parameter invalid.");
            throw new IllegalArgumentException("All of parameters must not be null or empty!");
        }
        // Goes through checkClientSessionTicket, so an expired session is renewed before
        // encrypting, unlike in decrypt.
        SessionTicketBuilder builder = checkClientSessionTicket(context);
        final String encryptedData = BusinessCryptoFactory.forAuthMode(builder.getInitParamData().getSpec())
                .encrypt(context,
                        plainData,
                        aesTransformat,
                        ivSpecStr,
                        builder,
                        mSessionTicketManager);
        if (encryptedData == null) {
            OmkmsLogger.error(TAG, "encrypt: businessDataEncrypt fail.");
            return null;
        }
        // The encrypted String is returned as its default-charset bytes; a null from the engine
        // gives null.
        return encryptedData.getBytes();

    }

    /**
     * Immutable record of one init outcome; as an inner class it reads the outer TYPE_SESSION. The
     * session info argument is only checked, not stored, so later calls fetch session info from
     * the ticket manager.
     */
    private class ClientInitInfo {
        private static final String TAG = "ClientInitInfo";
        private final InitParamData initParamData;
        private final String sessionKeyType;

        @Override
        public String toString() {
            return "ClientInitInfo{" +
                    "initParamData=" + initParamData +
                    ", sessionKeyType='" + sessionKeyType + '\'' +
                    '}';
        }

        private ClientInitInfo(@NonNull InitParamData initParamData, @NonNull String sessionKeyType, @Nullable Omkms3.ServiceSessionInfo serviceSessionInfo) {
            if (initParamData == null || sessionKeyType == null) {
                OmkmsLogger.error(TAG, "initParamData:" + initParamData + ",sessionKeyType:" + sessionKeyType);
                throw new IllegalArgumentException("Parameters cannot be null.");
            }
            // A session-key record must come with session info; a "WB" record may have none.
            if (TYPE_SESSION.equals(sessionKeyType) && serviceSessionInfo == null) {
                throw new IllegalArgumentException("serviceSessionInfo cannot be null of ClientInitInfo while sessionKeyType is SessionKey.");
            }
            this.initParamData = initParamData;
            this.sessionKeyType = sessionKeyType;
        }
    }


    /**
     * 该方法初始化Omkms-sdk内部的资源。
     * 警告：不要在main thread而要在工作线程调用以下使用网络的任何API。
     *
     * @param context 上下文环境
     * @param spec    client 初始化参数
     * @throws AuthenticationException     身份未验证时抛出此异常
     * @throws NotAllowMainThreadException 禁止主线程调用此API时抛出此异常
     */
    @NonNull
    public void init(@NonNull Context context, InitParamSpec spec) throws NotAllowMainThreadException, IllegalArgumentException, AuthenticationException {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new NotAllowMainThreadException("Cannot run this method on mainThread,this method is a long time-consuming api.");
        }
        if (context == null || spec == null) {
            OmkmsLogger.error(TAG, "init,Parameter invalid.");
            throw new IllegalArgumentException("All of parameters must not be null or empty!");
        }
        checkApiSupport();
        Objects.toString(spec.getAreaCode());
        spec.getTicketAuthMode();
        // The country code is stored on the NetworkManager singleton before initClient makes any
        // session request.
        NetworkManager.getInstance().setCountryCode(context, spec.getCountryCode());
        // init returns nothing; success shows only as the recorded mClientInitInfo, and failure is
        // thrown.
        initClient(context, spec);
    }



    /**
     * 该方法使用业务数据验签。
     * 警告：不要在main thread而要在工作线程调用以下使用网络的任何API。
     *
     * @param context        上下文环境
     * @param metaData       原始数据
     * @param metaMacDataStr mac 签名的密文，
     * @return 返回验签是否通过
     * @throws AuthenticationException     身份未验证时抛出此异常
     * @throws NotAllowMainThreadException 禁止主线程调用此API时抛出此异常
     */
    public boolean macVerify(Context context, byte[] metaData, byte[] metaMacDataStr) throws AuthenticationException,
            NotAllowMainThreadException {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new NotAllowMainThreadException("Cannot run this method on mainThread,this method is a long time-consuming api.");
        }
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (metaData == null || metaData.length == 0) {
            throw new IllegalArgumentException("accessKey must not be null or empty.");
        }
        if (metaMacDataStr == null || metaMacDataStr.length == 0) {
            throw new IllegalArgumentException("accessKey must not be null or empty.");
        }

        // Like decrypt, verification uses the recorded state without renewing an expired session.
        // metaData is decoded to a String with the default charset, while the MAC bytes are passed
        // as given.
        checkClientState();
        SessionTicketBuilder builder = SessionTicketBuilder.builder().sessionKeyType(mClientInitInfo.sessionKeyType)
                .initParamData(mClientInitInfo.initParamData)
                .build();
        return BusinessMac.businessMacVerify(context, builder, new String(metaData), metaMacDataStr, mSessionTicketManager);
    }
}
