package com.valleto.common.util;

import java.util.Locale;

public class Os {

    /**
     * True when the running system's name contains the family, for example "windows".
     */
    public static boolean isFamily(String family) {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains(family.toLowerCase(Locale.ROOT));
    }
}
