/*
 * Constant content Uris for SMS, MMS, the MMS inbox and drafts, and the carrier APN table. These
 * are used by the recyclers, the transaction service and the APN lookup.
 */
package com.GarviVex.FastestSms.sbTelephony;

import android.net.Uri;

/**
 * Content Uris of the system telephony provider.
 */
public final class Telephony {

    /**
     * Only a holder of constants, so it is never created.
     */
    private Telephony() {
    }

    public static final class Sms {
        public static final Uri CONTENT_URI = Uri.parse("content://sms");
    }

    public static final class Mms {
        public static final Uri CONTENT_URI = Uri.parse("content://mms");

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/inbox");
        }

        public static final class Draft {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/drafts");
        }
    }

    public static final class Carriers {
        public static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
    }
}
