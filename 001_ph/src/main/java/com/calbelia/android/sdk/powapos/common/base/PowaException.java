package com.calbelia.android.sdk.powapos.common.base;

/**
 * Unchecked error raised by the SDK, with the tag of the part that raised it.
 */
public class PowaException extends RuntimeException {

    private final String tag;

    public PowaException(String tag, String message) {
        super(message);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
