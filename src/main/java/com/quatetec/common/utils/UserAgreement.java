package com.quatetec.common.utils;

import com.quatetec.common.storage.MmkvManager;

import ta.m_2;
import ta.n_2;

public final class UserAgreement {

    public static final UserAgreement instance = new UserAgreement();

    private UserAgreement() {
    }

    /**
     * Any Throwable from the storage read is caught, and the result is false in that case, so this
     * never throws.
     */
    public final boolean isAgreed(){
        Object result;
        try {
            m_2.a_2 companion = m_2.Companion;
            result = m_2.constructor_impl(
                    MmkvManager.getBoolean$default(MmkvManager.INSTANCE, "KEY_USER_AGREEMENT_AGREE", false, 2, null)
            );
        }catch (Throwable th){
            m_2.a_2 companion = m_2.Companion;
            result = m_2.constructor_impl(
                    n_2.a(th)
            );
        }
        Boolean isAgree = Boolean.valueOf(false);
        if (m_2.isFailure_impl(result)){
            result = isAgree;
        }
        return ((Boolean)result).booleanValue();
    }

    public final void setAgreed(boolean isAgree){
        MmkvManager.INSTANCE.putBoolean("KEY_USER_AGREEMENT_AGREE",isAgree);
    }
}
