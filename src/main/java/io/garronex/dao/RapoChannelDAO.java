/*
 * Maps rows of the channel database to the app's channel, page, team, conversation, domain, form,
 * tournament and time-zone objects, and writes them back, through one shared instance. Writers
 * fill ContentValues and pass them to upsert, update or delete. Readers pass SQL with bound
 * arguments and a per-row mapper to list or one. Loaders such as loadChannelDetails,
 * loadTeamDetails, chats and forms then run further queries to fill the nested lists. Related rows
 * are linked by key text, and list-valued columns hold JSON or comma text that getInWords and
 * splitInWords turn into IN arguments. The static helpers at the end are package-visible, so other
 * code in the package can run them on its own database handle.
 */
package io.garronex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import io.garronex.model.ChannelForm;
import io.garronex.model.ChannelFormField;
import io.garronex.model.ChannelFormFieldOption;
import io.garronex.model.Domain;
import io.garronex.model.MediaCard;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatMessage;
import io.garronex.model.RapoChatUser;
import io.garronex.model.RapoCircleEmailDomain;
import io.garronex.model.RapoTournament;
import io.garronex.model.RapoTrackerEmailDomain;
import io.garronex.model.RapoTrackerTag;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamTimeSlot;
import io.garronex.model.TimeZone;
import io.garronex.model.TrackerMeta;
import io.garronex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Data access for the current channel generation: the tables RapoDBHelper creates for channels
 * (rapo_channel, rapo_channel_page, rapo_channel_member, rapo_channel_team,
 * rapo_channel_team_member), conversations (page_conversation, page_conversation_user,
 * page_conversation_message), domains (channel_domain), forms (channel_form*) and tournaments
 * (rapo_tournament). Rows are mapped by column name. Errors are caught and logged inside each
 * operation and reported through the return value (-1, false, null or an empty list).
 * Writes keyed by a firebase key are upserts: an existing row with that key is updated, otherwise
 * a row is inserted, and the row id is returned either way. On such an update a null String or
 * Bitmap leaves the stored value as it is.
 */
public class RapoChannelDAO {

    private static final String TAG = "@RapoChannelDAO";

    private static final String TABLE_CHANNEL = "rapo_channel";
    private static final String TABLE_PAGE = "rapo_channel_page";
    private static final String TABLE_MEMBER = "rapo_channel_member";
    private static final String TABLE_TEAM = "rapo_channel_team";
    private static final String TABLE_TEAM_MEMBER = "rapo_channel_team_member";
    private static final String TABLE_CONVERSATION = "page_conversation";
    private static final String TABLE_CONVERSATION_USER = "page_conversation_user";
    static final String TABLE_CONVERSATION_MESSAGE = "page_conversation_message";
    private static final String TABLE_DOMAIN = "channel_domain";
    private static final String TABLE_FORM = "channel_form";
    private static final String TABLE_FORM_FIELD = "channel_form_field";
    private static final String TABLE_FORM_FIELD_OPTION = "channel_form_field_option";
    private static final String TABLE_TOURNAMENT = "rapo_tournament";
    private static final String TABLE_PAGE_CHAT = "channel_page_chat";
    private static final String TABLE_TIMEZONES = "timezones";

    // Team services, as RapoDownloadChannelsService numbers them.
    private static final int SERVICE_CHAT = 1, SERVICE_CALL = 2, SERVICE_BOARD = 3, SERVICE_CIRCLE = 4,
            SERVICE_TRACK = 5, SERVICE_SPORTS = 6;
    // Conversation types: 1 personal, 2 group, 3 page chat, 5 circle, 6 tracker.
    private static final String TYPE_CIRCLE = "5", TYPE_TRACKER = "6";
    // Page member status of a page request the user has not answered yet.
    private static final String PAGE_MEMBER_STATUS_PENDING = "0";

    private static final String SELECT_CONVERSATION = "SELECT * FROM " + TABLE_CONVERSATION;
    /**
     * The LEFT OUTER JOIN keeps domains whose channel key matches no stored channel, or is NULL or
     * empty; for those the ch_* columns read as NULL. The aliases keep the channel's title, unique
     * name and default domain apart from the domain's own columns, so domain() can read both sets
     * by name.
     */
    private static final String SELECT_DOMAIN = "SELECT D.*, C.title AS ch_title, C.unique_name AS ch_unique_name, "
            + "C.default_domain AS ch_default_domain FROM " + TABLE_DOMAIN + " D LEFT OUTER JOIN " + TABLE_CHANNEL
            + " C ON C.ch_key = D.channel_domain_ch_fbid";

    /**
     * Every operation gets its database through db(), which asks this helper each time instead of
     * holding an SQLiteDatabase field.
     */
    private RapoDBHelper dbHelper;
    /**
     * The private constructor leaves getInstance as the only way to create this object, so every
     * caller shares the same object and the same helper.
     */
    private static RapoChannelDAO rapoChannelDAO = null;

