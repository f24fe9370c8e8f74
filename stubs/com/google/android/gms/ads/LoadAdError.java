// Stand-in for the Mobile Ads LoadAdError: why an ad did not load (3 = no fill).
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;

    public LoadAdError(int code) { this.code = code; }

    @Override
    public String toString() { return "LoadAdError(code=" + code + ")"; }
}
