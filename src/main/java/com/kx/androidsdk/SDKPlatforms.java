/*
 * Names one platform, kept as the text getValue returns.
 */
package com.kx.androidsdk;

public enum SDKPlatforms {
    GAMESDK("GAMESDK");
    private final String value;

    public String getValue() {
        return this.value;
    }

    private SDKPlatforms(String v) {
        this.value = v;
    }
}
