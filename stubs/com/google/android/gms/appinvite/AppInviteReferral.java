// Stand-in for Google Play services' app invite referrals (com.google.android.gms is not served
// by any registry here): an intent is a referral when it carries a link.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {

    /**
     * Any intent with a data URI counts here, unlike Play services, which looks for its own
     * referral extra.
     */
    public static boolean hasReferral(Intent intent) {
        return intent != null && intent.getData() != null;
    }
}