    private RapoChannelDAO(RapoDBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * The instance is created once with the first helper passed in, and helpers passed on later
     * calls are ignored.
     */
    public static RapoChannelDAO getInstance(RapoDBHelper dbHelper) {
        if (rapoChannelDAO == null) {
            rapoChannelDAO = new RapoChannelDAO(dbHelper);
        }
        return rapoChannelDAO;
    }

    // ==============================================================================================
    // Channels
    // ==============================================================================================

    /**
     * Adds the channel or updates the stored row with the same key. The service, widget and
     * details columns are written only for a new row; updateChannelDetails and
     * updateRapoChannelServiceDetails own them afterwards.
     *
     * @return row id of the channel, -1 on error
     */
    public long addChannel(RapoChannel channel) {
        // cv holds the columns written both on insert and on update. The put helper skips a null
        // String or Bitmap, so a partial download leaves the stored text and logo alone. The
        // direct cv.put lines for numbers and timestamps always overwrite.
        ContentValues cv = new ContentValues();
        put(cv, "ch_key", channel.getKey());
        cv.put("type", channel.getcType());
        // The title is stored as an empty string rather than left out, so through this path a
        // channel without a title still replaces an old title on update and never inserts a NULL
        // title.
        cv.put("title", channel.getTitle() == null ? "" : channel.getTitle());
        put(cv, "logo", channel.getChannelLogo());
        put(cv, "logo_url", channel.getChannelLogoUrl());
        put(cv, "unique_name", channel.getUniqueName());
        put(cv, "description", channel.getDesc());
        put(cv, "color_code", channel.getColorCode());
        put(cv, "cr_by", channel.getCrBy());
        put(cv, "cr_name", channel.getOwnerName());
        cv.put("cr_date", channel.getCrDate());
        cv.put("details_change_timestamp", channel.getDetailsChangeTimestamp());
        cv.put("list_change_timestamp", channel.getListChangeTimestamp());
        cv.put("order_timestamp", channel.getOrderTimestamp());
        cv.put("teams_change_timestamp", channel.getTeamsChangeTimestamp());
        put(cv, "default_domain", channel.getDefaultDomain());
        // upsert merges newOnly into cv only when no row has this ch_key. On an update, the unread
        // thread count, the service columns and the widget columns stay as stored, because
        // updateChannelDetails and updateRapoChannelServiceDetails keep them current.
        ContentValues newOnly = new ContentValues();
        newOnly.put("unread_chat_thread_count", channel.getUnreadActiveConvMsgThreadCount());
        putServices(newOnly, channel);
        newOnly.put("widget_status", channel.getWidgetStatus());
        newOnly.put("widget_panel_type", channel.getWidgetPanelType());
        newOnly.put("widget_icon_position", channel.getWidgetIconPosition());
        return upsert(db(), TABLE_CHANNEL, "id", cv, newOnly, "ch_key = ?", new String[]{channel.getKey()});
    }

    /**
     * Writes the details download: unique name, title, colour, logo URL, default domain, the
     * widget settings and the details timestamp.
     */
    public boolean updateChannelDetails(RapoChannel channel) {
        // Here the title goes through put, so a null title keeps the stored one, unlike
        // addChannel, which writes "". The three widget numbers and the timestamp always
        // overwrite. The result is false both when no channel has the key and when the update
        // throws.
        ContentValues cv = new ContentValues();
        put(cv, "unique_name", channel.getUniqueName());
        put(cv, "title", channel.getTitle());
        put(cv, "color_code", channel.getColorCode());
        put(cv, "logo_url", channel.getChannelLogoUrl());
        put(cv, "default_domain", channel.getDefaultDomain());
        cv.put("widget_status", channel.getWidgetStatus());
        cv.put("widget_panel_type", channel.getWidgetPanelType());
        cv.put("widget_icon_position", channel.getWidgetIconPosition());
        cv.put("details_change_timestamp", channel.getDetailsChangeTimestamp());
        return update(db(), TABLE_CHANNEL, cv, "ch_key = ?", new String[]{channel.getKey()});
    }

    /**
     * Writes the six service statuses and the page data of each service.
     */
    public boolean updateRapoChannelServiceDetails(RapoChannel channel) {
        ContentValues cv = new ContentValues();
        // putServices always writes the six status ints, but writes each pages column only when
        // its text is non-null. A service with no page data therefore keeps its stored pages.
        putServices(cv, channel);
        return update(db(), TABLE_CHANNEL, cv, "ch_key = ?", new String[]{channel.getKey()});
    }

    public void updateChannelOwnerName(RapoChannel channel) {
        // cr_name is written with cv.put directly, not the null-skipping put, so a null owner name
        // clears the stored name. The result of update is discarded.
        ContentValues cv = new ContentValues();
        cv.put("cr_name", channel.getOwnerName());
        update(db(), TABLE_CHANNEL, cv, "ch_key = ?", new String[]{channel.getKey()});
    }

    /**
     * Returns the channel with its pages, domains, members, teams of each service, circles,
     * trackers and tournaments, or null when no channel has the key.
     */
    public RapoChannel getRapoChannelByKey(String channelKey) {
        // The channel row is read first and the nested lists only afterwards, so an unknown key
        // costs a single query and returns null.
        RapoChannel channel = one(db(), "SELECT * FROM " + TABLE_CHANNEL + " WHERE ch_key = ?",
                new String[]{channelKey}, RapoChannelDAO::channel);
        if (channel != null) {
            loadChannelDetails(channel);
        }
        return channel;
    }

    /**
     * Channels whose type is one of types, most recently ordered first, each with its domains.
     * With withDetails, each channel is loaded as getRapoChannelByKey loads it.
     */
    public List<RapoChannel> getChannelListByTypes(String[] types, boolean withDetails) {
        // types gives both the number of placeholders and the bound values, so the IN list and its
        // arguments always line up. Ordering by order_timestamp DESC puts the largest timestamp
        // first.
        List<RapoChannel> channels = list(db(), "SELECT * FROM " + TABLE_CHANNEL + " WHERE type IN ("
                + Helper.makePlaceholders(types.length) + ") ORDER BY order_timestamp DESC", types, RapoChannelDAO::channel);
        for (RapoChannel channel : channels) {
            // Without details, only the domain list is attached. Pages, members, teams, circles,
            // trackers and tournaments keep whatever the new RapoChannel holds after mapping.
            if (withDetails) {
                loadChannelDetails(channel);
            } else {
                channel.setDomainList(getChannelDomainList(channel.getKey(), channel.getDefaultDomain()));
            }
        }
        return channels;
    }

    /**
     * The lists are filled by separate queries, in this order: pages (newest order_time_stamp
     * first), domains, members, teams with their full details, circles, trackers and tournaments.
     * One channel with many teams can therefore run many queries.
     */
    private void loadChannelDetails(RapoChannel channel) {
        String[] key = new String[]{channel.getKey()};
        channel.setPageList(list(db(), "SELECT * FROM " + TABLE_PAGE + " WHERE channel_key = ? ORDER BY order_time_stamp DESC",
                key, RapoChannelDAO::page));
        channel.setDomainList(getChannelDomainList(channel.getKey(), channel.getDefaultDomain()));
        channel.setMemberList(getChannelMemberList(channel.getKey()));
        // All six service lists are replaced with fresh empty lists before the teams are sorted
        // in. Reloading the same RapoChannel object therefore never appends to old contents, and a
        // service with no teams ends with an empty list, not null.
        channel.setChatTeamList(new ArrayList<>());
        channel.setCallTeamList(new ArrayList<>());
        channel.setBoardTeamList(new ArrayList<>());
        channel.setCircleTeamList(new ArrayList<>());
        channel.setTrackerTeamList(new ArrayList<>());
        channel.setSportsTeamList(new ArrayList<>());
        // Each team goes into exactly one list, chosen by its service number. A team whose service
        // is not 1 to 6 reaches the default branch and appears in none of the lists.
        for (RapoChannelTeam team : getRapoChannelTeamList(channel.getKey())) {
            switch (team.getService()) {
                case SERVICE_CHAT: channel.getChatTeamList().add(team); break;
                case SERVICE_CALL: channel.getCallTeamList().add(team); break;
                case SERVICE_BOARD: channel.getBoardTeamList().add(team); break;
                case SERVICE_CIRCLE: channel.getCircleTeamList().add(team); break;
                case SERVICE_TRACK: channel.getTrackerTeamList().add(team); break;
                case SERVICE_SPORTS: channel.getSportsTeamList().add(team); break;
                default: break;
            }
        }
        // Circles are the channel's type "5" conversations, most recent last_update_time first.
        // chats loads each one with its users, messages and data lists.
        channel.setCircleList(chats(SELECT_CONVERSATION + " WHERE channel_key = ? AND type = ? ORDER BY last_update_time DESC",
                new String[]{channel.getKey(), TYPE_CIRCLE}));
        // A null searchText makes both queries return every tracker and every tournament of the
        // channel, with no LIKE filter.
        channel.setTrackerList(getChannelTracks(channel.getKey(), null));
        channel.setRapoTournamentList(getChannelTournaments(channel.getKey(), null));
    }

    /**
     * addChannel writes these columns into newOnly and updateRapoChannelServiceDetails writes them
     * into cv. The same column set is therefore used when the row is created and when services are
     * refreshed.
     */
    private static void putServices(ContentValues cv, RapoChannel channel) {
        cv.put("chat_status", channel.getChatStatus());
        cv.put("call_status", channel.getCallStatus());
        cv.put("board_status", channel.getBoardStatus());
        cv.put("circle_status", channel.getCircleStatus());
        cv.put("track_status", channel.getTrackerStatus());
        cv.put("sports_status", channel.getSportsStatus());
        put(cv, "chat_pages", channel.getChatPagesData());
        put(cv, "call_pages", channel.getCallPagesData());
        put(cv, "board_pages", channel.getBoardPagesData());
        put(cv, "room_pages", channel.getRoomsPagesData());
        put(cv, "track_pages", channel.getTrackerPagesData());
        put(cv, "sport_pages", channel.getSportsPagesData());
    }

    /**
     * Columns are read by name through str, num, lng and bmp. A column missing from the result set
     * gives null or 0 instead of an exception, and the logo blob is decoded back into a Bitmap.
     */
    private static RapoChannel channel(Cursor c) {
        RapoChannel channel = new RapoChannel();
        channel.setId(lng(c, "id"));
        channel.setKey(str(c, "ch_key"));
        channel.setcType(num(c, "type"));
        channel.setTitle(str(c, "title"));
        channel.setChannelLogo(bmp(c, "logo"));
        channel.setChannelLogoUrl(str(c, "logo_url"));
        channel.setUniqueName(str(c, "unique_name"));
        channel.setDesc(str(c, "description"));
        channel.setColorCode(str(c, "color_code"));
        channel.setCrBy(str(c, "cr_by"));
        channel.setOwnerName(str(c, "cr_name"));
        channel.setCrDate(lng(c, "cr_date"));
        channel.setUnreadActiveConvMsgThreadCount(num(c, "unread_chat_thread_count"));
        channel.setDetailsChangeTimestamp(lng(c, "details_change_timestamp"));
        channel.setListChangeTimestamp(lng(c, "list_change_timestamp"));
        channel.setOrderTimestamp(lng(c, "order_timestamp"));
        channel.setTeamsChangeTimestamp(lng(c, "teams_change_timestamp"));
        channel.setChatStatus(num(c, "chat_status"));
        channel.setCallStatus(num(c, "call_status"));
        channel.setBoardStatus(num(c, "board_status"));
        channel.setCircleStatus(num(c, "circle_status"));
        channel.setTrackerStatus(num(c, "track_status"));
        channel.setSportsStatus(num(c, "sports_status"));
        channel.setChatPagesData(str(c, "chat_pages"));
        channel.setCallPagesData(str(c, "call_pages"));
        channel.setBoardPagesData(str(c, "board_pages"));
        channel.setRoomsPagesData(str(c, "room_pages"));
        channel.setTrackerPagesData(str(c, "track_pages"));
        channel.setSportsPagesData(str(c, "sport_pages"));
        channel.setDefaultDomain(str(c, "default_domain"));
        channel.setWidgetStatus(num(c, "widget_status"));
        channel.setWidgetPanelType(num(c, "widget_panel_type"));
        channel.setWidgetIconPosition(num(c, "widget_icon_position"));
        return channel;
    }

    // ==============================================================================================
    // Channel pages
    // ==============================================================================================

    /**
     * Adds the page or updates the stored row with the same key. The QR code is written for a
     * new row and, on an update, only when the page carries a details download
     * (isDetailsUpdate), so a plain list refresh keeps the stored QR code.
     */
    public long addChannelPage(RapoChannelPage page) {
        // The page row is matched on page_key. Strings and the logo go through put, so null values
        // keep what is stored; the status, role and timestamp ints always overwrite.
        ContentValues cv = new ContentValues();
        put(cv, "page_key", page.getKey());
        cv.put("ch_id", page.getChId());
        put(cv, "channel_key", page.getChKey());
        put(cv, "unique_name", page.getUniqueName());
        put(cv, "unique_id", page.getUniqueID());
        put(cv, "title", page.getTitle());
        put(cv, "color_code", page.getColorCode());
        put(cv, "logo", page.getLogo());
        put(cv, "logo_url", page.getLogoUrl());
        cv.put("member_status", page.getPageMemberStatus());
        cv.put("member_chat_status", page.getMemberChatStatus());
        cv.put("member_call_status", page.getMemberCallStatus());
        cv.put("member_clog_status", page.getMemberCLOGStatus());
        cv.put("member_circle_status", page.getMemberCircleStatus());
        cv.put("member_track_status", page.getMemberTrackStatus());
        cv.put("member_sports_status", page.getMemberSportsStatus());
        cv.put("member_chat_role", page.getMemberChatRole());
        cv.put("member_call_role", page.getMemberCallRole());
        cv.put("member_board_role", page.getMemberBoardRole());
        cv.put("member_circle_role", page.getMemberCircleRole());
        cv.put("member_track_role", page.getMemberTrackRole());
        cv.put("member_sports_role", page.getMemberSportsRole());
        put(cv, "member_sports_type", page.getMemberSportsType());
        put(cv, "sports_tournament_key", page.getSportsTournamentKey());
        cv.put("order_time_stamp", page.getOrderTimeStamp());
        cv.put("page_list_change_timestamp", page.getListChangeTimestamp());
        cv.put("page_details_change_timestamp", page.getDetailsChangeTimestamp());
        cv.put("page_status", page.getPageStatus());
        // The four unread counters go only into a new row. When a page is downloaded again, its
        // stored counts are kept.
        ContentValues newOnly = new ContentValues();
        newOnly.put("active_unread_count", page.getActiveUnreadCount());
        newOnly.put("active_unread_thread_count", page.getActiveThreadUnreadCount());
        newOnly.put("circle_unread_count", page.getCircleUnreadCount());
        newOnly.put("circle_unread_thread_count", page.getCircleThreadUnreadCount());
        // qr points at one of the two maps, so the two lines below land either in cv or in
        // newOnly. qr_code_url uses cv.put directly, so on a details update a null URL clears the
        // stored URL, while a null QR bitmap is skipped by put and the stored image stays.
        ContentValues qr = page.isDetailsUpdate() ? cv : newOnly;
        qr.put("qr_code_url", page.getQrCodeURL());
        put(qr, "qr_code", page.getQrCode());
        return upsert(db(), TABLE_PAGE, "id", cv, newOnly, "page_key = ?", new String[]{page.getKey()});
    }

    public RapoChannelPage getRapoChannelPageByKey(String pageKey) {
        return one(db(), "SELECT * FROM " + TABLE_PAGE + " WHERE page_key = ?", new String[]{pageKey}, RapoChannelDAO::page);
    }

    /**
     * Finds a page by its own unique name within the channel that has channelUniqueName.
     */
    public RapoChannelPage getRapoChannelPageByUniqueName(String channelUniqueName, String pageUniqueName) {
        // The INNER JOIN drops pages whose channel_key matches no stored channel, so a page is
        // found only while its channel row exists.
        return one(db(), "SELECT P.* FROM " + TABLE_PAGE + " P INNER JOIN " + TABLE_CHANNEL + " C ON C.ch_key = P.channel_key"
                + " WHERE C.unique_name = ? AND P.unique_name = ?", new String[]{channelUniqueName, pageUniqueName}, RapoChannelDAO::page);
    }

    /**
     * Pages whose keys are in a list made by getInWords, ordered by title.
     */
    public List<RapoChannelPage> getPageListByData(String inWords) {
        // The text is split on commas, so "p1,p2" binds the keys p1 and p2. An empty or null text
        // returns an empty list at once, so no query runs with an empty IN list.
        String[] keys = splitInWords(inWords);
        if (keys.length == 0) {
            return new ArrayList<>();
        }
        // COLLATE NOCASE sorts the titles without regard to ASCII letter case.
        return list(db(), "SELECT * FROM " + TABLE_PAGE + " WHERE page_key IN (" + Helper.makePlaceholders(keys.length)
                + ") ORDER BY title COLLATE NOCASE", keys, RapoChannelDAO::page);
    }

    public boolean updateChannelPageStatus(String pageKey, int pageStatus) {
        ContentValues cv = new ContentValues();
        // Returns false when no page has the key as well as on an error, so false does not by
        // itself mean the database failed.
        cv.put("page_status", pageStatus);
        return update(db(), TABLE_PAGE, cv, "page_key = ?", new String[]{pageKey});
    }

    public boolean deleteRapoChannelPageByKey(String pageKey) {
        return delete(db(), TABLE_PAGE, "page_key = ?", new String[]{pageKey});
    }

    /**
     * Count of pages the user has been invited to and has not accepted yet.
     */
    public int getPendingPageRequestCount() {
        return count(db(), "SELECT COUNT(*) FROM " + TABLE_PAGE + " WHERE member_status = ?",
                new String[]{PAGE_MEMBER_STATUS_PENDING});
    }

    /**
     * The sports type and tournament key are read as text, and every status and role is read as an
     * int. Columns not listed here are not read back from the table.
     */
    private static RapoChannelPage page(Cursor c) {
        RapoChannelPage page = new RapoChannelPage();
        page.setId(lng(c, "id"));
        page.setKey(str(c, "page_key"));
        page.setChId(lng(c, "ch_id"));
        page.setChKey(str(c, "channel_key"));
        page.setUniqueName(str(c, "unique_name"));
        page.setUniqueID(str(c, "unique_id"));
        page.setTitle(str(c, "title"));
        page.setColorCode(str(c, "color_code"));
        page.setLogo(bmp(c, "logo"));
        page.setLogoUrl(str(c, "logo_url"));
        page.setQrCode(bmp(c, "qr_code"));
        page.setQrCodeURL(str(c, "qr_code_url"));
        page.setPageMemberStatus(num(c, "member_status"));
        page.setMemberChatStatus(num(c, "member_chat_status"));
        page.setMemberCallStatus(num(c, "member_call_status"));
        page.setMemberCLOGStatus(num(c, "member_clog_status"));
        page.setActiveUnreadCount(num(c, "active_unread_count"));
        page.setActiveThreadUnreadCount(num(c, "active_unread_thread_count"));
        page.setOrderTimeStamp(lng(c, "order_time_stamp"));
        page.setListChangeTimestamp(lng(c, "page_list_change_timestamp"));
        page.setDetailsChangeTimestamp(lng(c, "page_details_change_timestamp"));
        page.setMemberCircleStatus(num(c, "member_circle_status"));
        page.setCircleUnreadCount(num(c, "circle_unread_count"));
        page.setCircleThreadUnreadCount(num(c, "circle_unread_thread_count"));
        page.setMemberTrackStatus(num(c, "member_track_status"));
        page.setMemberChatRole(num(c, "member_chat_role"));
        page.setMemberCallRole(num(c, "member_call_role"));
        page.setMemberBoardRole(num(c, "member_board_role"));
        page.setMemberCircleRole(num(c, "member_circle_role"));
        page.setMemberTrackRole(num(c, "member_track_role"));
        page.setPageStatus(num(c, "page_status"));
        page.setMemberSportsStatus(num(c, "member_sports_status"));
        page.setMemberSportsRole(num(c, "member_sports_role"));
        page.setMemberSportsType(str(c, "member_sports_type"));
        page.setSportsTournamentKey(str(c, "sports_tournament_key"));
        return page;
    }

    // ==============================================================================================
    // Channel members (channel level roles)
    // ==============================================================================================

    public long addChannelMember(RapoChannelTeamMember member) {
        // Channel-level member rows are matched by the pair of channel key and member key, so the
        // same person has one row in each channel they belong to.
        ContentValues cv = new ContentValues();
        put(cv, "member_key", member.getKey());
        cv.put("ch_id", member.getChId());
        put(cv, "ch_key", member.getChKey());
        put(cv, "name", member.getName());
        put(cv, "color_code", member.getColorCode());
        put(cv, "logo", member.getLogo());
        put(cv, "logo_url", member.getLogoUrl());
        cv.put("channel_role", member.getChannelRole());
        put(cv, "pages", member.getPageData());
        // Passing null for newOnly means every column in cv is written identically on insert and
        // on update.
        return upsert(db(), TABLE_MEMBER, "id", cv, null, "ch_key = ? AND member_key = ?",
                new String[]{member.getChKey(), member.getKey()});
    }

    public List<RapoChannelTeamMember> getChannelMemberList(String channelKey) {
        return list(db(), "SELECT * FROM " + TABLE_MEMBER + " WHERE ch_key = ? ORDER BY name COLLATE NOCASE",
                new String[]{channelKey}, RapoChannelDAO::channelMember);
    }

    /**
     * The channel member with the teams of the channel it belongs to (each team's role is the
     * member's role in it) and the pages named in its page data.
     */
    public RapoChannelTeamMember getChannelMember(String channelKey, String memberKey) {
        // The member row is read first. Teams and pages are loaded only when it exists, so an
        // unknown pair returns null after one query.
        RapoChannelTeamMember member = one(db(), "SELECT * FROM " + TABLE_MEMBER + " WHERE ch_key = ? AND member_key = ?",
                new String[]{channelKey, memberKey}, RapoChannelDAO::channelMember);
        if (member != null) {
            // The join links team rows to team-member rows by team_key and keeps only this
            // channel's teams where this member has a row. A member with no team rows gets an
            // empty list.
            member.setMemberTeams(list(db(), "SELECT T.*, M.team_role AS member_team_role FROM " + TABLE_TEAM + " T INNER JOIN "
                    + TABLE_TEAM_MEMBER + " M ON M.team_key = T.team_key WHERE T.ch_key = ? AND M.member_key = ? ORDER BY T.name COLLATE NOCASE",
                    new String[]{channelKey, memberKey}, c -> {
                        // team(c) reads the T.* columns. The aliased member_team_role then
                        // replaces the team's role with this member's role in that team.
                        RapoChannelTeam team = team(c);
                        team.setRole(num(c, "member_team_role"));
                        return team;
                    }));
            // The member's page data is turned into a comma key list by getInWords. Null or
            // unreadable data yields "" and so an empty page list.
            member.setMemberPages(getPageListByData(getInWords(member.getPageData())));
        }
        return member;
    }

    public boolean deleteChannelMember(String channelKey, String memberKey) {
        return delete(db(), TABLE_MEMBER, "ch_key = ? AND member_key = ?", new String[]{channelKey, memberKey});
    }

    /**
     * This mapper fills the same RapoChannelTeamMember type as teamMember but from the channel
     * member table. The team id, team key, team role and status are left unset.
     */
    private static RapoChannelTeamMember channelMember(Cursor c) {
        RapoChannelTeamMember member = new RapoChannelTeamMember();
        member.setId(lng(c, "id"));
        member.setKey(str(c, "member_key"));
        member.setChId(lng(c, "ch_id"));
        member.setChKey(str(c, "ch_key"));
        member.setName(str(c, "name"));
        member.setColorCode(str(c, "color_code"));
        member.setLogo(bmp(c, "logo"));
        member.setLogoUrl(str(c, "logo_url"));
        member.setChannelRole(num(c, "channel_role"));
        member.setPageData(str(c, "pages"));
        return member;
    }

    // ==============================================================================================
    // Channel teams and team members
    // ==============================================================================================

    /**
     * Adds the team or updates the stored row with the same key. The invite schedule and expiry
     * are only written when set, since they come from a separate download.
     */
    public long addChannelTeam(RapoChannelTeam team) {
        // Team rows are matched on team_key alone. Null strings keep the stored text, and the ints
        // and dates always overwrite.
        ContentValues cv = new ContentValues();
        put(cv, "team_key", team.getKey());
        cv.put("ch_id", team.getChId());
        put(cv, "ch_key", team.getChKey());
        put(cv, "name", team.getName());
        put(cv, "color_code", team.getColorCode());
        cv.put("is_default", team.getIsDefault());
        put(cv, "cr_by", team.getCrBy());
        cv.put("cr_date", team.getCrDate());
        cv.put("service", team.getService());
        // Pages, locations, languages, websites and time slots are stored as the raw text
        // received. loadTeamDetails parses them each time a team is read.
        put(cv, "pages", team.getPagesData());
        put(cv, "locations", team.getLocationsData());
        put(cv, "languages", team.getLanguagesData());
        put(cv, "websites", team.getWebsitesData());
        put(cv, "timeslots", team.getTimeslotsData());
        put(cv, "invite_key", team.getInviteKey());
        put(cv, "invite_schedule", team.getInviteSchedule());
        put(cv, "invite_message", team.getInviteMessage());
        // An expiry of 0 or less is left out of cv. On an update the stored expiry stays, and on
        // an insert this method writes no value for the column.
        if (team.getInviteExpires() > 0) {
            cv.put("invite_expires", team.getInviteExpires());
        }
        // Circles, tracks and tournaments are also key lists kept as text. On read, getInWords
        // turns them into IN queries against the conversation and tournament tables.
        put(cv, "circles", team.getCirclesData());
        put(cv, "tracks", team.getTracksData());
        put(cv, "tournaments", team.getTournamentsData());
        return upsert(db(), TABLE_TEAM, "id", cv, null, "team_key = ?", new String[]{team.getKey()});
    }

    public boolean updateChannelTeamJoinDuration(RapoChannelTeam team) {
        // Both columns are written with cv.put, so a null schedule clears the stored schedule and
        // an expiry of 0 is stored. addChannelTeam, by contrast, skips both in those cases.
        ContentValues cv = new ContentValues();
        cv.put("invite_schedule", team.getInviteSchedule());
        cv.put("invite_expires", team.getInviteExpires());
        return update(db(), TABLE_TEAM, cv, "team_key = ?", new String[]{team.getKey()});
    }

    public void updateChannelTeamJoinInvite(RapoChannelTeam team) {
        // All four invite columns are overwritten, nulls and 0 included, and the update result is
        // discarded.
        ContentValues cv = new ContentValues();
        cv.put("invite_key", team.getInviteKey());
        cv.put("invite_schedule", team.getInviteSchedule());
        cv.put("invite_message", team.getInviteMessage());
        cv.put("invite_expires", team.getInviteExpires());
        update(db(), TABLE_TEAM, cv, "team_key = ?", new String[]{team.getKey()});
    }

    /**
     * The team with its members, pages, tracks, tournaments and conditions, or null.
     */
    public RapoChannelTeam getRapoChannelTeamByKey(String teamKey) {
        RapoChannelTeam team = one(db(), "SELECT * FROM " + TABLE_TEAM + " WHERE team_key = ?", new String[]{teamKey},
                RapoChannelDAO::team);
        if (team != null) {
            // loadTeamDetails runs one query for members and one IN query each for pages,
            // trackers, tournaments and circles. Each conversation found there then loads its own
            // users and messages.
            loadTeamDetails(team);
        }
        return team;
    }

    /**
     * Every team of the channel, loaded as getRapoChannelTeamByKey loads one, ordered by name.
     */
    public List<RapoChannelTeam> getRapoChannelTeamList(String channelKey) {
        // Every team is loaded in full. The cost grows with the number of teams and with the
        // conversations named in each team's tracks and circles.
        List<RapoChannelTeam> teams = list(db(), "SELECT * FROM " + TABLE_TEAM + " WHERE ch_key = ? ORDER BY name COLLATE NOCASE",
                new String[]{channelKey}, RapoChannelDAO::team);
        for (RapoChannelTeam team : teams) {
            loadTeamDetails(team);
        }
        return teams;
    }

    /**
     * Teams whose keys are in a list made by getInWords, with their members.
     */
    public List<RapoChannelTeam> getTrackerTeamListByData(String inWords) {
        // Same key-list pattern as getPageListByData: an empty key list returns at once and runs
        // no query.
        String[] keys = splitInWords(inWords);
        if (keys.length == 0) {
            return new ArrayList<>();
        }
        List<RapoChannelTeam> teams = list(db(), "SELECT * FROM " + TABLE_TEAM + " WHERE team_key IN (" + Helper.makePlaceholders(keys.length)
                + ") ORDER BY name COLLATE NOCASE", keys, RapoChannelDAO::team);
        for (RapoChannelTeam team : teams) {
            // Only members are attached here. Pages, trackers, tournaments, circles and conditions
            // stay unparsed, unlike in loadTeamDetails.
            team.setMemberList(getTeamMembers(team.getKey()));
        }
        return teams;
    }

    /**
     * Deletes the team and its members.
     */
    public void deleteRapoChannelTeamByKey(String teamKey) {
        // Both deletes match on team_key, and their results are discarded. The member rows are
        // removed first, then the team row.
        delete(db(), TABLE_TEAM_MEMBER, "team_key = ?", new String[]{teamKey});
        delete(db(), TABLE_TEAM, "team_key = ?", new String[]{teamKey});
    }

    /**
     * Adds the member to the team or updates its row in that team. A member without a logo keeps
     * the stored one.
     */
    public long addChannelTeamMember(RapoChannelTeamMember member) {
        // Team member rows are matched by team key and member key, so a person in three teams has
        // three rows, each with its own role and status.
        ContentValues cv = new ContentValues();
        put(cv, "member_key", member.getKey());
        cv.put("team_id", member.getTeamId());
        put(cv, "team_key", member.getTeamKey());
        cv.put("ch_id", member.getChId());
        put(cv, "ch_key", member.getChKey());
        put(cv, "name", member.getName());
        put(cv, "color_code", member.getColorCode());
        put(cv, "logo", member.getLogo());
        put(cv, "logo_url", member.getLogoUrl());
        // Role, status, channel role, availability and super-admin status always overwrite. Name,
        // colour and logo go through put and keep stored values on null.
        cv.put("team_role", member.getRole());
        cv.put("status", member.getStatus());
        cv.put("channel_role", member.getChannelRole());
        cv.put("availability", member.getAvailability());
        cv.put("super_admin_status", member.getSuperAdminStatus());
        return upsert(db(), TABLE_TEAM_MEMBER, "id", cv, null, "team_key = ? AND member_key = ?",
                new String[]{member.getTeamKey(), member.getKey()});
    }

    /**
     * Any team row of the member, one with a stored logo first.
     */
    public RapoChannelTeamMember getRapoChannelTeamMemberByKey(String memberKey) {
        // (logo IS NULL) is 0 for rows with a logo and 1 for rows without, so rows with a logo
        // sort first and ties go to the highest id. one maps every matching row and keeps only the
        // first.
        return one(db(), "SELECT * FROM " + TABLE_TEAM_MEMBER + " WHERE member_key = ? ORDER BY (logo IS NULL), id DESC",
                new String[]{memberKey}, RapoChannelDAO::teamMember);
    }

    public void deleteRapoChannelTeamMemberByKey(String teamKey, String memberKey) {
        delete(db(), TABLE_TEAM_MEMBER, "team_key = ? AND member_key = ?", new String[]{teamKey, memberKey});
    }

    private List<RapoChannelTeamMember> getTeamMembers(String teamKey) {
        return list(db(), "SELECT * FROM " + TABLE_TEAM_MEMBER + " WHERE team_key = ? ORDER BY name COLLATE NOCASE",
                new String[]{teamKey}, RapoChannelDAO::teamMember);
    }

    private void loadTeamDetails(RapoChannelTeam team) {
        // Keyed lists go through getInWords and an IN query; condition lists go through the JSON
        // parsers below. Null or unreadable text gives an empty list in both cases.
        team.setMemberList(getTeamMembers(team.getKey()));
        team.setPageList(getPageListByData(getInWords(team.getPagesData())));
        team.setTrackerList(getTeamTrackerList(getInWords(team.getTracksData())));
        team.setTournamentList(getTeamTournamentList(getInWords(team.getTournamentsData())));
        // Circles are conversations too, so the same conversation key lookup that loads trackers
        // loads them from the circles text.
        team.setCircleList(getTeamTrackerList(getInWords(team.getCirclesData())));
        // Each parsed condition is stamped with this team's key and name.
        team.setTeamLocationList(parseLocations(team.getLocationsData(), team.getKey(), team.getName()));
        team.setTeamLanguageList(parseLanguages(team.getLanguagesData(), team.getKey(), team.getName()));
        team.setTeamAccessWebPageList(parseWebPages(team.getWebsitesData(), team.getKey(), team.getName()));
        team.setTeamTimeSlotList(parseTimeSlots(team.getTimeslotsData(), team.getKey(), team.getName()));
    }

    private static RapoChannelTeam team(Cursor c) {
        RapoChannelTeam team = new RapoChannelTeam();
        team.setId(lng(c, "id"));
        team.setKey(str(c, "team_key"));
        team.setChId(lng(c, "ch_id"));
        team.setChKey(str(c, "ch_key"));
        team.setName(str(c, "name"));
        team.setColorCode(str(c, "color_code"));
        team.setIsDefault(num(c, "is_default"));
        team.setCrBy(str(c, "cr_by"));
        team.setCrDate(lng(c, "cr_date"));
        team.setService(num(c, "service"));
        team.setPagesData(str(c, "pages"));
        team.setLocationsData(str(c, "locations"));
        team.setLanguagesData(str(c, "languages"));
        team.setWebsitesData(str(c, "websites"));
        team.setTimeslotsData(str(c, "timeslots"));
        // A NULL invite_key is read as "", so after mapping the team's invite key is never null.
        team.setInviteKey(str(c, "invite_key") == null ? "" : str(c, "invite_key"));
        team.setInviteSchedule(str(c, "invite_schedule"));
        team.setInviteMessage(str(c, "invite_message"));
        team.setInviteExpires(lng(c, "invite_expires"));
        team.setCirclesData(str(c, "circles"));
        team.setTracksData(str(c, "tracks"));
        team.setTournamentsData(str(c, "tournaments"));
        return team;
    }

    private static RapoChannelTeamMember teamMember(Cursor c) {
        RapoChannelTeamMember member = new RapoChannelTeamMember();
        member.setId(lng(c, "id"));
        member.setKey(str(c, "member_key"));
        member.setTeamId(lng(c, "team_id"));
        member.setTeamKey(str(c, "team_key"));
        member.setChId(lng(c, "ch_id"));
        member.setChKey(str(c, "ch_key"));
        member.setName(str(c, "name"));
        member.setColorCode(str(c, "color_code"));
        member.setLogo(bmp(c, "logo"));
        member.setLogoUrl(str(c, "logo_url"));
        member.setRole(num(c, "team_role"));
        member.setStatus(num(c, "status"));
        member.setChannelRole(num(c, "channel_role"));
        member.setAvailability(num(c, "availability"));
        member.setSuperAdminStatus(num(c, "super_admin_status"));
        return member;
    }

    // Team conditions are stored as the JSON the server sends: locations and languages as
    // {iso: {"loc"|"lan", "rt"}}, websites as [{"url", "rt", "rts": [...]}] and time slots as
    // [{"fday", "fhour", "fhour_at", "tday", "thour", "thour_at", "time_zone", "rt"}].

    private static List<TeamLocation> parseLocations(String data, String teamKey, String teamTitle) {
        // Each top-level key is taken as an ISO code, and its value must be an object; other
        // values are skipped. Example: {"FR":{"loc":"France","rt":2}} gives one location with ISO
        // code FR, location France and restriction type 2.
        List<TeamLocation> locations = new ArrayList<>();
        JSONObject json = jsonObject(data);
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String iso = it.next();
            JSONObject l = json.optJSONObject(iso);
            if (l != null) {
                TeamLocation location = new TeamLocation();
                location.setTeamFBID(teamKey);
                location.setTeamTitle(teamTitle);
                location.setIsoCode(iso);
                // optString gives "" for a missing field and optInt gives 0, so a partial entry
                // still yields a condition rather than being dropped.
                location.setLocation(l.optString("loc"));
                location.setRestrictionType(l.optInt("rt"));
                locations.add(location);
            }
        }
        return locations;
    }

