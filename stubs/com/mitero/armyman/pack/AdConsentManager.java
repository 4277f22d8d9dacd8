// Stand-in for the app's ad-consent manager (the consent SDK is not available here): no consent form is
// shown, and ads may be requested.
package com.mitero.armyman.pack;

import android.content.Context;

public final class AdConsentManager {
    private static AdConsentManager instance;

    private AdConsentManager() {
    }

    public static synchronized AdConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdConsentManager();
        }
        return instance;
    }

    public boolean canRequestAds() {
        return true;
    }
}
