package com.calbelia.android.sdk.powapos.core.abstracts;

public interface PowaCashDrawer {

    void openCashDrawer();

    /**
     * The answer arrives as PowaPOSCallback.onCashDrawerStatus.
     */
    void requestCashDrawerStatus();
}
