/*
 * Builds a signed-in user's local database with one subscribed channel and one page, then finds
 * and taps that page's row on the home screen. store() writes the channel, its domain and the page
 * through OwnChannel.dao(). channelRow and pageRow read the rows back from a RapoMain that is
 * already shown. pageRow expands the channel row first if its page list is hidden. tap() clicks a
 * view inside the page row, then drains the main looper so the caller sees what the click did.
 */
package io.garronex;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import io.garronex.model.Domain;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;

/**
 * Test support for the visitor jobs: user u1 ("Bob") signed in, subscribed (channel type 3) to
 * channel ch1 "Acme" (unique name acme, domain links.example) with page p1 "Sales" (unique name sales),
 * whose chat, call and board services are open to the user.
 */
final class SubscribedPage {
    private SubscribedPage() {
    }

    static void store() throws Exception {
        // Clears the backend and the cached singletons first, so the channel, domain and page
        // added below are the only rows in the database.
        TestBackend.reset();
        SignedIn.account("u1", "Bob");
        RapoChannel channel = new RapoChannel();
        channel.setKey("ch1");
        channel.setcType(3);
        channel.setTitle("Acme");
        channel.setUniqueName("acme");
        channel.setOwnerName("Ann");
        channel.setColorCode("#112233");
        OwnChannel.dao().addChannel(channel);
        Domain domain = new Domain();
        domain.setChKey("ch1");
        domain.setName("links.example");
        OwnChannel.dao().addDomain(domain);
        RapoChannelPage page = new RapoChannelPage();
        page.setKey("p1");
        page.setChKey("ch1");
        page.setUniqueName("sales");
        page.setTitle("Sales");
        page.setColorCode("#445566");
        page.setPageStatus(1);
        page.setMemberChatStatus(1);
        page.setMemberChatRole(2);
        page.setMemberCallStatus(1);
        page.setMemberCallRole(2);
        page.setMemberCLOGStatus(1);
        page.setMemberBoardRole(2);
        OwnChannel.dao().addChannelPage(page);
    }

    /** The channel row of the BUSINESS tab. */
    static View channelRow(RapoMain main) {
        // Child 0 is taken because store() adds a single channel. It is null if the list has not
        // laid out a child yet.
        return ((RecyclerView) main.findViewById(R.id.listRapoChannels)).getChildAt(0);
    }

    /** The page's row, the channel opened first when it is closed. */
    static View pageRow(RapoMain main) {
        RecyclerView pages = channelRow(main).findViewById(R.id.listChannelPages);
        // A hidden page list means the channel row is collapsed. Clicking its title expands it,
        // and the idle lets the adapter bind the page before the list is read again.
        if (pages.getVisibility() != View.VISIBLE) {
            channelRow(main).findViewById(R.id.panelChannelTitle).performClick();
            TestBackend.idle();
            // Looked up again after the click, so the returned row comes from the list as it is
            // after expansion.
            pages = channelRow(main).findViewById(R.id.listChannelPages);
        }
        // Throws a NullPointerException if position 0 has no view holder yet, for example when the
        // page list is still empty.
        return pages.findViewHolderForAdapterPosition(0).itemView;
    }

    static void tap(RapoMain main, int id) {
        pageRow(main).findViewById(id).performClick();
        TestBackend.idle();
    }
}
