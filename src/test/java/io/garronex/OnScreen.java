/*
 * Helpers for reading a RecyclerView as it is laid out in a Robolectric test: frames() runs the
 * paused main looper's next 100 ms, and row() calls it before looking up a row's view holder, so
 * the lookup sees the latest layout.
 */
package io.garronex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;

/** Rows as the screen shows them: the list lays itself out in the room its layout gives it. */
final class OnScreen {
    private OnScreen() {
    }

    /** Lets the screen lay out and draw its next frames (before a look at it). */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Row pos of a list on the screen, after the next frames are drawn; fails when the row is not laid out. */
    static View row(RecyclerView list, int pos) {
        frames();
        // A null holder here means the row has no view yet, for example a row past the height the
        // layout gives the list.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos + " is not on the screen", holder);
        return holder.itemView;
    }
}
