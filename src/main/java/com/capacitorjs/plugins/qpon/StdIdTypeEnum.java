/*
 * Lists four identifier-type constants and exposes them, in declaration order, through an entries
 * list built once from values() when the enum loads.
 */
package com.capacitorjs.plugins.qpon;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum StdIdTypeEnum {
    DUID,
    OUID,
    GUID,
    APID;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    @NonNull
    public static EnumEntries<StdIdTypeEnum> getEntries() {
        return entries;
    }
}