    private static List<TeamLanguage> parseLanguages(String data, String teamKey, String teamTitle) {
        // Same shape as parseLocations, with the language name under "lan" instead of "loc".
        List<TeamLanguage> languages = new ArrayList<>();
        JSONObject json = jsonObject(data);
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String iso = it.next();
            JSONObject l = json.optJSONObject(iso);
            if (l != null) {
                TeamLanguage language = new TeamLanguage();
                language.setTeamFBID(teamKey);
                language.setTeamTitle(teamTitle);
                language.setIsoCode(iso);
                language.setLanguage(l.optString("lan"));
                language.setRestrictionType(l.optInt("rt"));
                languages.add(language);
            }
        }
        return languages;
    }

    private static List<TeamAccessWebPage> parseWebPages(String data, String teamKey, String teamTitle) {
        List<TeamAccessWebPage> webPages = new ArrayList<>();
        // jsonArray gives an empty array for null, blank or unparsable text, so the loop simply
        // runs zero times.
        JSONArray json = jsonArray(data);
        for (int i = 0; i < json.length(); i++) {
            JSONObject w = json.optJSONObject(i);
            if (w != null) {
                TeamAccessWebPage webPage = new TeamAccessWebPage();
                webPage.setTeamFBID(teamKey);
                webPage.setTeamTitle(teamTitle);
                webPage.setUrl(w.optString("url"));
                webPage.setRestrictionType(w.optInt("rt"));
                // The nested "rts" array is parsed by this same method. When "rts" is absent,
                // optJSONArray gives null and String.valueOf turns it into "null". new
                // JSONArray("null") throws, jsonArray returns an empty array, and the recursion
                // stops.
                List<TeamAccessWebPage> excludes = parseWebPages(String.valueOf(w.optJSONArray("rts")), teamKey, teamTitle);
                for (TeamAccessWebPage exclude : excludes) {
                    // Each exclusion gets this entry's URL as its parent. Exclusions nested deeper
                    // get their own direct parent's URL from the inner call.
                    exclude.setParentURL(webPage.getUrl());
                }
                webPage.setExcludeList(excludes);
                webPages.add(webPage);
            }
        }
        return webPages;
    }

    private static List<TeamTimeSlot> parseTimeSlots(String data, String teamKey, String teamTitle) {
        List<TeamTimeSlot> timeSlots = new ArrayList<>();
        // Every time field is kept as text exactly as received; only the restriction type is read
        // as an int, defaulting to 0.
        JSONArray json = jsonArray(data);
        for (int i = 0; i < json.length(); i++) {
            JSONObject t = json.optJSONObject(i);
            if (t != null) {
                TeamTimeSlot timeSlot = new TeamTimeSlot();
                timeSlot.setTeamFBID(teamKey);
                timeSlot.setTeamTitle(teamTitle);
                timeSlot.setDayFrom(t.optString("fday"));
                timeSlot.setStartHour(t.optString("fhour"));
                timeSlot.setStartAT(t.optString("fhour_at"));
                timeSlot.setDayTo(t.optString("tday"));
                timeSlot.setEndHour(t.optString("thour"));
                timeSlot.setEndAT(t.optString("thour_at"));
                timeSlot.setTimeZone(t.optString("time_zone"));
                timeSlot.setRestrictionType(t.optInt("rt"));
                timeSlots.add(timeSlot);
            }
        }
        return timeSlots;
    }

    // ==============================================================================================
    // Conversations: chats, circles and trackers
    // ==============================================================================================

    /**
     * Adds the conversation or updates the stored row with the same key. The unread count is
     * written only for a new row (updatePageChatCount owns it afterwards), and the invite
     * expiry only when set.
     */
    public long addOrUpdatePageConversation(RapoChat chat) {
        // Conversation rows are matched on the key column. Null strings keep stored text, and
        // numeric columns always overwrite.
        ContentValues cv = new ContentValues();
        put(cv, "key", chat.getChatKey());
        put(cv, "channel_key", chat.getChKey());
        put(cv, "page_key", chat.getPageKey());
        cv.put("channel_id", chat.getChId());
        cv.put("page_id", chat.getPageId());
        put(cv, "color_code", chat.getColorCode());
        put(cv, "cr_by", chat.getCrBy());
        cv.put("cr_date", chat.getCrDate());
        put(cv, "cr_name", chat.getCrName());
        put(cv, "last_msg_key", chat.getLastMsgId());
        put(cv, "last_msg_text", chat.getLastMsgText());
        cv.put("last_update_time", chat.getLastUpdateDate());
        put(cv, "access_type", chat.getAccessType());
        put(cv, "browser", chat.getBrowser());
        put(cv, "browser_version", chat.getBrowser_version());
        put(cv, "city", chat.getCity());
        put(cv, "country", chat.getCountry());
        put(cv, "device", chat.getDevice());
        put(cv, "req_from", chat.getFrom());
        put(cv, "os", chat.getOs());
        put(cv, "os_version", chat.getOsVersion());
        put(cv, "referral_url", chat.getReferralUrl());
        put(cv, "region", chat.getRegion());
        cv.put("status", chat.getStatus());
        put(cv, "title", chat.getTitle());
        cv.put("type", chat.getType());
        put(cv, "invite_key", chat.getInviteKey());
        put(cv, "invite_duration", chat.getInviteDuration());
        put(cv, "invite_message", chat.getInviteMessage());
        // As in addChannelTeam, an expiry of 0 or less is left out, so a conversation download
        // without invite data does not clear a stored expiry.
        if (chat.getInviteExpires() > 0) {
            cv.put("invite_expires", chat.getInviteExpires());
        }
        put(cv, "circle_pages", chat.getCirclePageData());
        // The circle and tracker ints are written for every conversation type. A plain chat
        // therefore overwrites them with whatever its RapoChat holds, 0 by default for an int
        // field.
        cv.put("circle_type", chat.getCircleType());
        cv.put("can_join", chat.getWhoJoinCircle());
        cv.put("how_join", chat.getHowJoinCircle());
        cv.put("is_all_pages", chat.getIsAllPages());
        put(cv, "email_domains_data", chat.getCircleEmailDomainsData());
        put(cv, "tracker_pages", chat.getTrackerPageData());
        cv.put("tracker_is_all_pages", chat.getIsTrackerAllPages());
        cv.put("tracker_type", chat.getTrackerType());
        cv.put("tracker_who_can_join", chat.getWhoJoinTracker());
        cv.put("tracker_how_join", chat.getHowJoinTracker());
        cv.put("tracker_chat_status", chat.getTrackerChatStatus());
        put(cv, "tracker_email_domains_data", chat.getTrackerEmailDomainsData());
        put(cv, "tracker_meta_data", chat.getTrackerMetaData());
        put(cv, "tracker_geo_data", chat.getTrackerGeoData());
        put(cv, "tracker_team_data", chat.getTrackerTeamsData());
        put(cv, "tracker_tags_data", chat.getTrackerTagData());
        // The unread count reaches the table only when the row is inserted. Later downloads leave
        // the count that updatePageChatCount set.
        ContentValues newOnly = new ContentValues();
        newOnly.put("unread_count", chat.getUnreadCount());
        return upsert(db(), TABLE_CONVERSATION, "id", cv, newOnly, "key = ?", new String[]{chat.getChatKey()});
    }

    /**
     * The conversation with its users, messages (oldest first) and the lists kept as data
     * (pages, teams, email domains, metadata, tags), or null.
     */
    public RapoChat getPageConversationByKey(String chatKey) {
        // chats loads users, messages and data lists for every row it maps; this method then keeps
        // the first one.
        List<RapoChat> chats = chats(SELECT_CONVERSATION + " WHERE key = ?", new String[]{chatKey});
        return chats.isEmpty() ? null : chats.get(0);
    }

    /**
     * The newest open (status 1) conversation on the page, or null.
     */
    public RapoChat getPageActiveChat(String pageKey) {
        // LIMIT 1 keeps chats to one conversation, so only the newest open one has its nested
        // lists loaded.
        List<RapoChat> chats = chats(SELECT_CONVERSATION + " WHERE page_key = ? AND status = 1 ORDER BY last_update_time DESC LIMIT 1",
                new String[]{pageKey});
        return chats.isEmpty() ? null : chats.get(0);
    }

    /**
     * Conversations of the given types, newest first. A non-empty searchText keeps those whose
     * title or one of whose users' names contains it.
     */
    public List<RapoChat> getPersonalConversationsByType(String searchText, String[] types) {
        // Arguments are added in placeholder order: the type values first, then the two LIKE
        // patterns. Example: types {"1","2"} and searchText " ann " give
        // {"1","2","%ann%","%ann%"}.
        List<String> args = new ArrayList<>();
        for (String type : types) {
            args.add(type);
        }
        String sql = SELECT_CONVERSATION + " WHERE type IN (" + Helper.makePlaceholders(types.length) + ")";
        // A null, empty or whitespace-only searchText adds no filter, so every conversation of the
        // types is returned.
        if (searchText != null && searchText.trim().length() > 0) {
            String like = "%" + searchText.trim() + "%";
            // The subquery keeps conversations in which any user row's name contains the text.
            // SQLite's LIKE ignores ASCII case by default, and % or _ in the text act as
            // wildcards.
            sql += " AND (title LIKE ? OR key IN (SELECT conv_key FROM " + TABLE_CONVERSATION_USER + " WHERE name LIKE ?))";
            args.add(like);
            args.add(like);
        }
        return chats(sql + " ORDER BY last_update_time DESC", args.toArray(new String[0]));
    }

    /**
     * Trackers (type 6) of the channel by title. A non-empty searchText keeps the titles that
     * contain it.
     */
    public List<RapoChat> getChannelTracks(String channelKey, String searchText) {
        // The text is not trimmed here, and % and _ in it act as LIKE wildcards. Titles are sorted
        // without regard to ASCII case.
        if (searchText != null && searchText.length() > 0) {
            return chats(SELECT_CONVERSATION + " WHERE channel_key = ? AND type = ? AND title LIKE ? ORDER BY title COLLATE NOCASE",
                    new String[]{channelKey, TYPE_TRACKER, "%" + searchText + "%"});
        }
        return chats(SELECT_CONVERSATION + " WHERE channel_key = ? AND type = ? ORDER BY title COLLATE NOCASE",
                new String[]{channelKey, TYPE_TRACKER});
    }

    /**
     * Conversations (a team's trackers or circles) whose keys are in a list made by getInWords,
     * by title.
     */
    public List<RapoChat> getTeamTrackerList(String inWords) {
        // Circles stored as conversation keys go through this method too, because the query only
        // matches the key column and does not check the type.
        String[] keys = splitInWords(inWords);
        if (keys.length == 0) {
            return new ArrayList<>();
        }
        return chats(SELECT_CONVERSATION + " WHERE key IN (" + Helper.makePlaceholders(keys.length) + ") ORDER BY title COLLATE NOCASE", keys);
    }

    public boolean updatePageConversationInviteData(RapoChat chat) {
        // invite_key and invite_duration use cv.put, so null values clear them. invite_message
        // uses put, so a null keeps it. The expiry is always written, 0 included.
        ContentValues cv = new ContentValues();
        cv.put("invite_key", chat.getInviteKey());
        cv.put("invite_duration", chat.getInviteDuration());
        put(cv, "invite_message", chat.getInviteMessage());
        cv.put("invite_expires", chat.getInviteExpires());
        return update(db(), TABLE_CONVERSATION, cv, "key = ?", new String[]{chat.getChatKey()});
    }

    public boolean updatePageChatCount(String chatKey, int count) {
        // Sets the stored count to exactly this value; it does not add to it.
        ContentValues cv = new ContentValues();
        cv.put("unread_count", count);
        return update(db(), TABLE_CONVERSATION, cv, "key = ?", new String[]{chatKey});
    }

    /**
     * Deletes the conversation. Its users and messages go with it through the foreign keys.
     */
    public boolean deletePageConversation(String chatKey) {
        return delete(db(), TABLE_CONVERSATION, "key = ?", new String[]{chatKey});
    }

    /**
     * Email domains of a circle, from its JSON array of domain names.
     */
    public List<RapoCircleEmailDomain> getCircleEmailDomainList(String data, long circleId, String circleKey) {
        List<RapoCircleEmailDomain> domains = new ArrayList<>();
        // Each array element's text becomes one domain, tagged with the conversation's row id and
        // key. Null, blank or unparsable data gives an empty list.
        JSONArray json = jsonArray(data);
        for (int i = 0; i < json.length(); i++) {
            RapoCircleEmailDomain domain = new RapoCircleEmailDomain();
            domain.setCircleId(circleId);
            domain.setCircleKey(circleKey);
            domain.setEmailDomain(json.optString(i));
            domains.add(domain);
        }
        return domains;
    }

    /**
     * Email domains of a tracker, from its JSON array of domain names.
     */
    public List<RapoTrackerEmailDomain> getTrackerEmailDomainList(String data, long trackerId, String trackerKey) {
        List<RapoTrackerEmailDomain> domains = new ArrayList<>();
        // Same as getCircleEmailDomainList, but builds tracker domain objects tagged with the
        // tracker's row id and key.
        JSONArray json = jsonArray(data);
        for (int i = 0; i < json.length(); i++) {
            RapoTrackerEmailDomain domain = new RapoTrackerEmailDomain();
            domain.setTrackerId(trackerId);
            domain.setTrackerKey(trackerKey);
            domain.setEmailDomain(json.optString(i));
            domains.add(domain);
        }
        return domains;
    }

    /**
     * Tracker metadata from its JSON array of {"key", "value"} objects.
     */
    public List<TrackerMeta> getTrackerMetadataList(String data) {
        List<TrackerMeta> metaList = new ArrayList<>();
        // Elements that are not objects are skipped. A missing key or value reads as "".
        JSONArray json = jsonArray(data);
        for (int i = 0; i < json.length(); i++) {
            JSONObject m = json.optJSONObject(i);
            if (m != null) {
                TrackerMeta meta = new TrackerMeta();
                meta.setKey(m.optString("key"));
                meta.setValue(m.optString("value"));
                metaList.add(meta);
            }
        }
        return metaList;
    }

    /**
     * Turns stored list data into the key list that the ...ByData and ...List(inWords) queries
     * take: a JSON array of keys, of objects with a "key" (or "id"), or the "[a, b]" text of a
     * Java list. The keys are joined with commas; empty or unreadable data gives "".
     */
    public String getInWords(String data) {
        // Example: '[{"key":"p1"},{"id":"p2"},"p3"]' parses to three items. The first gives p1
        // from "key", the second falls back to "id" and gives p2, and the third is not an object,
        // so its text p3 is used. The result is "p1,p2,p3".
        StringBuilder words = new StringBuilder();
        if (data != null && data.trim().length() > 0) {
            JSONArray json = jsonArray(data);
            if (json.length() > 0) {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject item = json.optJSONObject(i);
                    // optString("key", fallback) returns the fallback only when "key" is absent.
                    // An object with neither field gives "", which appendWord drops.
                    String key = item != null ? item.optString("key", item.optString("id", "")) : json.optString(i);
                    appendWord(words, key);
                }
            } else if (!data.trim().startsWith("[{")) {
                for (String key : data.trim().replace("[", "").replace("]", "").split(",")) {
                    appendWord(words, key);
                }
            }
        }
        return words.toString();
    }

    private static void appendWord(StringBuilder words, String key) {
        // Blank keys are dropped and each key is trimmed. A comma goes only between keys, so the
        // result never starts or ends with one.
        if (key != null && key.trim().length() > 0) {
            words.append(words.length() > 0 ? "," : "").append(key.trim());
        }
    }

    private static String[] splitInWords(String inWords) {
        // No trimming is done here, because getInWords already trimmed every key it joined.
        return inWords == null || inWords.length() == 0 ? new String[0] : inWords.split(",");
    }

    /**
     * Reads the conversations of a query and loads each one's users, messages and data lists.
     */
    private List<RapoChat> chats(String sql, String[] args) {
        // Each mapped conversation then runs one query for users and one for messages, plus one IN
        // query each for circle pages, tracker pages and tracker teams when that data is stored.
        List<RapoChat> chats = list(db(), sql, args, RapoChannelDAO::chat);
        for (RapoChat chat : chats) {
            chat.setRapoChatUserList(getConversationUsers(chat.getChatKey()));
            chat.setRapoChatMessageList(list(db(), "SELECT * FROM " + TABLE_CONVERSATION_MESSAGE
                    + " WHERE conv_key = ? ORDER BY msg_time ASC", new String[]{chat.getChatKey()}, RapoChannelDAO::message));
            // When the column is NULL, the page list is not set at all rather than set to an empty
            // list; the tracker page and team lists below work the same way.
            if (chat.getCirclePageData() != null) {
                chat.setCirclePageList(getPageListByData(getInWords(chat.getCirclePageData())));
            }
            chat.setCircleEmailDomainList(getCircleEmailDomainList(chat.getCircleEmailDomainsData(), chat.getId(), chat.getChatKey()));
            if (chat.getTrackerPageData() != null) {
                chat.setTrackerPageList(getPageListByData(getInWords(chat.getTrackerPageData())));
            }
            chat.setTrackerEmailDomainList(getTrackerEmailDomainList(chat.getTrackerEmailDomainsData(), chat.getId(), chat.getChatKey()));
            chat.setTrackerMetaList(getTrackerMetadataList(chat.getTrackerMetaData()));
            if (chat.getTrackerTeamsData() != null) {
                chat.setTrakerTeams(getTrackerTeamListByData(getInWords(chat.getTrackerTeamsData())));
            }
            // Tags are stored as a JSON array of names. Each gets its 1-based position as id and
            // is marked selected, so ["a","b"] gives tags 1 and 2.
            List<RapoTrackerTag> tags = new ArrayList<>();
            JSONArray tagNames = jsonArray(chat.getTrackerTagData());
            for (int i = 0; i < tagNames.length(); i++) {
                RapoTrackerTag tag = new RapoTrackerTag();
                tag.setId(i + 1);
                tag.setTagName(tagNames.optString(i));
                tag.setIsSelected(1);
                tags.add(tag);
            }
            chat.setTrackerTagList(tags);
        }
        return chats;
    }

    private static RapoChat chat(Cursor c) {
        RapoChat chat = new RapoChat();
        chat.setId(lng(c, "id"));
        chat.setChatKey(str(c, "key"));
        chat.setChKey(str(c, "channel_key"));
        chat.setPageKey(str(c, "page_key"));
        chat.setChId(lng(c, "channel_id"));
        chat.setPageId(lng(c, "page_id"));
        chat.setColorCode(str(c, "color_code"));
        chat.setCrBy(str(c, "cr_by"));
        chat.setCrDate(lng(c, "cr_date"));
        chat.setCrName(str(c, "cr_name"));
        chat.setLastMsgId(str(c, "last_msg_key"));
        chat.setLastMsgText(str(c, "last_msg_text"));
        chat.setLastUpdateDate(lng(c, "last_update_time"));
        chat.setAccessType(str(c, "access_type"));
        chat.setBrowser(str(c, "browser"));
        chat.setBrowser_version(str(c, "browser_version"));
        chat.setCity(str(c, "city"));
        chat.setCountry(str(c, "country"));
        chat.setDevice(str(c, "device"));
        chat.setFrom(str(c, "req_from"));
        chat.setOs(str(c, "os"));
        chat.setOsVersion(str(c, "os_version"));
        chat.setReferralUrl(str(c, "referral_url"));
        chat.setRegion(str(c, "region"));
        chat.setStatus(num(c, "status"));
        chat.setTitle(str(c, "title"));
        chat.setUnreadCount(num(c, "unread_count"));
        chat.setType(num(c, "type"));
        chat.setInviteKey(str(c, "invite_key"));
        chat.setInviteDuration(str(c, "invite_duration"));
        chat.setInviteMessage(str(c, "invite_message"));
        chat.setInviteExpires(lng(c, "invite_expires"));
        chat.setCirclePageData(str(c, "circle_pages"));
        chat.setCircleType(num(c, "circle_type"));
        chat.setWhoJoinCircle(num(c, "can_join"));
        chat.setHowJoinCircle(num(c, "how_join"));
        chat.setIsAllPages(num(c, "is_all_pages"));
        chat.setCircleEmailDomainsData(str(c, "email_domains_data"));
        chat.setTrackerPageData(str(c, "tracker_pages"));
        chat.setIsTrackerAllPages(num(c, "tracker_is_all_pages"));
        chat.setTrackerType(num(c, "tracker_type"));
        chat.setWhoJoinTracker(num(c, "tracker_who_can_join"));
        chat.setHowJoinTracker(num(c, "tracker_how_join"));
        chat.setTrackerChatStatus(num(c, "tracker_chat_status"));
        chat.setTrackerEmailDomainsData(str(c, "tracker_email_domains_data"));
        chat.setTrackerMetaData(str(c, "tracker_meta_data"));
        chat.setTrackerGeoData(str(c, "tracker_geo_data"));
        chat.setTrackerTeamsData(str(c, "tracker_team_data"));
        chat.setTrackerTagData(str(c, "tracker_tags_data"));
        return chat;
    }

    // ==============================================================================================
    // Conversation users
    // ==============================================================================================

    /**
     * Adds the user to the conversation or updates its row there. A user without a thumbnail
     * keeps the stored one, and read bookmarks (rt, lt) of 0 keep the stored bookmarks. When the
     * user carries no conversation row id, the id is taken from the conversation with its key.
     */
    public long addOrUpdateConversationUser(RapoChatUser user) {
        // The conversation row id is taken from the user when present; otherwise the conversation
        // is looked up by its key. That lookup runs chats-free through one, so only the
        // conversation row itself is read.
        long convId = user.getChatId();
        if (convId <= 0) {
            RapoChat chat = one(db(), SELECT_CONVERSATION + " WHERE key = ?", new String[]{user.getChatKey()}, RapoChannelDAO::chat);
            convId = chat != null ? chat.getId() : -1;
        }
        // When no conversation is stored, nothing is written and -1 is returned, the same value
        // upsert uses for an error.
        if (convId <= 0) {
            Log.d(TAG, "No conversation for user " + user.getUserKey() + "#" + user.getChatKey());
            return -1;
        }
        ContentValues cv = new ContentValues();
        put(cv, "user_key", user.getUserKey());
        put(cv, "conv_key", user.getChatKey());
        cv.put("conv_id", convId);
        // A null user name is stored as "", so the name never inserts as NULL and the
        // case-insensitive name sort still has text to compare.
        cv.put("name", user.getUserName() == null ? "" : user.getUserName());
        put(cv, "color_code", user.getColorCode());
        put(cv, "logo", user.getThumbnail());
        put(cv, "logo_url", user.getThumbURL());
        cv.put("type", user.getUserType());
        put(cv, "category", user.getUserCategory());
        // rt and lt are written only when positive, so a download without bookmarks (0) keeps the
        // stored values.
        if (user.getRt() > 0) {
            cv.put("rt", user.getRt());
        }
        if (user.getLt() > 0) {
            cv.put("lt", user.getLt());
        }
        // These flags and the join date always overwrite, even when the object carries 0.
        cv.put("is_open", user.getIsOpen());
        cv.put("uc", user.getUc());
        cv.put("join_date", user.getJoiningDate());
        cv.put("leave_status", user.getLeaveStatus());
        cv.put("clog_status", user.getClogStatus());
        return upsert(db(), TABLE_CONVERSATION_USER, "id", cv, null, "conv_key = ? AND user_key = ?",
                new String[]{user.getChatKey(), user.getUserKey()});
    }

    /**
     * A stored row of the user in any conversation, one with a thumbnail first.
     */
    public RapoChatUser getConversationUser(String userKey) {
        // Same ordering as getRapoChannelTeamMemberByKey: rows with a logo first, then the highest
        // id, across every conversation of the user.
        return one(db(), "SELECT * FROM " + TABLE_CONVERSATION_USER + " WHERE user_key = ? ORDER BY (logo IS NULL), id DESC",
                new String[]{userKey}, RapoChannelDAO::chatUser);
    }

    public List<RapoChatUser> getConversationUsers(String chatKey) {
        return list(db(), "SELECT * FROM " + TABLE_CONVERSATION_USER + " WHERE conv_key = ? ORDER BY name COLLATE NOCASE",
                new String[]{chatKey}, RapoChannelDAO::chatUser);
    }

    public boolean deletePageConversationUser(String chatKey, String userKey) {
        return delete(db(), TABLE_CONVERSATION_USER, "conv_key = ? AND user_key = ?", new String[]{chatKey, userKey});
    }

    /**
     * Stores the thumbnail in every conversation row of the user.
     */
    public boolean updateConversationUserLogo(RapoChatUser user) {
        ContentValues cv = new ContentValues();
        // The logo is written with cv.put, so a user without a thumbnail stores NULL and clears
        // the logo in every row of that user. A null URL goes through put and keeps the stored
        // URL.
        cv.put("logo", png(user.getThumbnail()));
        put(cv, "logo_url", user.getThumbURL());
        return update(db(), TABLE_CONVERSATION_USER, cv, "user_key = ?", new String[]{user.getUserKey()});
    }

    private static RapoChatUser chatUser(Cursor c) {
        RapoChatUser user = new RapoChatUser();
        user.setId(lng(c, "id"));
        user.setUserKey(str(c, "user_key"));
        user.setChatKey(str(c, "conv_key"));
        user.setChatId(lng(c, "conv_id"));
        user.setUserName(str(c, "name"));
        user.setColorCode(str(c, "color_code"));
        user.setThumbnail(bmp(c, "logo"));
        user.setThumbURL(str(c, "logo_url"));
        user.setUserType(num(c, "type"));
        user.setUserCategory(str(c, "category"));
        user.setRt(lng(c, "rt"));
        user.setLt(lng(c, "lt"));
        user.setIsOpen(num(c, "is_open"));
        user.setUc(num(c, "uc"));
        user.setJoiningDate(lng(c, "join_date"));
        user.setLeaveStatus(num(c, "leave_status"));
        user.setClogStatus(num(c, "clog_status"));
        return user;
    }

    // ==============================================================================================
    // Conversation messages and board cards
    // ==============================================================================================

    /**
     * Adds the message or updates the stored row with the same key. A message without a
     * conversation row id gets the id of the conversation with its chat key, if one is stored.
     */
    public long addOrUpdateMessage(RapoChatMessage message) {
        // When the message has no conversation row id and carries a chat key, the id is looked up
        // from the stored conversation. Otherwise convId stays at 0 or below.
        long convId = message.getChatId();
        if (convId <= 0 && message.getChatKey() != null) {
            RapoChat chat = one(db(), SELECT_CONVERSATION + " WHERE key = ?", new String[]{message.getChatKey()}, RapoChannelDAO::chat);
            convId = chat != null ? chat.getId() : 0;
        }
        ContentValues cv = new ContentValues();
        put(cv, "key", message.getMsgKey());
        put(cv, "conv_key", message.getChatKey());
        // conv_id is written only when known. On an update a stored conversation id survives a
        // message that arrives without one.
        if (convId > 0) {
            cv.put("conv_id", convId);
        }
        put(cv, "page_key", message.getPageKey());
        put(cv, "message", message.getMsg());
        cv.put("type", message.getMsgType());
        cv.put("tp", message.getTp());
        put(cv, "cr_by", message.getCrBy());
        cv.put("rrs", message.getRrs());
        cv.put("msg_time", message.getTime());
        put(cv, "first_message_key", message.getFirstMessageFBID());
        put(cv, "last_message_key", message.getLastMessageFBID());
        put(cv, "reply_first_message", message.getReplyFirstMessage());
        put(cv, "reply_last_message", message.getReplyLastMessage());
        put(cv, "e_color", message.geteColor());
        put(cv, "e_id", message.geteId());
        put(cv, "e_name", message.geteName());
        put(cv, "e_thumb_url", message.geteThumbUrl());
        put(cv, "user_cat", message.getUserCat());
        put(cv, "msg_forwaed", message.getForwardDetails());
        cv.put("is_offline", message.getIsOffline());
        put(cv, "card_data", message.getMetaData());
        put(cv, "card_local_key", message.getCardClientKey());
        cv.put("card_order_date", message.getCardOrderDate());
        cv.put("card_visibility", message.getCardVisibility());
        cv.put("card_state", message.getCardState());
        // Message rows are matched on key alone, so a card re-sent under the same key replaces the
        // earlier row's columns.
        return upsert(db(), TABLE_CONVERSATION_MESSAGE, "id", cv, null, "key = ?", new String[]{message.getMsgKey()});
    }

    /**
     * The messages named by row id or by message key, oldest first.
     */
    public List<RapoChatMessage> getConversationMessageList(String[] msgIds) {
        if (msgIds == null || msgIds.length == 0) {
            return new ArrayList<>();
        }
        // The two IN lists need one copy of the values each. Example: {"5","k1"} becomes
        // {"5","k1","5","k1"}, so both "id = 5" and "key = k1" are tested for either value.
        String[] args = new String[msgIds.length * 2];
        System.arraycopy(msgIds, 0, args, 0, msgIds.length);
        System.arraycopy(msgIds, 0, args, msgIds.length, msgIds.length);
        return list(db(), "SELECT * FROM " + TABLE_CONVERSATION_MESSAGE + " WHERE id IN (" + Helper.makePlaceholders(msgIds.length)
                + ") OR key IN (" + Helper.makePlaceholders(msgIds.length) + ") ORDER BY msg_time ASC", args, RapoChannelDAO::message);
    }

    /**
     * One page of the board's stored cards (messages with card data), newest order date first.
     */
    public List<MediaCard> getBoardCards(String boardKey, int limit, int offset) {
        // card_data IS NOT NULL separates board cards from plain messages. limit and offset are
        // bound as text, so limit 20 with offset 40 returns the third page of 20.
        return list(db(), "SELECT * FROM " + TABLE_CONVERSATION_MESSAGE + " WHERE conv_key = ? AND card_data IS NOT NULL"
                + " ORDER BY card_order_date DESC LIMIT ? OFFSET ?", new String[]{boardKey, String.valueOf(limit), String.valueOf(offset)}, c -> {
            MediaCard card = new MediaCard();
            card.setId(lng(c, "id"));
            card.setServerKey(str(c, "key"));
            card.setBoardKey(str(c, "conv_key"));
            card.setBoardId(lng(c, "conv_id"));
            card.setPageKey(str(c, "page_key"));
            card.setCreatedBy(str(c, "cr_by"));
            card.setCreatedDate(lng(c, "msg_time"));
            card.setCardData(str(c, "card_data"));
            card.setLocalKey(str(c, "card_local_key"));
            card.setOrderDate(lng(c, "card_order_date"));
            card.setVisibility(num(c, "card_visibility"));
            card.setState(num(c, "card_state"));
            return card;
        });
    }

    /**
     * Static and package-visible, so other code in the package can map message rows with the same
     * column set.
     */
    static RapoChatMessage message(Cursor c) {
        RapoChatMessage message = new RapoChatMessage();
        message.setId(lng(c, "id"));
        message.setMsgKey(str(c, "key"));
        message.setChatKey(str(c, "conv_key"));
        message.setChatId(lng(c, "conv_id"));
        message.setPageKey(str(c, "page_key"));
        message.setMsg(str(c, "message"));
        message.setMsgType(num(c, "type"));
        message.setTp(num(c, "tp"));
        message.setCrBy(str(c, "cr_by"));
        message.setRrs(num(c, "rrs"));
        message.setTime(lng(c, "msg_time"));
        message.setFirstMessageFBID(str(c, "first_message_key"));
        message.setLastMessageFBID(str(c, "last_message_key"));
        message.setReplyFirstMessage(str(c, "reply_first_message"));
        message.setReplyLastMessage(str(c, "reply_last_message"));
        message.seteColor(str(c, "e_color"));
        message.seteId(str(c, "e_id"));
        message.seteName(str(c, "e_name"));
        message.seteThumbUrl(str(c, "e_thumb_url"));
        message.setUserCat(str(c, "user_cat"));
        message.setForwardDetails(str(c, "msg_forwaed"));
        message.setIsOffline(num(c, "is_offline"));
        message.setMetaData(str(c, "card_data"));
        message.setCardClientKey(str(c, "card_local_key"));
        message.setCardOrderDate(lng(c, "card_order_date"));
        message.setCardVisibility(num(c, "card_visibility"));
        message.setCardState(num(c, "card_state"));
        return message;
    }

    // ==============================================================================================
    // Domains
    // ==============================================================================================

    /**
     * Adds the domain or updates the stored one: a custom domain (with a firebase key) is matched
     * by that key, any other by its name within the channel.
     */
    public long addDomain(Domain domain) {
        ContentValues cv = new ContentValues();
        put(cv, "channel_domain_fbid", domain.getFbId());
        cv.put("channel_domain_ch_id", domain.getChId());
        put(cv, "channel_domain_ch_fbid", domain.getChKey());
        put(cv, "channel_domain_name", domain.getName());
        cv.put("channel_domain_status", domain.getStatus());
        cv.put("channel_domain_type", domain.getType());
        put(cv, "channel_domain_hosting_server", domain.getHostingServer());
        cv.put("channel_domain_verify_method", domain.getVerifyMethod());
        put(cv, "channel_domain_verify_cname_label", domain.getCNAMELabel());
        put(cv, "channel_domain_verify_cname_target", domain.getCNAMETarget());
        cv.put("cr_date", domain.getCrDate());
        // A domain with a non-empty firebase key is matched by that key, even if its name or
        // channel changed. Example: a domain renamed on the server updates its row instead of
        // inserting a second one.
        if (domain.getFbId() != null && domain.getFbId().length() > 0) {
            return upsert(db(), TABLE_DOMAIN, "channel_domain_id", cv, null, "channel_domain_fbid = ?", new String[]{domain.getFbId()});
        }
        // Without a firebase key, the pair of name and channel key identifies the row, so the same
        // name may be stored once for each channel.
        return upsert(db(), TABLE_DOMAIN, "channel_domain_id", cv, null, "channel_domain_name = ? AND channel_domain_ch_fbid = ?",
                new String[]{domain.getName(), domain.getChKey()});
    }

    /**
     * The domains of the channel by name, the one named defaultDomain marked as default.
     */
    public List<Domain> getChannelDomainList(String channelKey, String defaultDomain) {
        List<Domain> domains = list(db(), SELECT_DOMAIN + " WHERE D.channel_domain_ch_fbid = ? ORDER BY D.channel_domain_name",
                new String[]{channelKey}, RapoChannelDAO::domain);
        // isDefault is recomputed from defaultDomain, replacing the value domain() derived from
        // the joined channel row. A null defaultDomain marks no domain as default.
        for (Domain domain : domains) {
            domain.setIsDefault(domain.getName() != null && domain.getName().equals(defaultDomain) ? 1 : 0);
        }
        return domains;
    }

    /**
     * Every domain assigned to a channel, with the channel's title and unique name, grouped by
     * channel title.
     */
    public List<Domain> getAssignedChannelDomainList() {
        // No placeholders are used, so args is null. Sorting by channel key after title keeps
        // domains of two channels with the same title in separate runs.
        return list(db(), SELECT_DOMAIN + " WHERE D.channel_domain_ch_fbid IS NOT NULL AND D.channel_domain_ch_fbid <> ''"
                + " ORDER BY C.title COLLATE NOCASE, D.channel_domain_ch_fbid, D.channel_domain_name", null, RapoChannelDAO::domain);
    }

    /**
     * Custom domains (type 1) not assigned to any channel.
     */
    public List<Domain> getAvailableCustomDomainList() {
        // "Not assigned" covers both a NULL and an empty channel key, matching how
        // unAssignChannelCustomDomain and the assigned list treat the column.
        return list(db(), SELECT_DOMAIN + " WHERE D.channel_domain_type = 1 AND (D.channel_domain_ch_fbid IS NULL"
                + " OR D.channel_domain_ch_fbid = '') ORDER BY D.channel_domain_name", null, RapoChannelDAO::domain);
    }

    Domain getDomainById(long domainId) {
        return one(db(), SELECT_DOMAIN + " WHERE D.channel_domain_id = ?", new String[]{String.valueOf(domainId)}, RapoChannelDAO::domain);
    }

    /**
     * Detaches a custom domain from its channel. The row stays and becomes available again.
     */
    public boolean unAssignChannelCustomDomain(long domainId) {
        ContentValues cv = new ContentValues();
        // putNull is needed here because the put helper skips null values and would leave the
        // assignment in place.
        cv.putNull("channel_domain_ch_id");
        cv.putNull("channel_domain_ch_fbid");
        return update(db(), TABLE_DOMAIN, cv, "channel_domain_id = ?", new String[]{String.valueOf(domainId)});
    }

    public boolean deleteChannelDomainById(long domainId) {
        return delete(db(), TABLE_DOMAIN, "channel_domain_id = ?", new String[]{String.valueOf(domainId)});
    }

    private static Domain domain(Cursor c) {
        Domain domain = new Domain();
        domain.setId(lng(c, "channel_domain_id"));
        domain.setFbId(str(c, "channel_domain_fbid"));
        domain.setChId(lng(c, "channel_domain_ch_id"));
        domain.setChKey(str(c, "channel_domain_ch_fbid"));
        domain.setName(str(c, "channel_domain_name"));
        domain.setStatus(num(c, "channel_domain_status"));
        domain.setType(num(c, "channel_domain_type"));
        domain.setHostingServer(str(c, "channel_domain_hosting_server"));
        domain.setVerifyMethod(num(c, "channel_domain_verify_method"));
        domain.setCNAMELabel(str(c, "channel_domain_verify_cname_label"));
        domain.setCNAMETarget(str(c, "channel_domain_verify_cname_target"));
        domain.setCrDate(lng(c, "cr_date"));
        // The domain counts as a channel domain only when a non-empty channel key is stored.
        domain.setChannelDomain(domain.getChKey() != null && domain.getChKey().length() > 0);
        domain.setChName(str(c, "ch_title"));
        domain.setChUniqueName(str(c, "ch_unique_name"));
        // The default flag compares the name with the joined channel's default domain. That is
        // NULL when no channel matched, so an unassigned domain is never marked default.
        domain.setIsDefault(domain.getName() != null && domain.getName().equals(str(c, "ch_default_domain")) ? 1 : 0);
        return domain;
    }

    // ==============================================================================================
    // Channel forms
    // ==============================================================================================

    /**
     * The channel's own forms (type 0), oldest first, with their fields and options.
     */
    public List<ChannelForm> getChannelFormList(long channelId) {
        // The channel id is bound as text. cr_date ascending puts the oldest form first.
        return forms("SELECT * FROM " + TABLE_FORM + " WHERE channel_id = ? AND type = 0 ORDER BY cr_date",
                new String[]{String.valueOf(channelId)});
    }

    /**
     * The system forms of a type (1 pre-chat, 2 post-chat) by title, with fields and options.
     */
    public List<ChannelForm> getChannelSystemFormList(int type) {
        return forms("SELECT * FROM " + TABLE_FORM + " WHERE type = ? ORDER BY title COLLATE NOCASE",
                new String[]{String.valueOf(type)});
    }

    /**
     * The form with the firebase key, taken from the channel's forms or the system forms.
     */
    public ChannelForm getChannelFormByFBId(long channelId, String formFbId) {
        // Rows with a type other than 0 match whatever the channel id is, so a system form with
        // this firebase key is found for any channel. LIMIT 1 keeps the nested field and option
        // loading to one form.
        List<ChannelForm> forms = forms("SELECT * FROM " + TABLE_FORM + " WHERE fb_id = ? AND (channel_id = ? OR type <> 0) LIMIT 1",
                new String[]{formFbId, String.valueOf(channelId)});
        return forms.isEmpty() ? null : forms.get(0);
    }

    /**
     * Whether a page chat uses the form as its pre-chat or post-chat form.
     */
    public boolean isFormInUse(String formFbId) {
        // The same key is bound to both placeholders, and rows are counted across every page chat
        // in the table. Any failure counts as 0 and so as not in use.
        return count(db(), "SELECT COUNT(*) FROM " + TABLE_PAGE_CHAT + " WHERE pre_form_key = ? OR post_form_key = ?",
                new String[]{formFbId, formFbId}) > 0;
    }

    private List<ChannelForm> forms(String sql, String[] args) {
        // Three levels of queries run here: the forms, then one field query per form, then one
        // option query per field.
        List<ChannelForm> forms = list(db(), sql, args, c -> {
            ChannelForm form = new ChannelForm();
            form.setId(lng(c, "id"));
            form.setFbId(str(c, "fb_id"));
            form.setChannelId(lng(c, "channel_id"));
            form.setFormTitle(str(c, "title"));
            form.setCrBy(str(c, "cr_by"));
            form.setCrDate(lng(c, "cr_date"));
            form.setType(num(c, "type"));
            return form;
        });
        for (ChannelForm form : forms) {
            List<ChannelFormField> fields = list(db(), "SELECT * FROM " + TABLE_FORM_FIELD + " WHERE form_id = ? ORDER BY seq_no",
                    new String[]{String.valueOf(form.getId())}, c -> {
                        ChannelFormField field = new ChannelFormField();
                        field.setId(lng(c, "id"));
                        field.setFbId(str(c, "fb_id"));
                        field.setFormId(lng(c, "form_id"));
                        // The field's channel id is copied from its form, not read from the field
                        // row. ChangedSeqNo starts equal to the stored seq_no.
                        field.setChannelId(form.getChannelId());
                        field.setType(num(c, "type"));
                        field.setTitle(str(c, "title"));
                        field.setIsRequired(num(c, "required"));
                        field.setSeqNo(num(c, "seq_no"));
                        field.setChangedSeqNo(num(c, "seq_no"));
                        return field;
                    });
            for (ChannelFormField field : fields) {
                field.setFieldOptionList(list(db(), "SELECT * FROM " + TABLE_FORM_FIELD_OPTION + " WHERE field_id = ? ORDER BY seq_no",
                        new String[]{String.valueOf(field.getId())}, c -> {
                            // The form, field and channel ids come from the enclosing loop
                            // variables, linking each option to the exact form and field it was
                            // loaded under.
                            ChannelFormFieldOption option = new ChannelFormFieldOption();
                            option.setId(lng(c, "id"));
                            option.setFbId(str(c, "fb_id"));
                            option.setFieldId(lng(c, "field_id"));
                            option.setTitle(str(c, "title"));
                            option.setSeqNo(num(c, "seq_no"));
                            option.setChangedSeqNo(num(c, "seq_no"));
                            option.setShowFormId(str(c, "show_form_id"));
                            option.setRouteToGroupId(str(c, "route_group_id"));
                            option.setChannelId(form.getChannelId());
                            option.setChannelFormId(form.getId());
                            option.setChannelFormFieldId(field.getId());
                            return option;
                        }));
            }
            form.setChannelFormFieldList(fields);
        }
        return forms;
    }

    // ==============================================================================================
    // Tournaments and time zones
    // ==============================================================================================

    /**
     * The channel's tournaments by name. A non-empty searchText keeps the names that contain it.
     */
    public List<RapoTournament> getChannelTournaments(String channelKey, String searchText) {
        if (searchText != null && searchText.length() > 0) {
            // searchText is not trimmed, and % and _ in it act as LIKE wildcards.
            return list(db(), "SELECT * FROM " + TABLE_TOURNAMENT + " WHERE ch_key = ? AND name LIKE ? ORDER BY name COLLATE NOCASE",
                    new String[]{channelKey, "%" + searchText + "%"}, RapoChannelDAO::tournament);
        }
        return list(db(), "SELECT * FROM " + TABLE_TOURNAMENT + " WHERE ch_key = ? ORDER BY name COLLATE NOCASE",
                new String[]{channelKey}, RapoChannelDAO::tournament);
    }

    /**
     * Tournaments whose keys are in a list made by getInWords, by name.
     */
    public List<RapoTournament> getTeamTournamentList(String inWords) {
        String[] keys = splitInWords(inWords);
        if (keys.length == 0) {
            return new ArrayList<>();
        }
        // Same key-list pattern as getPageListByData: no keys, no query.
        return list(db(), "SELECT * FROM " + TABLE_TOURNAMENT + " WHERE t_key IN (" + Helper.makePlaceholders(keys.length)
                + ") ORDER BY name COLLATE NOCASE", keys, RapoChannelDAO::tournament);
    }

    private static RapoTournament tournament(Cursor c) {
        // Only key, name and colour are read; no id or other tournament columns are mapped.
        RapoTournament tournament = new RapoTournament();
        tournament.setKey(str(c, "t_key"));
        tournament.setName(str(c, "name"));
        tournament.setColorCode(str(c, "color_code"));
        return tournament;
    }

    /**
     * Time zones by offset, shared with ChannelDAO. Nothing in the app downloads them, so the
     * table is filled once from the platform time zones when it is first read while empty. The
     * key is the zone's display name with underscores for spaces (e.g.
     * "Central_European_Standard_Time", as the screens build the default zone), the text is
     * "(UTC+01:00) Central European Standard Time" and the offset is in hours.
     */
    public List<TimeZone> getTimeZones() {
        // The table is filled only when it has no rows at all, so after the first read the stored
        // zones are never refreshed from the platform.
        if (count(db(), "SELECT COUNT(*) FROM " + TABLE_TIMEZONES, null) == 0) {
            fillTimeZones();
        }
        // Zones are sorted by offset in hours, then by key, so zones sharing an offset appear in
        // key order.
        return list(db(), "SELECT * FROM " + TABLE_TIMEZONES + " ORDER BY offset, key", null, c -> {
            TimeZone timeZone = new TimeZone();
            timeZone.setId(lng(c, "id"));
            timeZone.setTimeZone(str(c, "key"));
            timeZone.setTimeZoneText(str(c, "text"));
            timeZone.setTimeZoneAbbr(str(c, "abbrivation"));
            timeZone.setTimeZoneOffset(dbl(c, "offset"));
            return timeZone;
        });
    }

    private void fillTimeZones() {
        // The map is keyed by the underscored display name. The first platform id with a given
        // name wins and later ids with the same name are skipped, while LinkedHashMap keeps the
        // ids' order.
        Map<String, ContentValues> zones = new LinkedHashMap<>();
        for (String id : java.util.TimeZone.getAvailableIDs()) {
            java.util.TimeZone zone = java.util.TimeZone.getTimeZone(id);
            // getDisplayName() returns the standard-time long name in the device's default locale,
            // so the stored keys and text follow the locale in use when the table was filled.
            String name = zone.getDisplayName();
            String key = name.replace(" ", "_");
            if (!zones.containsKey(key)) {
                // getRawOffset excludes daylight saving. Example: -12600000 ms gives -210 minutes,
                // formatted as "(UTC-03:30)" with an offset of -3.5.
                int minutes = zone.getRawOffset() / 60000;
                ContentValues cv = new ContentValues();
                cv.put("key", key);
                // Math.abs keeps the hour and minute parts positive, and the sign is printed once
                // in front. Locale.US keeps the digits ASCII.
                cv.put("text", String.format(Locale.US, "(UTC%s%02d:%02d) %s", minutes < 0 ? "-" : "+",
                        Math.abs(minutes) / 60, Math.abs(minutes) % 60, name));
                cv.put("abbrivation", zone.getDisplayName(false, java.util.TimeZone.SHORT));
                cv.put("offset", minutes / 60.0);
                zones.put(key, cv);
            }
        }
        // Every zone is inserted in one transaction, so a later reader sees either the filled
        // table or still an empty one.
        insertAll(db(), TABLE_TIMEZONES, zones.values());
    }

    // ==============================================================================================
    // Shared helpers (also used by ChannelDAO)
    // ==============================================================================================

    interface RowMapper<T> {
        /**
         * map is called once per row, with the cursor already on that row; list closes the cursor
         * afterwards, so a mapper must not keep it.
         */
        T map(Cursor cursor);
    }

    private SQLiteDatabase db() {
        // SQLiteOpenHelper keeps the database open after its first open, so calling this for each
        // query reuses the same handle.
        return dbHelper.getWritableDatabase();
    }

    /**
     * Maps every row of the query. The list is empty when nothing matches or the query fails.
     */
    static <T> ArrayList<T> list(SQLiteDatabase db, String sql, String[] args, RowMapper<T> mapper) {
        ArrayList<T> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            // rawQuery binds every argument as text, so numeric ids are passed with String.valueOf
            // throughout this class.
            cursor = db.rawQuery(sql, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    items.add(mapper.map(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Query error :" + e.getMessage() + "#" + sql);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * The first mapped row of the query, or null.
     */
    static <T> T one(SQLiteDatabase db, String sql, String[] args, RowMapper<T> mapper) {
        // Every matching row is mapped before the first is taken, so callers that expect many rows
        // add LIMIT 1 themselves.
        List<T> items = list(db, sql, args, mapper);
        return items.isEmpty() ? null : items.get(0);
    }

    static int count(SQLiteDatabase db, String sql, String[] args) {
        // Reads the first column of the first row as an int. No row or a failed query gives 0.
        Integer count = one(db, sql, args, c -> c.getInt(0));
        return count == null ? 0 : count;
    }

    /**
     * Updates the row matching where (first match) or inserts a new one. newOnly holds values
     * written only on insert and may be null.
     *
     * @return the row id, -1 on error
     */
    static long upsert(SQLiteDatabase db, String table, String idColumn, ContentValues values, ContentValues newOnly,
                       String where, String[] whereArgs) {
        long id = -1;
        Cursor cursor = null;
        try {
            // Only the id column is selected, so the lookup reads no blobs.
            cursor = db.query(table, new String[]{idColumn}, where, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
                // The update targets the row id found, so only the first matching row changes,
                // even if several rows match where.
                db.update(table, values, idColumn + " = ?", new String[]{String.valueOf(id)});
            } else {
                if (newOnly != null) {
                    // putAll adds newOnly into the caller's values map itself, so that map holds
                    // the insert-only columns after the call.
                    values.putAll(newOnly);
                }
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed
                // insert also gives -1 here.
                id = db.insert(table, null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, table + " save error :" + e.getMessage());
            id = -1;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Inserts the rows in one transaction: all of them or, on an error, none.
     */
    static void insertAll(SQLiteDatabase db, String table, Collection<ContentValues> rows) {
        db.beginTransaction();
        try {
            for (ContentValues cv : rows) {
                db.insert(table, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, table + " fill error :" + e.getMessage());
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise it
            // rolls back.
            db.endTransaction();
        }
    }

    /**
     * @return true when at least one row was updated
     */
    static boolean update(SQLiteDatabase db, String table, ContentValues values, String where, String[] whereArgs) {
        try {
            // Returns false both when no row matches and when the update throws. Callers cannot
            // tell the two apart from the result.
            return db.update(table, values, where, whereArgs) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, table + " update error :" + e.getMessage());
            return false;
        }
    }

    /**
     * @return true when at least one row was deleted
     */
    static boolean delete(SQLiteDatabase db, String table, String where, String[] whereArgs) {
        try {
            // Like update: false means either no row matched or the delete threw.
            return db.delete(table, where, whereArgs) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, table + " delete error :" + e.getMessage());
            return false;
        }
    }

    static String str(Cursor c, String column) {
        // getColumnIndex returns -1 for a column missing from the result set; the four readers
        // below then return null or 0 instead of throwing.
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    static int num(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getInt(i);
    }

    static long lng(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getLong(i);
    }

    static double dbl(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getDouble(i);
    }

    static Bitmap bmp(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // A missing column, a NULL value or an empty blob gives null. Any other bytes are decoded
        // by BitmapFactory.
        byte[] bytes = i < 0 ? null : c.getBlob(i);
        return bytes == null || bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * PNG bytes of the bitmap (lossless, so the quality is ignored), or null.
     */
    static byte[] png(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG keeps the alpha channel, and compress writes the encoded image into the in-memory
        // stream.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Puts the value unless it is null, so an update keeps the stored value.
     */
    static void put(ContentValues cv, String column, String value) {
        // Only this helper and the Bitmap overload skip null; code that must clear a column calls
        // cv.put or putNull directly.
        if (value != null) {
            cv.put(column, value);
        }
    }

    static void put(ContentValues cv, String column, Bitmap value) {
        if (value != null) {
            // The bitmap is stored as PNG bytes; bmp decodes them back on read.
            cv.put(column, png(value));
        }
    }

    static JSONArray jsonArray(String data) {
        try {
            // Null, blank or unparsable text gives a new empty array, so callers can loop over the
            // result without checks.
            return data == null || data.trim().length() == 0 ? new JSONArray() : new JSONArray(data);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static JSONObject jsonObject(String data) {
        try {
            // Null, blank or unparsable text gives a new empty object, so the key loops in
            // parseLocations and parseLanguages run zero times.
            return data == null || data.trim().length() == 0 ? new JSONObject() : new JSONObject(data);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
