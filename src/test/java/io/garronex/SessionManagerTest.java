/*
 * Checks that SessionManager.savePreferences treats a Bundle as the whole session state. A second
 * save with an empty Bundle clears the user name and turns the installed flag off, rather than
 * leaving the earlier values in place.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;
import io.garronex.util.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    @Test
    public void savePreferencesRewritesEveryKeyFromTheBundle() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        Bundle first = new Bundle();
        first.putString(SessionManager.USER_NAME, "Ann");
        first.putBoolean(SessionManager.IS_INSTALLED, true);
        session.savePreferences(first);
        // The same SharedPreferences object is read after both saves; it reflects later writes
        // without being fetched again.
        SharedPreferences state = session.getSharedPreferences();
        assertEquals("Ann", state.getString(SessionManager.USER_NAME, null));
        assertTrue(state.getBoolean(SessionManager.IS_INSTALLED, false));

        // a bundle without the user's name wipes it: savePreferences writes the whole state
        session.savePreferences(new Bundle());
        // A null name shows the key was removed or written empty of a value.
        assertNull(state.getString(SessionManager.USER_NAME, null));
        // The default here is true, so this passes only if false was actually written; a removed
        // key would return true.
        assertFalse(state.getBoolean(SessionManager.IS_INSTALLED, true));
    }
}
