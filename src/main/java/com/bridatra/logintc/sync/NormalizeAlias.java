/*
 * Names the three alias fields that normalize_alias can mark for normalization, parsed from config
 * text.
 */
package com.bridatra.logintc.sync;

import java.util.Arrays;

public enum NormalizeAlias {
    ALIAS1("ALIAS1"),
    ALIAS2("ALIAS2"),
    ALIAS3("ALIAS3");

    private String value;

    private NormalizeAlias(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matches ignoring case, e.g. "alias2" gives ALIAS2; unknown text throws
     * IllegalArgumentException.
     */
    public static NormalizeAlias fromString(String text) {
        return Arrays.stream(NormalizeAlias.values())
            .filter(a -> a.value.equalsIgnoreCase(text))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(String.format("Unknown NormalizeAlias: %s", text)));
    }
}
