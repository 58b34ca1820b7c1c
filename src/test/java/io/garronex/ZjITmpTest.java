package io.garronex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZjITmpTest {
    @Test
    public void homeStays() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        Robolectric.buildActivity(RapoMain.class).setup();
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }
        Robolectric.buildActivity(RapoPageCallHistory.class).setup();
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }
    }
}
