/*
 * Stores whether the user agreed as one boolean in MmkvManager, through a single shared instance.
 */
package com.quatetec.common.utils;

import com.quatetec.common.storage.MmkvManager;

public final class UserAgreement {

    public static final UserAgreement instance = new UserAgreement();

    private UserAgreement() {
    }

    public final boolean isAgreed(){
        try {
            // Any Throwable from storage reads as not agreed.
            return MmkvManager.INSTANCE.getBoolean("KEY_USER_AGREEMENT_AGREE", false);
        } catch (Throwable th) {
            return false;
        }
    }

    public final void setAgreed(boolean isAgree){
        // Storage errors are not caught here.
        MmkvManager.INSTANCE.putBoolean("KEY_USER_AGREEMENT_AGREE",isAgree);
    }
}
