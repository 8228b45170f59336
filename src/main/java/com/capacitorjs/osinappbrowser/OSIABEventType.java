/*
 * Names the two browser events this code reports, each with the string it is sent under, and
 * exposes both constants through an entries list built once from values().
 */
package com.capacitorjs.osinappbrowser;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OSIABEventType {
    BROWSER_FINISHED("browserClosed"),

    BROWSER_PAGE_LOADED("browserPageLoaded");

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    @NonNull
    private final String value;

    OSIABEventType(String value) {
        this.value = value;
    }

    @NonNull
    public static EnumEntries<OSIABEventType> getEntries() {
        return entries;
    }

    @NonNull
    public final String getValue() {
        return this.value;
    }
}
