/*
 * Replaces SmsManager's lookup of the telephony service, so both lookup methods return one shared
 * ISms. That ISms overrides only the preferred subscription, answering 1, and every other call
 * keeps ISms.Default's behaviour. With a service present, SmsManager's own splitting code runs
 * instead of throwing.
 */
package io.garronex;

import android.telephony.SmsManager;
import com.android.internal.telephony.ISms;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Test support: the host's SMS service. Robolectric's SmsManager records what is sent but has no
 * telephony service behind it, so divideMessage throws "Sms is not supported"; with
 * @Config(shadows = TestSms.class) a phone's SMS service with one subscription answers, and the
 * platform's own encoder splits a text into its SMS parts.
 */
@Implements(SmsManager.class)
public class TestSms extends ShadowSmsManager {
    private static final ISms SERVICE = new ISms.Default() {
        @Override
        public int getPreferredSmsSubscription() {
            return 1;
        }
    };

    @Implementation
    protected static ISms getISmsServiceOrThrow() {
        return SERVICE;
    }

    @Implementation
    protected static ISms getISmsService() {
        return SERVICE;
    }
}
