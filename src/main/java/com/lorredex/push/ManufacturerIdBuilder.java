package com.lorredex.push;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Pieces of the manufacturerId token that {@link AdpPushClient#getManufacturerId} builds: the
 * separator between user id, installation id and timestamp, and the final encoding of the code.
 * The token is the code in Base64 (no wrap) of its UTF-8 bytes, so the server can read it back.
 */
class ManufacturerIdBuilder {
    private static final String SEPARATOR = ",";

    ManufacturerIdBuilder() {
    }

    String getSeparator() {
        return SEPARATOR;
    }

    /**
     * A new mutable list holding the values in order.
     */
    static List<Long> toLongList(long[] values) {
        // Sized to the input. An empty array gives an empty list.
        List<Long> list = new ArrayList<>(values.length);
        for (long value : values) {
            list.add(value);
        }
        return list;
    }

    static String encodeId(String code) {
        // UTF-8 is fixed so a code encodes the same on every device. NO_WRAP keeps the token on
        // one line. Example: "a,b" gives "YSxi".
        return Base64.encodeToString(code.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
