/*
 * Seeds the local channel store for tests. store() resets the backend, signs u1 in as Ann, and
 * writes an owned channel with one page. The channel, page, team and member builders each write
 * one or more rows through RapoChannelDAO. Pages, teams and members look up their channel's row id
 * by key, so channel() has to run first for that key.
 */
package io.garronex;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;
import org.robolectric.RuntimeEnvironment;

/** Test support: a channel of the signed-in user as the channel sync leaves it in RapoChannelDAO. */
final class OwnChannel {
    private OwnChannel() {
    }

    static RapoChannelDAO dao() {
        return RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
    }

    /** User u1 ("Ann") signed in, owning channel c1 "Acme" (unique name acme) with page p1 "Sales". */
    static void store() throws Exception {
        // Resetting first means store() starts from a fresh backend even when other setup ran
        // before it.
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        channel("c1", "Acme", "acme", "u1", 0);
        page("c1", "p1", "Sales");
    }

    /** The backend's getToken callable: token "tk" for the signed-in user. */
    static void serveToken() {
        // Every call gets the same reply, whatever data it sends.
        FirebaseFunctions.registerHandler("getToken", data -> SignedIn.map("status", "ok", "token", "tk"));
    }

    /** The page's row in home's BUSINESS tab, its channel opened. */
    static View pageRow(RapoMain main) {
        RecyclerView channels = main.findViewById(R.id.listRapoChannels);
        // Clicking the first channel's title panel opens that channel's page list.
        OnScreen.row(channels, 0).findViewById(R.id.panelChannelTitle).performClick();
        TestBackend.idle();
        // The channel row is fetched again after the idle rather than reused, and the first row of
        // its nested page list is returned; OnScreen.row fails the test if either row is not laid
        // out.
        return OnScreen.row((RecyclerView) OnScreen.row(channels, 0).findViewById(R.id.listChannelPages), 0);
    }

    static long id(String chKey) {
        // Row id of a channel added earlier; pages, teams and members store it beside the channel
        // key.
        return dao().getRapoChannelByKey(chKey).getId();
    }

    /** type 0: owned by owner. */
    static void channel(String key, String title, String uniqueName, String owner, int type) {
        RapoChannel c = new RapoChannel();
        c.setKey(key);
        c.setTitle(title);
        c.setUniqueName(uniqueName);
        c.setCrBy(owner);
        c.setcType(type);
        dao().addChannel(c);
    }

    static void page(String chKey, String key, String title) {
        RapoChannelPage p = new RapoChannelPage();
        p.setKey(key);
        p.setChKey(chKey);
        p.setChId(id(chKey));
        p.setTitle(title);
        // The unique name is the lowercased title, so Sales gives sales, the name a /call/sales or
        // /chat/sales link uses.
        p.setUniqueName(title.toLowerCase());
        dao().addChannelPage(p);
    }

    static RapoChannelTeam team(String chKey, String key, String name, int service) {
        RapoChannelTeam t = new RapoChannelTeam();
        t.setKey(key);
        t.setChKey(chKey);
        t.setChId(id(chKey));
        t.setName(name);
        t.setService(service);
        dao().addChannelTeam(t);
        return t;
    }

    /** A channel member (channelRole 0 owner, 1 member, 3 super admin) in the given teams with team role 2. */
    static void member(String chKey, String key, String name, int channelRole, String... teamKeys) {
        RapoChannelTeamMember m = new RapoChannelTeamMember();
        m.setKey(key);
        m.setChKey(chKey);
        m.setChId(id(chKey));
        m.setName(name);
        m.setColorCode("#336699");
        m.setChannelRole(channelRole);
        dao().addChannelMember(m);
        // The same member object is written once per team key, with teamKey and role set again
        // each time; with no team keys it is only a channel member.
        for (String teamKey : teamKeys) {
            m.setTeamKey(teamKey);
            m.setRole(2);
            dao().addChannelTeamMember(m);
        }
    }
}
