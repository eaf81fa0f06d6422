/*
 * Host stand-in helper: registers the telephony provider stand-in (one instance for the sms, mms,
 * mms-sms and telephony authorities), the contacts provider stand-in and the media provider
 * stand-in with Robolectric, as the system would have them. Tests and the launcher call register()
 * before starting the app.
 */
package com.GarviVex.FastestSms.host;

import org.robolectric.Robolectric;

public final class HostProviders {

    private HostProviders() {
    }

    public static void register() {
        Robolectric.setupContentProvider(TelephonyProvider.class, TelephonyProvider.AUTHORITIES);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
    }
}
