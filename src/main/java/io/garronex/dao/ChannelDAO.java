/*
 * Maps the channel tables to model objects and back through RapoChannelDAO's static query and
 * write helpers. Reads assemble object graphs with follow-up queries: a channel pulls its pages
 * and domains, a page its teams, members, conditions, chat and call, and a call its dialpads with
 * their digits and digit teams. Children are joined mostly by firebase ids, and deletes remove
 * child rows before their parent by hand. Team conditions and page-member conditions share four
 * tables and are told apart by whether team_fbid is set. Shared tables are reached through the
 * RapoChannelDAO instance over the same helper.
 */
package io.garronex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import io.garronex.model.Call;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Chat;
import io.garronex.model.Clog;
import io.garronex.model.Dialpad;
import io.garronex.model.DialpadDigit;
import io.garronex.model.DialpadDigitTeam;
import io.garronex.model.Domain;
import io.garronex.model.OldChat;
import io.garronex.model.PagePermissionCustomSharing;
import io.garronex.model.PagePermissionLinkSharing;
import io.garronex.model.PagePermissionLocation;
import io.garronex.model.PagePermissionLoginDomain;
import io.garronex.model.PageTeam;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatMessage;
import io.garronex.model.RapoChatUser;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamTimeSlot;
import io.garronex.model.TimeZone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static io.garronex.dao.RapoChannelDAO.bmp;
import static io.garronex.dao.RapoChannelDAO.count;
import static io.garronex.dao.RapoChannelDAO.dbl;
import static io.garronex.dao.RapoChannelDAO.insertAll;
import static io.garronex.dao.RapoChannelDAO.delete;
import static io.garronex.dao.RapoChannelDAO.jsonArray;
import static io.garronex.dao.RapoChannelDAO.jsonObject;
import static io.garronex.dao.RapoChannelDAO.list;
import static io.garronex.dao.RapoChannelDAO.lng;
import static io.garronex.dao.RapoChannelDAO.num;
import static io.garronex.dao.RapoChannelDAO.one;
import static io.garronex.dao.RapoChannelDAO.png;
import static io.garronex.dao.RapoChannelDAO.put;
import static io.garronex.dao.RapoChannelDAO.str;
import static io.garronex.dao.RapoChannelDAO.update;
import static io.garronex.dao.RapoChannelDAO.upsert;

/**
 * Data access for the older channel generation: channels, channel pages and everything a page
 * holds (teams, members, their location/language/web page/time slot conditions, chat, clog, call
 * and dialpads), plus the countries, languages and time zones lists. The tables are created by
 * RapoDBHelper (version 108). Domains and the Rapo chat lookups are shared with RapoChannelDAO
 * and are answered by it. Errors are caught and logged inside each operation and reported through
 * the return value (-1, false, null or an empty list). Writes keyed by a firebase id are upserts
 * that return the row id; on an update a null String or Bitmap keeps the stored value.
 */
public class ChannelDAO {

    /**
     * Log tag, used by the error path of updateChannelInfo.
     */
    private static final String TAG = "@ChannelDAO";

    /**
     * Table names as RapoDBHelper creates them. page_member holds both team members (team_fbid
     * set) and page members (team_fbid NULL). The location, language, web page and time slot
     * tables hold conditions of either owner.
     */
    private static final String TABLE_CHANNEL = "channel";
    private static final String TABLE_PAGE = "channel_pages";
    private static final String TABLE_PAGE_TEAM = "page_team";
    private static final String TABLE_PAGE_MEMBER = "page_member";
    private static final String TABLE_LOCATION = "page_location";
    private static final String TABLE_LANGUAGE = "page_language";
    private static final String TABLE_WEB_PAGE = "page_web_page";
    private static final String TABLE_TIME_SLOT = "page_time_slot";
    private static final String TABLE_PAGE_CHAT = "page_chat";
    private static final String TABLE_PAGE_CLOG = "page_clog";
    private static final String TABLE_PAGE_CALL = "page_call";
    private static final String TABLE_OLD_CHAT = "channel_page_chat";
    private static final String TABLE_DIALPAD = "call_dialpad";
    private static final String TABLE_DIALPAD_DIGIT = "call_dialpad_digit";
    private static final String TABLE_DIALPAD_DIGIT_TEAM = "call_dialpad_digit_team";
    private static final String TABLE_CHANNEL_CONVERSATION = "channel_conversation";
    private static final String TABLE_COUNTRIES = "countries";
    private static final String TABLE_LANGUAGES = "languages";

    /**
     * Kept as strings because they are bound as selection arguments against the type column.
     */
    private static final String CHANNEL_TYPE_PERSONAL = "-1";
    private static final String CHANNEL_TYPE_OWNER = "0";
    // Conditions of a page member; team conditions are selected by team_fbid instead.
    private static final String MEMBER_CONDITION = "page_fbid = ? AND member_rapo_id = ? AND team_fbid IS NULL";
    /**
     * Selects a page-member row. The same filter serves the read in getPageMember and the match in
     * addPageMember, so a user who also belongs to teams has one row per team plus this one.
     */
    private static final String PAGE_MEMBER = "page_fbid = ? AND rapo_id = ? AND team_fbid IS NULL";

    private RapoDBHelper dbHelper;
    /**
     * Process-wide instance handed out by getInstance.
     */
    private static ChannelDAO channelDAO = null;

    private ChannelDAO(RapoDBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * The instance is created once with the first helper passed in, and helpers passed on later
     * calls are ignored.
     */
    public static ChannelDAO getInstance(RapoDBHelper dbHelper) {
        if (channelDAO == null) {
            channelDAO = new ChannelDAO(dbHelper);
        }
        return channelDAO;
    }

    /**
     * Every operation asks the helper for the database again instead of this object keeping its
     * own reference.
     */
    private SQLiteDatabase db() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Looked up on every call, always with this DAO's helper, so both DAOs work over the same
     * database.
     */
    private RapoChannelDAO rapo() {
        return RapoChannelDAO.getInstance(dbHelper);
    }

    // ==============================================================================================
    // Channels
    // ==============================================================================================

    /**
     * Adds the channel or updates the stored row with the same firebase id. The details columns
     * (live, unique ids, access settings, counts, widget) are written only for a new row;
     * updateChannelDetails owns them afterwards.
     */
    public long addChannel(Channel channel) {
        ContentValues cv = new ContentValues();
        put(cv, "fb_id", channel.getFbId());
        put(cv, "title", channel.getTitle());
        put(cv, "description", channel.getDesc());
        put(cv, "logo", channel.getChannelLogo());
        put(cv, "logo_url", channel.getChannelLogoUrl());
        put(cv, "qr_code", channel.getQrCode());
        put(cv, "qr_code_url", channel.getQrCodeUrl());
        cv.put("type", channel.getcType());
        put(cv, "cr_by", channel.getCrBy());
        put(cv, "owner_name", channel.getOwnerName());
        cv.put("cr_date", channel.getCrDate());
        cv.put("status", channel.getStatus());
        put(cv, "color_code", channel.getColorCode());
        put(cv, "default_domain", channel.getDefaultDomain());
        put(cv, "default_group_fbid", channel.getDefaultGroupFbId());
        cv.put("subscribe_channel_type", channel.getSubscribeChannelType());
        cv.put("subscribe_channel_status", channel.getSubscribeChannelStatus());
        cv.put("member_support_status", channel.getMemberSupportStatus());
        cv.put("last_updated_date", channel.getLastUpdatedDate());
        cv.put("details_change_timestamp", channel.getDetailsChangeTimestamp());
        cv.put("list_change_timestamp", channel.getListChangeTimestamp());
        cv.put("order_timestamp", channel.getOrderTimestamp());
        // The details go into a separate set that upsert uses only when it inserts. Refreshing a
        // known channel through this method therefore leaves the details as updateChannelDetails
        // last wrote them.
        ContentValues newOnly = new ContentValues();
        putDetails(newOnly, channel);
        // Matched by fb_id, so the firebase id must be set. Two Channel objects with the same
        // fb_id share one row.
        return upsert(db(), TABLE_CHANNEL, "id", cv, newOnly, "fb_id = ?", new String[]{channel.getFbId()});
    }

    /**
     * Writes the details download: live flags, unique id and name, access settings, counts and
     * the widget settings.
     */
    public boolean updateChannelDetails(Channel channel) {
        // Matched by local row id, not by fb_id. channel.getId() must hold the id returned by
        // addChannel or read back from the table, or no row changes.
        ContentValues cv = new ContentValues();
        putDetails(cv, channel);
        return update(db(), TABLE_CHANNEL, cv, "id = ?", new String[]{String.valueOf(channel.getId())});
    }

    /**
     * Writes title and description of the channel with the id.
     *
     * @return number of rows updated
     */
    public long updateChannelInfo(Channel channel) {
        ContentValues cv = new ContentValues();
        put(cv, "title", channel.getTitle());
        put(cv, "description", channel.getDesc());
        // Called directly rather than through the update helper so the affected row count can be
        // returned. Any exception gives 0.
        try {
            return db().update(TABLE_CHANNEL, cv, "id = ?", new String[]{String.valueOf(channel.getId())});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Channel info update error :" + e.getMessage());
            return 0;
        }
    }

    public boolean updateChannelLogo(Channel channel) {
        ContentValues cv = new ContentValues();
        // Written with cv.put rather than the put helper, so the logo column is always part of the
        // update, whatever png returns for the bitmap.
        cv.put("logo", png(channel.getChannelLogo()));
        put(cv, "logo_url", channel.getChannelLogoUrl());
        return update(db(), TABLE_CHANNEL, cv, "id = ?", new String[]{String.valueOf(channel.getId())});
    }

    public boolean updateChannelQrCode(Channel channel) {
        ContentValues cv = new ContentValues();
        // Same pattern as updateChannelLogo: the qr_code column is always written.
        cv.put("qr_code", png(channel.getQrCode()));
        put(cv, "qr_code_url", channel.getQrCodeUrl());
        return update(db(), TABLE_CHANNEL, cv, "id = ?", new String[]{String.valueOf(channel.getId())});
    }

    /**
     * The channel with its pages (most recently ordered first, without their teams and members)
     * and its domains, or null.
     */
    public Channel getChannelByFBId(String channelFBID) {
        return channel("SELECT * FROM " + TABLE_CHANNEL + " WHERE fb_id = ?", new String[]{channelFBID});
    }

    public Channel getChannelById(long channelId) {
        return channel("SELECT * FROM " + TABLE_CHANNEL + " WHERE id = ?", new String[]{String.valueOf(channelId)});
    }

    /**
     * The user's personal channel (type -1), or null.
     */
    public Channel getPersonalChannel() {
        return channel("SELECT * FROM " + TABLE_CHANNEL + " WHERE type = ?", new String[]{CHANNEL_TYPE_PERSONAL});
    }

    /**
     * Firebase ids of the channels the user owns (type 0), comma separated, as advertised to
     * nearby devices. Empty when there are none.
     */
    public String getMyWifiChannelList() {
        StringBuilder channels = new StringBuilder();
        // Only owned channels, most recently ordered first, and each row yields just its fb_id.
        for (String fbId : list(db(), "SELECT fb_id FROM " + TABLE_CHANNEL + " WHERE type = ? ORDER BY order_timestamp DESC",
                new String[]{CHANNEL_TYPE_OWNER}, c -> c.getString(0))) {
            // A comma goes only between ids, so fb ids a, b and c become "a,b,c" and no ids give
            // "".
            channels.append(channels.length() > 0 ? "," : "").append(fbId);
        }
        return channels.toString();
    }

    private Channel channel(String sql, String[] args) {
        Channel channel = one(db(), sql, args, c -> {
            Channel ch = new Channel();
            ch.setId(lng(c, "id"));
            ch.setFbId(str(c, "fb_id"));
            ch.setTitle(str(c, "title"));
            ch.setDesc(str(c, "description"));
            ch.setChannelLogo(bmp(c, "logo"));
            ch.setChannelLogoUrl(str(c, "logo_url"));
            ch.setQrCode(bmp(c, "qr_code"));
            ch.setQrCodeUrl(str(c, "qr_code_url"));
            ch.setcType(num(c, "type"));
            ch.setCrBy(str(c, "cr_by"));
            ch.setOwnerName(str(c, "owner_name"));
            ch.setCrDate(lng(c, "cr_date"));
            ch.setStatus(num(c, "status"));
            ch.setColorCode(str(c, "color_code"));
            ch.setLive(num(c, "live"));
            ch.setUrlLive(num(c, "url_live"));
            ch.setDomain(num(c, "domain"));
            ch.setDomainURI(str(c, "domain_uri"));
            ch.setDomainUniqueId(str(c, "domain_unique_id"));
            ch.setDomainUniqueName(str(c, "domain_unique_name"));
            ch.setDefaultDomain(str(c, "default_domain"));
            ch.setDefaultGroupFbId(str(c, "default_group_fbid"));
            ch.setIsWidgetLive(num(c, "is_widget_live"));
            ch.setWidgetChatIconPosition(num(c, "widget_chat_icon_position"));
            ch.setWidgetShowChatIconInSec(num(c, "widget_show_chat_icon_in_sec"));
            ch.setWidgetShowChatMsgInSec(num(c, "widget_show_chat_msg_in_sec"));
            ch.setWidgetChatMessage(str(c, "widget_chat_message"));
            ch.setWidgetEmbeddedDomains(str(c, "widget_embedded_domains"));
            ch.setWidgetEmbeddedCode(str(c, "widget_embedded_code"));
            ch.setWidgetRestrictedPaths(str(c, "widget_restricted_paths"));
            ch.setSubscribeChannelType(num(c, "subscribe_channel_type"));
            ch.setSubscribeChannelStatus(num(c, "subscribe_channel_status"));
            ch.setMemberSupportStatus(num(c, "member_support_status"));
            ch.setUserAccessType(num(c, "user_access_type"));
            ch.setAccessUserDomains(str(c, "access_user_domains"));
            ch.setLoginProviders(str(c, "login_providers"));
            ch.setChannelUsersCount(num(c, "channel_users_count"));
            ch.setBlockedUsersCount(num(c, "blocked_users_count"));
            ch.setNewUserReqCount(num(c, "new_user_req_count"));
            ch.setLastUpdatedDate(lng(c, "last_updated_date"));
            ch.setDetailsChangeTimestamp(lng(c, "details_change_timestamp"));
            ch.setListChangeTimestamp(lng(c, "list_change_timestamp"));
            ch.setOrderTimestamp(lng(c, "order_timestamp"));
            return ch;
        });
        // Pages and domains need extra queries and run only for a found channel. Pages are matched
        // by channel_fbid and mapped without teams or members; only getChannelPageByFBID loads
        // those.
        if (channel != null) {
            channel.setChannelPageList(list(db(), "SELECT * FROM " + TABLE_PAGE + " WHERE channel_fbid = ? ORDER BY order_timestamp DESC",
                    new String[]{channel.getFbId()}, ChannelDAO::page));
            // Domains come from RapoChannelDAO, which owns that table; the default domain is
            // passed along with the firebase id.
            channel.setDomainList(rapo().getChannelDomainList(channel.getFbId(), channel.getDefaultDomain()));
        }
        return channel;
    }

    /**
     * Shared by addChannel (as its insert-only set) and updateChannelDetails, so both write
     * exactly these columns. A details column added here reaches both paths.
     */
    private static void putDetails(ContentValues cv, Channel channel) {
        cv.put("live", channel.getLive());
        cv.put("url_live", channel.getUrlLive());
        cv.put("domain", channel.getDomain());
        put(cv, "domain_uri", channel.getDomainURI());
        put(cv, "domain_unique_id", channel.getDomainUniqueId());
        put(cv, "domain_unique_name", channel.getDomainUniqueName());
        cv.put("user_access_type", channel.getUserAccessType());
        put(cv, "access_user_domains", channel.getAccessUserDomains());
        put(cv, "login_providers", channel.getLoginProviders());
        cv.put("channel_users_count", channel.getChannelUsersCount());
        cv.put("blocked_users_count", channel.getBlockedUsersCount());
        cv.put("new_user_req_count", channel.getNewUserReqCount());
        cv.put("is_widget_live", channel.getIsWidgetLive());
        cv.put("widget_chat_icon_position", channel.getWidgetChatIconPosition());
        cv.put("widget_show_chat_icon_in_sec", channel.getWidgetShowChatIconInSec());
        cv.put("widget_show_chat_msg_in_sec", channel.getWidgetShowChatMsgInSec());
        put(cv, "widget_chat_message", channel.getWidgetChatMessage());
        put(cv, "widget_embedded_domains", channel.getWidgetEmbeddedDomains());
        put(cv, "widget_embedded_code", channel.getWidgetEmbeddedCode());
        put(cv, "widget_restricted_paths", channel.getWidgetRestrictedPaths());
    }

    // ==============================================================================================
    // Channel pages
    // ==============================================================================================

    /**
     * Adds the page or updates the stored row with the same firebase id.
     */
    public long addChannelPage(ChannelPage page) {
        ContentValues cv = new ContentValues();
        put(cv, "fb_id", page.getFbID());
        cv.put("channel_id", page.getChannelId());
        put(cv, "channel_fbid", page.getChannelFBID());
        put(cv, "unique_id", page.getUniqueID());
        put(cv, "unique_name", page.getUniqueName());
        put(cv, "title", page.getTitle());
        put(cv, "description", page.getDesc());
        put(cv, "color_code", page.getColorCode());
        put(cv, "logo", page.getLogo());
        put(cv, "logo_url", page.getLogoUrl());
        put(cv, "qr_code", page.getQrCode());
        put(cv, "qr_code_url", page.getQrCodeURL());
        put(cv, "clog_conversation_fbid", page.getClogConversationFBID());
        cv.put("page_status", page.getPageStatus());
        cv.put("page_role", page.getPageRole());
        cv.put("page_member_status", page.getPageMemberStatus());
        cv.put("member_chat_status", page.getMemberChatStatus());
        cv.put("member_call_status", page.getMemberCallStatus());
        cv.put("member_clog_status", page.getMemberCLOGStatus());
        cv.put("member_chat_role", page.getMemberChatRole());
        cv.put("member_call_role", page.getMemberCallRole());
        cv.put("member_clog_role", page.getMemberCLOGRole());
        cv.put("member_chat_mute_status", page.getMemberChatMuteStatus());
        cv.put("member_call_mute_status", page.getMemberCallMuteStatus());
        cv.put("member_clog_mute_status", page.getMemberCLOGMuteStatus());
        putPageDetails(cv, page);
        putExpiration(cv, page);
        cv.put("order_timestamp", page.getOrderTimeStamp());
        putPermissions(cv, page);
        // Unlike addChannel, no insert-only set is given. Details, expiration and permission data
        // are overwritten on every upsert of a known fb_id.
        return upsert(db(), TABLE_PAGE, "id", cv, null, "fb_id = ?", new String[]{page.getFbID()});
    }

    /**
     * The page with its teams, members (each with conditions), chat, clog-era chat, call with
     * dialpads and the permission lists kept as data, or null.
     */
    public ChannelPage getChannelPageByFBID(String pageFBID) {
        ChannelPage page = one(db(), "SELECT * FROM " + TABLE_PAGE + " WHERE fb_id = ?", new String[]{pageFBID}, ChannelDAO::page);
        if (page == null) {
            return null;
        }
        // Teams are sorted by title, case-insensitively. Each team gets its members and conditions
        // through loadTeam, which costs five more queries per team.
        for (PageTeam team : list(db(), "SELECT * FROM " + TABLE_PAGE_TEAM + " WHERE page_fbid = ? ORDER BY title COLLATE NOCASE",
                new String[]{pageFBID}, ChannelDAO::pageTeam)) {
            loadTeam(team);
            page.getPageTeamList().add(team);
        }
        // Page members are the rows with no team_fbid, and each comes with its own four condition
        // lists.
        page.getPageMemberList().addAll(getPageMemberList(pageFBID));
        page.setCall(getPageCall(pageFBID));
        // At most one chat row is read per page; the chat is null when the page has none.
        page.setChat(one(db(), "SELECT * FROM " + TABLE_PAGE_CHAT + " WHERE page_fbid = ?", new String[]{pageFBID}, c -> {
            Chat chat = new Chat();
            chat.setId(lng(c, "id"));
            chat.setChannelId(lng(c, "channel_id"));
            chat.setPageId(lng(c, "page_id"));
            chat.setPageFBID(str(c, "page_fbid"));
            chat.setChatStatus(num(c, "chat_status"));
            chat.setChatUserAccessType(num(c, "chat_user_access_type"));
            chat.setQrCodeUrl(str(c, "qr_code_url"));
            return chat;
        }));
        // The clog-era chat is keyed by the page's local row id rather than its firebase id, so it
        // follows the id the page row has in this table.
        page.setOldChat(one(db(), "SELECT * FROM " + TABLE_OLD_CHAT + " WHERE channel_page_id = ?",
                new String[]{String.valueOf(page.getId())}, ChannelDAO::oldChat));
        // Must run after page() has filled the four permission data strings, which it parses into
        // lists.
        loadPermissions(page);
        return page;
    }

    /**
     * Deletes the page and everything stored for it.
     */
    public boolean deleteChannelPage(ChannelPage page) {
        String[] fbId = new String[]{page.getFbID()};
        // Every table keyed by page_fbid is cleared first. The dialpad tables are not in this list
        // because digits and digit teams are keyed by dialpad id and need the loop below.
        for (String table : new String[]{TABLE_PAGE_TEAM, TABLE_PAGE_MEMBER, TABLE_LOCATION, TABLE_LANGUAGE, TABLE_WEB_PAGE,
                TABLE_TIME_SLOT, TABLE_PAGE_CHAT, TABLE_PAGE_CLOG, TABLE_PAGE_CALL}) {
            delete(db(), table, "page_fbid = ?", fbId);
        }
        // dialpads() loads the whole dialpad graph only to get the ids. deleteDialpad then removes
        // each dialpad's digit teams, digits and row.
        for (Dialpad dialpad : dialpads(page.getFbID())) {
            deleteDialpad(dialpad.getId());
        }
        delete(db(), TABLE_OLD_CHAT, "channel_page_id = ?", new String[]{String.valueOf(page.getId())});
        // The page row goes last, and the returned result is that of this delete alone, not of the
        // child deletes.
        return delete(db(), TABLE_PAGE, "fb_id = ?", fbId);
    }

    public boolean updateChannelPageLogo(ChannelPage page) {
        ContentValues cv = new ContentValues();
        cv.put("logo", png(page.getLogo()));
        put(cv, "logo_url", page.getLogoUrl());
        return update(db(), TABLE_PAGE, cv, "fb_id = ?", new String[]{page.getFbID()});
    }

    public boolean updateChannelPageQRCode(ChannelPage page) {
        ContentValues cv = new ContentValues();
        cv.put("qr_code", png(page.getQrCode()));
        put(cv, "qr_code_url", page.getQrCodeURL());
        return update(db(), TABLE_PAGE, cv, "fb_id = ?", new String[]{page.getFbID()});
    }

    public boolean updateChannelPageUniqueId(ChannelPage page) {
        ContentValues cv = new ContentValues();
        // cv.put is used directly rather than the put helper, so a null unique id is written as
        // NULL.
        cv.put("unique_id", page.getUniqueID());
        return update(db(), TABLE_PAGE, cv, "fb_id = ?", new String[]{page.getFbID()});
    }

    /**
     * Writes the page settings: title, description, unique name, colour, logo URL, status, the
     * url/email/QR statuses, the widget settings and the change timestamps.
     */
    public boolean updatePageDetails(ChannelPage page) {
        // Member roles and statuses, expirations and permission data are not part of this update.
        ContentValues cv = new ContentValues();
        put(cv, "title", page.getTitle());
        put(cv, "description", page.getDesc());
        put(cv, "unique_name", page.getUniqueName());
        put(cv, "color_code", page.getColorCode());
        put(cv, "logo_url", page.getLogoUrl());
        cv.put("page_status", page.getPageStatus());
        putPageDetails(cv, page);
        return update(db(), TABLE_PAGE, cv, "fb_id = ?", new String[]{page.getFbID()});
    }

    public boolean updatePageExpiration(ChannelPage page) {
        ContentValues cv = new ContentValues();
        putExpiration(cv, page);
        return update(db(), TABLE_PAGE, cv, "fb_id = ?", new String[]{page.getFbID()});
    }

    public boolean updatePagePermissionsData(ChannelPage page) {
        ContentValues cv = new ContentValues();
        putPermissions(cv, page);
        return update(db(), TABLE_PAGE, cv, "fb_id = ?", new String[]{page.getFbID()});
    }

    /**
     * Shared by addChannelPage and updatePageDetails, so both write the same status, widget,
     * engage and timestamp columns.
     */
    private static void putPageDetails(ContentValues cv, ChannelPage page) {
        cv.put("page_qr_code_status", page.getPageQRCodeStatus());
        cv.put("page_url_status", page.getPageUrlStatus());
        cv.put("page_unique_url_status", page.getPageUniqueUrlStatus());
        cv.put("page_unique_name_email_status", page.getPageUniqueNameEmailStatus());
        cv.put("page_unique_id_email_status", page.getPageUniqueIDEmailStatus());
        cv.put("widget_status", page.getWidgetStatus());
        cv.put("widget_panel_type", page.getWidgetPanelType());
        cv.put("icon_position", page.getIconPosition());
        cv.put("engage_status", page.getEngageStatus());
        cv.put("button_delay", page.getButtonDelay());
        cv.put("engage_delay", page.getEngageDelay());
        cv.put("engage_popup_delay", page.getEngagePopupDelay());
        put(cv, "embedded_code", page.getEmbeddedCode());
        cv.put("list_change_timestamp", page.getListChangeTimestamp());
        cv.put("details_change_timestamp", page.getDetailsChangeTimestamp());
    }

    /**
     * Shared by addChannelPage and updatePageExpiration.
     */
    private static void putExpiration(ContentValues cv, ChannelPage page) {
        cv.put("queue_expiration_in", page.getQueueExpirationIn());
        cv.put("active_expiration_in", page.getActiveExpirationIn());
        cv.put("inactive_expiration_in", page.getInActiveExpirationIn());
        cv.put("closed_expiration_in", page.getClosedExpirationIn());
    }

    /**
     * Stores the raw JSON strings; only loadPermissions interprets them, on read.
     */
    private static void putPermissions(ContentValues cv, ChannelPage page) {
        put(cv, "link_sharing_data", page.getLinkSharingData());
        put(cv, "login_domain_data", page.getLoginDomainData());
        put(cv, "custom_sharing_data", page.getCustomSharingData());
        put(cv, "location_data", page.getLocationData());
    }

    /**
     * Maps one page row without any children. Used for a channel's page list and as the first step
     * of getChannelPageByFBID.
     */
    private static ChannelPage page(Cursor c) {
        ChannelPage page = new ChannelPage();
        page.setId(lng(c, "id"));
        page.setFbID(str(c, "fb_id"));
        page.setChannelId(lng(c, "channel_id"));
        page.setChannelFBID(str(c, "channel_fbid"));
        page.setUniqueID(str(c, "unique_id"));
        page.setUniqueName(str(c, "unique_name"));
        page.setTitle(str(c, "title"));
        page.setDesc(str(c, "description"));
        page.setColorCode(str(c, "color_code"));
        page.setLogo(bmp(c, "logo"));
        page.setLogoUrl(str(c, "logo_url"));
        page.setQrCode(bmp(c, "qr_code"));
        page.setQrCodeURL(str(c, "qr_code_url"));
        page.setClogConversationFBID(str(c, "clog_conversation_fbid"));
        page.setPageStatus(num(c, "page_status"));
        page.setPageRole(num(c, "page_role"));
        page.setPageMemberStatus(num(c, "page_member_status"));
        page.setPageQRCodeStatus(num(c, "page_qr_code_status"));
        page.setPageUrlStatus(num(c, "page_url_status"));
        page.setPageUniqueUrlStatus(num(c, "page_unique_url_status"));
        page.setPageUniqueNameEmailStatus(num(c, "page_unique_name_email_status"));
        page.setPageUniqueIDEmailStatus(num(c, "page_unique_id_email_status"));
        page.setMemberChatStatus(num(c, "member_chat_status"));
        page.setMemberCallStatus(num(c, "member_call_status"));
        page.setMemberCLOGStatus(num(c, "member_clog_status"));
        page.setMemberChatRole(num(c, "member_chat_role"));
        page.setMemberCallRole(num(c, "member_call_role"));
        page.setMemberCLOGRole(num(c, "member_clog_role"));
        page.setMemberChatMuteStatus(num(c, "member_chat_mute_status"));
        page.setMemberCallMuteStatus(num(c, "member_call_mute_status"));
        page.setMemberCLOGMuteStatus(num(c, "member_clog_mute_status"));
        page.setWidgetStatus(num(c, "widget_status"));
        page.setWidgetPanelType(num(c, "widget_panel_type"));
        page.setIconPosition(num(c, "icon_position"));
        page.setEngageStatus(num(c, "engage_status"));
        page.setButtonDelay(num(c, "button_delay"));
        page.setEngageDelay(num(c, "engage_delay"));
        page.setEngagePopupDelay(num(c, "engage_popup_delay"));
        page.setEmbeddedCode(str(c, "embedded_code"));
        page.setQueueExpirationIn(num(c, "queue_expiration_in"));
        page.setActiveExpirationIn(num(c, "active_expiration_in"));
        page.setInActiveExpirationIn(num(c, "inactive_expiration_in"));
        page.setClosedExpirationIn(num(c, "closed_expiration_in"));
        page.setOrderTimeStamp(lng(c, "order_timestamp"));
        page.setListChangeTimestamp(lng(c, "list_change_timestamp"));
        page.setDetailsChangeTimestamp(lng(c, "details_change_timestamp"));
        page.setLinkSharingData(str(c, "link_sharing_data"));
        page.setLoginDomainData(str(c, "login_domain_data"));
        page.setCustomSharingData(str(c, "custom_sharing_data"));
        page.setLocationData(str(c, "location_data"));
        return page;
    }

    /**
     * Builds the permission lists from the JSON the page keeps: link sharing {"type", "status"},
     * login domains [{"domain", "permission"}], custom sharing [{"ukey", "name", "color_code",
     * "permission"}] and locations [{"type", "country", ...}].
     */
    private static void loadPermissions(ChannelPage page) {
        List<PagePermissionLinkSharing> linkSharingList = new ArrayList<>();
        // A JSON object with no keys adds nothing, so the link-sharing list has zero or one entry.
        // A missing type or status reads as 0 through optInt.
        JSONObject link = jsonObject(permissionData(page, 0));
        if (link.length() > 0) {
            PagePermissionLinkSharing linkSharing = new PagePermissionLinkSharing();
            linkSharing.setChannelId(page.getChannelId());
            linkSharing.setChannelPageId(page.getId());
            linkSharing.setLinkSharingType(link.optInt("type"));
            linkSharing.setLinkSharingStatus(link.optInt("status"));
            linkSharingList.add(linkSharing);
        }
        page.setPagePermissionLinkSharingList(linkSharingList);

        List<PagePermissionLoginDomain> loginDomains = new ArrayList<>();
        JSONArray json = jsonArray(permissionData(page, 1));
        for (int i = 0; i < json.length(); i++) {
            // Entries that are not JSON objects are skipped.
            JSONObject d = json.optJSONObject(i);
            if (d != null) {
                PagePermissionLoginDomain loginDomain = new PagePermissionLoginDomain();
                // Ids are 1-based array positions, not row ids: the third entry gets 3, and a
                // skipped entry leaves a gap.
                loginDomain.setId(i + 1);
                loginDomain.setChannel_id(page.getChannelId());
                loginDomain.setChannel_page_id(page.getId());
                loginDomain.setDomain_name(d.optString("domain"));
                loginDomain.setPermission(d.optInt("permission"));
                // Every login domain built from this data is marked with item type 1.
                loginDomain.setItemType(1);
                loginDomains.add(loginDomain);
            }
        }
        page.setPagePermissionLoginDomainList(loginDomains);

        List<PagePermissionCustomSharing> customSharings = new ArrayList<>();
        json = jsonArray(permissionData(page, 2));
        for (int i = 0; i < json.length(); i++) {
            JSONObject s = json.optJSONObject(i);
            if (s != null) {
                PagePermissionCustomSharing customSharing = new PagePermissionCustomSharing();
                customSharing.setChannel_id(page.getChannelId());
                customSharing.setChannel_page_id(page.getId());
                // The ukey field becomes the Rapo user id. optString gives an empty string for a
                // missing key.
                customSharing.setRapo_user_id(s.optString("ukey"));
                customSharing.setName(s.optString("name"));
                customSharing.setColorCode(s.optString("color_code"));
                customSharing.setPermission(s.optInt("permission"));
                customSharings.add(customSharing);
            }
        }
        page.setPagePermissionCustomSharingList(customSharings);

        List<PagePermissionLocation> locations = new ArrayList<>();
        json = jsonArray(permissionData(page, 3));
        for (int i = 0; i < json.length(); i++) {
            JSONObject l = json.optJSONObject(i);
            if (l != null) {
                PagePermissionLocation location = new PagePermissionLocation();
                // Ids again follow array positions, as for login domains.
                location.setId(i + 1);
                location.setChannelPageId(page.getId());
                location.setType(l.optInt("type"));
                location.setCountry(l.optString("country"));
                locations.add(location);
            }
        }
        page.setPagePermissionLocationList(locations);
    }

    // The four permission data strings of a page, in the order loadPermissions reads them.
    private static String permissionData(ChannelPage page, int which) {
        // Index order 0 to 3 matches loadPermissions. Any index other than 0 to 2 returns the
        // location data.
        switch (which) {
            case 0: return page.getLinkSharingData();
            case 1: return page.getLoginDomainData();
            case 2: return page.getCustomSharingData();
            default: return page.getLocationData();
        }
    }

    // ==============================================================================================
    // Page teams and members
    // ==============================================================================================

    public long addPageTeam(PageTeam team) {
        ContentValues cv = new ContentValues();
        put(cv, "team_fbid", team.getTeamFBID());
        cv.put("channel_id", team.getChannelId());
        cv.put("page_id", team.getPageId());
        put(cv, "page_fbid", team.getPageFBID());
        put(cv, "title", team.getTeamTitle());
        put(cv, "cr_by", team.getCrBy());
        cv.put("cr_date", team.getCrDate());
        cv.put("is_default", team.getIsDefault());
        cv.put("service_type", team.getServiceType());
        cv.put("service_id", team.getServiceId());
        cv.put("chat_status", team.getChatStatus());
        cv.put("call_status", team.getCallStatus());
        cv.put("page_status", team.getPageStatus());
        // Matched by team_fbid alone, so a team keeps one row even if its page fields change.
        return upsert(db(), TABLE_PAGE_TEAM, "id", cv, null, "team_fbid = ?", new String[]{team.getTeamFBID()});
    }

    /**
     * The team with its members and conditions, or null.
     */
    public PageTeam getPageTeamBYFBID(String teamFBID) {
        PageTeam team = one(db(), "SELECT * FROM " + TABLE_PAGE_TEAM + " WHERE team_fbid = ?", new String[]{teamFBID},
                ChannelDAO::pageTeam);
        if (team != null) {
            loadTeam(team);
        }
        return team;
    }

    /**
     * Deletes the team with its members and conditions.
     */
    public boolean deletePageTeam(PageTeam team) {
        String[] fbId = new String[]{team.getTeamFBID()};
        // Only rows carrying this team_fbid are removed. Page members and member conditions have
        // team_fbid NULL and stay.
        for (String table : new String[]{TABLE_PAGE_MEMBER, TABLE_LOCATION, TABLE_LANGUAGE, TABLE_WEB_PAGE, TABLE_TIME_SLOT}) {
            delete(db(), table, "team_fbid = ?", fbId);
        }
        return delete(db(), TABLE_PAGE_TEAM, "team_fbid = ?", fbId);
    }

    /**
     * Adds the member to its team or updates its row there.
     */
    public long addPageTeamMember(TeamMember member) {
        // Matched by team and user, so the same user can hold one row per team besides a
        // page-member row.
        return upsert(db(), TABLE_PAGE_MEMBER, "id", memberValues(member), null, "team_fbid = ? AND rapo_id = ?",
                new String[]{member.getTeamFBID(), member.getRapoId()});
    }

    public void deletePageTeamMember(TeamMember member) {
        // Removed by row id. Conditions are keyed by page and member rapo id, not by this row, and
        // are not touched.
        delete(db(), TABLE_PAGE_MEMBER, "id = ?", new String[]{String.valueOf(member.getId())});
    }

    /**
     * Adds the member to the page or updates its row there. A member without a logo keeps the
     * stored one.
     */
    public long addPageMember(TeamMember member) {
        return upsert(db(), TABLE_PAGE_MEMBER, "id", memberValues(member), null, PAGE_MEMBER,
                new String[]{member.getPageFBID(), member.getRapoId()});
    }

    /**
     * The page member with its conditions, or null.
     */
    public TeamMember getPageMember(String pageFBID, String rapoId) {
        TeamMember member = one(db(), "SELECT * FROM " + TABLE_PAGE_MEMBER + " WHERE " + PAGE_MEMBER, new String[]{pageFBID, rapoId},
                ChannelDAO::member);
        if (member != null) {
            loadMemberConditions(member);
        }
        return member;
    }

    /**
     * The page's members by name, each with its conditions.
     */
    public List<TeamMember> getPageMemberList(String pageFBID) {
        // Uses the same team_fbid IS NULL rule as PAGE_MEMBER, sorted by name case-insensitively.
        // Each member costs four more condition queries.
        List<TeamMember> members = list(db(), "SELECT * FROM " + TABLE_PAGE_MEMBER + " WHERE page_fbid = ? AND team_fbid IS NULL"
                + " ORDER BY name COLLATE NOCASE", new String[]{pageFBID}, ChannelDAO::member);
        for (TeamMember member : members) {
            loadMemberConditions(member);
        }
        return members;
    }

    /**
     * Deletes the page member and its conditions.
     */
    public void deletePageMember(TeamMember member) {
        // The conditions go first, matched by page and rapo id as in loadMemberConditions, and
        // then the member row by its id.
        String[] owner = new String[]{member.getPageFBID(), member.getRapoId()};
        for (String table : new String[]{TABLE_LOCATION, TABLE_LANGUAGE, TABLE_WEB_PAGE, TABLE_TIME_SLOT}) {
            delete(db(), table, MEMBER_CONDITION, owner);
        }
        delete(db(), TABLE_PAGE_MEMBER, "id = ?", new String[]{String.valueOf(member.getId())});
    }

    /**
     * Stores the member's logo in every page and team row of that user.
     */
    public void updatePageMemberLogo(TeamMember member) {
        ContentValues cv = new ContentValues();
        cv.put("logo", png(member.getLogo()));
        // Matched by rapo_id alone, so every page_member row of the user, whether team or page
        // member, gets the same logo.
        update(db(), TABLE_PAGE_MEMBER, cv, "rapo_id = ?", new String[]{member.getRapoId()});
    }

    /**
     * Team members are loaded without conditions. The conditions belong to the team and are
     * selected by team_fbid.
     */
    private void loadTeam(PageTeam team) {
        String where = "team_fbid = ?";
        String[] args = new String[]{team.getTeamFBID()};
        team.setTeamMemberList(list(db(), "SELECT * FROM " + TABLE_PAGE_MEMBER + " WHERE team_fbid = ? ORDER BY name COLLATE NOCASE",
                args, ChannelDAO::member));
        team.setTeamLocationList(locations(where, args));
        team.setTeamLanguageList(languages(where, args));
        // A null url returns every top-level web page of the team with its exclude pages.
        team.setTeamAccessWebPageList(webPages(where, args, null));
        team.setTeamTimeSlotList(timeSlots(where, args));
    }

    private void loadMemberConditions(TeamMember member) {
        // Argument order matches MEMBER_CONDITION: page_fbid, then member_rapo_id.
        String[] args = new String[]{member.getPageFBID(), member.getRapoId()};
        member.setLocationList(locations(MEMBER_CONDITION, args));
        member.setLanguageList(languages(MEMBER_CONDITION, args));
        member.setWebPageList(webPages(MEMBER_CONDITION, args, null));
        member.setTimeSlotList(timeSlots(MEMBER_CONDITION, args));
    }

    /**
     * Shared by the team-member and page-member upserts. team_id and team_fbid are written as the
     * member carries them.
     */
    private static ContentValues memberValues(TeamMember member) {
        ContentValues cv = new ContentValues();
        put(cv, "rapo_id", member.getRapoId());
        cv.put("channel_id", member.getChannelId());
        cv.put("page_id", member.getPageID());
        put(cv, "page_fbid", member.getPageFBID());
        cv.put("team_id", member.getTeamId());
        put(cv, "team_fbid", member.getTeamFBID());
        put(cv, "name", member.getName());
        put(cv, "logo", member.getLogo());
        put(cv, "logo_url", member.getLogoUrl());
        put(cv, "mobile_no", member.getMobileNo());
        put(cv, "color_code", member.getColorCode());
        cv.put("role", member.getRole());
        cv.put("status", member.getStatus());
        cv.put("chat_status", member.getChatStatus());
        cv.put("call_status", member.getCallStatus());
        cv.put("page_status", member.getPageStatus());
        cv.put("chat_role", member.getChatRole());
        cv.put("call_role", member.getCallRole());
        cv.put("page_role", member.getPageRole());
        cv.put("chat_mute_status", member.getChatMuteStatus());
        cv.put("call_mute_status", member.getCallMuteStatus());
        cv.put("clog_mute_status", member.getClogMuteStatus());
        return cv;
    }

    /**
     * Maps a page_team row. Members and conditions are added afterwards by loadTeam.
     */
    private static PageTeam pageTeam(Cursor c) {
        PageTeam team = new PageTeam();
        team.setId(lng(c, "id"));
        team.setTeamFBID(str(c, "team_fbid"));
        team.setChannelId(lng(c, "channel_id"));
        team.setPageId(lng(c, "page_id"));
        team.setPageFBID(str(c, "page_fbid"));
        team.setTeamTitle(str(c, "title"));
        team.setCrBy(str(c, "cr_by"));
        team.setCrDate(lng(c, "cr_date"));
        team.setIsDefault(num(c, "is_default"));
        team.setServiceType(num(c, "service_type"));
        team.setServiceId(lng(c, "service_id"));
        team.setChatStatus(num(c, "chat_status"));
        team.setCallStatus(num(c, "call_status"));
        team.setPageStatus(num(c, "page_status"));
        return team;
    }

    /**
     * Maps a page_member row for both team members and page members. Conditions are added
     * separately.
     */
    private static TeamMember member(Cursor c) {
        TeamMember member = new TeamMember();
        member.setId(lng(c, "id"));
        member.setRapoId(str(c, "rapo_id"));
        member.setChannelId(lng(c, "channel_id"));
        member.setPageID(lng(c, "page_id"));
        member.setPageFBID(str(c, "page_fbid"));
        member.setTeamId(lng(c, "team_id"));
        member.setTeamFBID(str(c, "team_fbid"));
        member.setName(str(c, "name"));
        member.setLogo(bmp(c, "logo"));
        member.setLogoUrl(str(c, "logo_url"));
        member.setMobileNo(str(c, "mobile_no"));
        member.setColorCode(str(c, "color_code"));
        member.setRole(num(c, "role"));
        member.setStatus(num(c, "status"));
        member.setChatStatus(num(c, "chat_status"));
        member.setCallStatus(num(c, "call_status"));
        member.setPageStatus(num(c, "page_status"));
        member.setChatRole(num(c, "chat_role"));
        member.setCallRole(num(c, "call_role"));
        member.setPageRole(num(c, "page_role"));
        member.setChatMuteStatus(num(c, "chat_mute_status"));
        member.setCallMuteStatus(num(c, "call_mute_status"));
        member.setClogMuteStatus(num(c, "clog_mute_status"));
        return member;
    }

    // ==============================================================================================
    // Team and member conditions. A condition belongs to a team when it carries a team firebase
    // id, otherwise to the page member named by page firebase id and member rapo id.
    // ==============================================================================================

    public long addPageTeamLocation(TeamLocation location) {
        // The boolean picks the owner: true for a team condition, false for a page-member one.
        return addLocation(location, true);
    }

    public long addPageMemberLocationCondition(TeamLocation location) {
        return addLocation(location, false);
    }

    /**
     * Condition rows are removed by their row id, so team and member deletes share deleteCondition
     * and differ only in name.
     */
    public void deletePageTeamLocation(TeamLocation location) {
        deleteCondition(TABLE_LOCATION, location.getId());
    }

    public void deletePageMemberLocation(TeamLocation location) {
        deleteCondition(TABLE_LOCATION, location.getId());
    }

    public long addPageTeamLanguage(TeamLanguage language) {
        return addLanguage(language, true);
    }

    public long addPageMemberLanguageCondition(TeamLanguage language) {
        return addLanguage(language, false);
    }

    public void deletePageTeamLanguage(TeamLanguage language) {
        deleteCondition(TABLE_LANGUAGE, language.getId());
    }

    public void deletePageMemberLanguage(TeamLanguage language) {
        deleteCondition(TABLE_LANGUAGE, language.getId());
    }

    public long addPageTeamTimeSlot(TeamTimeSlot timeSlot) {
        return addTimeSlot(timeSlot, true);
    }

    public long addPageMemberTimeSlotCondition(TeamTimeSlot timeSlot) {
        return addTimeSlot(timeSlot, false);
    }

    public void deletePageTeamTimeSlot(TeamTimeSlot timeSlot) {
        deleteCondition(TABLE_TIME_SLOT, timeSlot.getId());
    }

    public void deletePageMemberTimeSlot(TeamTimeSlot timeSlot) {
        deleteCondition(TABLE_TIME_SLOT, timeSlot.getId());
    }

    /**
     * Adds a web page (or, with a parent URL, an exclude page under it) to the team.
     */
    public long addPageTeamAccessWebPage(TeamAccessWebPage webPage) {
        return addWebPage(webPage, true);
    }

    public long addPageMemberAccessWebPageCondition(TeamAccessWebPage webPage) {
        return addWebPage(webPage, false);
    }

    /**
     * The team's web page condition with the url, with its exclude pages, or null.
     */
    public TeamAccessWebPage getPageTeamAccessWebPage(String teamFBID, String url) {
        // With a url, the rows whose url or parent_url equals it are read, and only the top-level
        // one is kept, with its excludes. If the url exists only as an exclude page, the result is
        // null.
        List<TeamAccessWebPage> webPages = webPages("team_fbid = ?", new String[]{teamFBID}, url);
        return webPages.isEmpty() ? null : webPages.get(0);
    }

    public TeamAccessWebPage getPageMemberAccessWebPageCondition(String pageFBID, String memberRapoId, String url) {
        List<TeamAccessWebPage> webPages = webPages(MEMBER_CONDITION, new String[]{pageFBID, memberRapoId}, url);
        return webPages.isEmpty() ? null : webPages.get(0);
    }

    public void deletePageTeamWebPage(TeamAccessWebPage webPage) {
        deleteCondition(TABLE_WEB_PAGE, webPage.getId());
    }

    public boolean deletePageMemberWebPage(TeamAccessWebPage webPage) {
        return deleteCondition(TABLE_WEB_PAGE, webPage.getId());
    }

    private long addLocation(TeamLocation l, boolean isTeam) {
        ContentValues cv = conditionValues(l.getType(), l.getChId(), l.getPageId(), l.getPageFBID(), l.getTeamId(), l.getTeamFBID(),
                l.getMemberId(), l.getMemberRapoId(), l.getRestrictionType(), isTeam);
        put(cv, "location", l.getLocation());
        put(cv, "iso_code", l.getIsoCode());
        // Within its owner a location is keyed by iso_code, so adding the same country again
        // updates that row instead of adding another.
        return addCondition(TABLE_LOCATION, cv, isTeam, l.getTeamFBID(), l.getPageFBID(), l.getMemberRapoId(), "iso_code = ?", l.getIsoCode());
    }

    private long addLanguage(TeamLanguage l, boolean isTeam) {
        ContentValues cv = conditionValues(l.getType(), l.getChId(), l.getPageId(), l.getPageFBID(), l.getTeamId(), l.getTeamFBID(),
                l.getMemberId(), l.getMemberRapoId(), l.getRestrictionType(), isTeam);
        put(cv, "language", l.getLanguage());
        put(cv, "iso_code", l.getIsoCode());
        // Languages are keyed by iso_code within their owner in the same way.
        return addCondition(TABLE_LANGUAGE, cv, isTeam, l.getTeamFBID(), l.getPageFBID(), l.getMemberRapoId(), "iso_code = ?", l.getIsoCode());
    }

    private long addWebPage(TeamAccessWebPage w, boolean isTeam) {
        ContentValues cv = conditionValues(w.getType(), w.getChId(), w.getPageId(), w.getPageFBID(), w.getTeamId(), w.getTeamFBID(),
                w.getMemberId(), w.getMemberRapoID(), w.getRestrictionType(), isTeam);
        put(cv, "url", w.getUrl());
        put(cv, "parent_url", w.getParentURL());
        // A null parent becomes "" so that it matches IFNULL(parent_url, '') on top-level rows. A
        // null could not be bound as a selection argument.
        String parentUrl = w.getParentURL() == null ? "" : w.getParentURL();
        return addCondition(TABLE_WEB_PAGE, cv, isTeam, w.getTeamFBID(), w.getPageFBID(), w.getMemberRapoID(),
                "url = ? AND IFNULL(parent_url, '') = ?", w.getUrl(), parentUrl);
    }

    private long addTimeSlot(TeamTimeSlot t, boolean isTeam) {
        ContentValues cv = conditionValues(t.getType(), t.getChId(), t.getPageId(), t.getPageFBID(), t.getTeamId(), t.getTeamFBID(),
                t.getMemberId(), t.getMemberRapoId(), t.getRestrictionType(), isTeam);
        put(cv, "day_from", t.getDayFrom());
        put(cv, "day_to", t.getDayTo());
        put(cv, "start_hour", t.getStartHour());
        put(cv, "start_at", t.getStartAT());
        put(cv, "end_hour", t.getEndHour());
        put(cv, "end_at", t.getEndAT());
        put(cv, "time_zone", t.getTimeZone());
        put(cv, "time_zone_text", t.getTimeZoneText());
        cv.put("time_zone_offset", t.getTimeZoneOffset());
        // All seven time fields form the key, so the same days and hours in another time zone make
        // a separate row.
        return addCondition(TABLE_TIME_SLOT, cv, isTeam, t.getTeamFBID(), t.getPageFBID(), t.getMemberRapoId(),
                "day_from = ? AND start_hour = ? AND start_at = ? AND day_to = ? AND end_hour = ? AND end_at = ? AND time_zone = ?",
                t.getDayFrom(), t.getStartHour(), t.getStartAT(), t.getDayTo(), t.getEndHour(), t.getEndAT(), t.getTimeZone());
    }

    /**
     * Team rows get only team_id and team_fbid, and member rows only member_id and member_rapo_id.
     * Member rows thus keep team_fbid NULL, which MEMBER_CONDITION relies on and which keeps them
     * out of deletePageTeam.
     */
    private static ContentValues conditionValues(int type, long chId, long pageId, String pageFBID, long teamId, String teamFBID,
                                                 long memberId, String memberRapoId, int restrictionType, boolean isTeam) {
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("ch_id", chId);
        cv.put("page_id", pageId);
        put(cv, "page_fbid", pageFBID);
        if (isTeam) {
            cv.put("team_id", teamId);
            put(cv, "team_fbid", teamFBID);
        } else {
            cv.put("member_id", memberId);
            put(cv, "member_rapo_id", memberRapoId);
        }
        cv.put("restriction_type", restrictionType);
        return cv;
    }

    /**
     * Upserts a condition, matched within its owner (team, or page member) by the key columns.
     */
    private long addCondition(String table, ContentValues cv, boolean isTeam, String teamFBID, String pageFBID, String memberRapoId,
                              String keyWhere, String... keyArgs) {
        // Owner arguments go first and key arguments after them, in the order of the placeholders
        // in the composed selection.
        List<String> args = new ArrayList<>();
        if (isTeam) {
            args.add(teamFBID);
        } else {
            args.add(pageFBID);
            args.add(memberRapoId);
        }
        for (String keyArg : keyArgs) {
            // Null key values become "" because Android rejects null selection arguments.
            args.add(keyArg == null ? "" : keyArg);
        }
        // For a member location the selection reads page_fbid = ? AND member_rapo_id = ? AND
        // team_fbid IS NULL AND iso_code = ?, with arguments [page fbid, rapo id, iso code].
        return upsert(db(), table, "id", cv, null, (isTeam ? "team_fbid = ?" : MEMBER_CONDITION) + " AND " + keyWhere,
                args.toArray(new String[0]));
    }

    private boolean deleteCondition(String table, long id) {
        return delete(db(), table, "id = ?", new String[]{String.valueOf(id)});
    }

    private List<TeamLocation> locations(String where, String[] args) {
        // Sorted by location name, case-insensitively.
        return list(db(), "SELECT * FROM " + TABLE_LOCATION + " WHERE " + where + " ORDER BY location COLLATE NOCASE", args, c -> {
            TeamLocation l = new TeamLocation();
            l.setId(lng(c, "id"));
            l.setType(num(c, "type"));
            l.setChId(lng(c, "ch_id"));
            l.setPageId(lng(c, "page_id"));
            l.setPageFBID(str(c, "page_fbid"));
            l.setTeamId(lng(c, "team_id"));
            l.setTeamFBID(str(c, "team_fbid"));
            l.setMemberId(lng(c, "member_id"));
            l.setMemberRapoId(str(c, "member_rapo_id"));
            l.setRestrictionType(num(c, "restriction_type"));
            l.setLocation(str(c, "location"));
            l.setIsoCode(str(c, "iso_code"));
            return l;
        });
    }

    private List<TeamLanguage> languages(String where, String[] args) {
        // Sorted by language name, case-insensitively.
        return list(db(), "SELECT * FROM " + TABLE_LANGUAGE + " WHERE " + where + " ORDER BY language COLLATE NOCASE", args, c -> {
            TeamLanguage l = new TeamLanguage();
            l.setId(lng(c, "id"));
            l.setType(num(c, "type"));
            l.setChId(lng(c, "ch_id"));
            l.setPageId(lng(c, "page_id"));
            l.setPageFBID(str(c, "page_fbid"));
            l.setTeamId(lng(c, "team_id"));
            l.setTeamFBID(str(c, "team_fbid"));
            l.setMemberId(lng(c, "member_id"));
            l.setMemberRapoId(str(c, "member_rapo_id"));
            l.setRestrictionType(num(c, "restriction_type"));
            l.setLanguage(str(c, "language"));
            l.setIsoCode(str(c, "iso_code"));
            return l;
        });
    }

    /**
     * Top-level web page conditions (no parent URL) of an owner, each with its exclude pages. A
     * non-null url keeps only the condition with that url.
     */
    private List<TeamAccessWebPage> webPages(String where, String[] args, String url) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the url
        // arguments may need to be appended.
        List<String> allArgs = new ArrayList<>(Arrays.asList(args));
        if (url != null) {
            where += " AND (url = ? OR parent_url = ?)";
            allArgs.add(url);
            allArgs.add(url);
        }
        List<TeamAccessWebPage> all = list(db(), "SELECT * FROM " + TABLE_WEB_PAGE + " WHERE " + where + " ORDER BY id",
                allArgs.toArray(new String[0]), c -> {
            TeamAccessWebPage w = new TeamAccessWebPage();
            w.setId(lng(c, "id"));
            w.setType(num(c, "type"));
            w.setChId(lng(c, "ch_id"));
            w.setPageId(lng(c, "page_id"));
            w.setPageFBID(str(c, "page_fbid"));
            w.setTeamId(lng(c, "team_id"));
            w.setTeamFBID(str(c, "team_fbid"));
            w.setMemberId(lng(c, "member_id"));
            w.setMemberRapoID(str(c, "member_rapo_id"));
            w.setRestrictionType(num(c, "restriction_type"));
            w.setUrl(str(c, "url"));
            w.setParentURL(str(c, "parent_url"));
            return w;
        });
        List<TeamAccessWebPage> parents = new ArrayList<>();
        // Pairs every top-level row with the rows whose parent_url equals its url. Rows A (/a), B
        // (/a/x, parent /a) and C (/b) give [A with exclude B, C with none]. Exclude rows without
        // a matching top-level row do not appear in the result.
        for (TeamAccessWebPage w : all) {
            if (w.getParentURL() == null || w.getParentURL().length() == 0) {
                List<TeamAccessWebPage> excludes = new ArrayList<>();
                for (TeamAccessWebPage child : all) {
                    if (w.getUrl() != null && w.getUrl().equals(child.getParentURL())) {
                        excludes.add(child);
                    }
                }
                w.setExcludeList(excludes);
                parents.add(w);
            }
        }
        return parents;
    }

    private List<TeamTimeSlot> timeSlots(String where, String[] args) {
        // Ordered by id, that is, in insertion order.
        return list(db(), "SELECT * FROM " + TABLE_TIME_SLOT + " WHERE " + where + " ORDER BY id", args, c -> {
            TeamTimeSlot t = new TeamTimeSlot();
            t.setId(lng(c, "id"));
            t.setType(num(c, "type"));
            t.setChId(lng(c, "ch_id"));
            t.setPageId(lng(c, "page_id"));
            t.setPageFBID(str(c, "page_fbid"));
            t.setTeamId(lng(c, "team_id"));
            t.setTeamFBID(str(c, "team_fbid"));
            t.setMemberId(lng(c, "member_id"));
            t.setMemberRapoId(str(c, "member_rapo_id"));
            t.setRestrictionType(num(c, "restriction_type"));
            t.setDayFrom(str(c, "day_from"));
            t.setDayTo(str(c, "day_to"));
            t.setStartHour(str(c, "start_hour"));
            t.setStartAT(str(c, "start_at"));
            t.setEndHour(str(c, "end_hour"));
            t.setEndAT(str(c, "end_at"));
            t.setTimeZone(str(c, "time_zone"));
            t.setTimeZoneText(str(c, "time_zone_text"));
            // The offset is read as a double; the day and hour fields are strings.
            t.setTimeZoneOffset(dbl(c, "time_zone_offset"));
            return t;
        });
    }

    // ==============================================================================================
    // Page chat, clog, call and dialpads
    // ==============================================================================================

    public long addPageChat(Chat chat) {
        ContentValues cv = new ContentValues();
        cv.put("channel_id", chat.getChannelId());
        cv.put("page_id", chat.getPageId());
        put(cv, "page_fbid", chat.getPageFBID());
        cv.put("chat_status", chat.getChatStatus());
        cv.put("chat_user_access_type", chat.getChatUserAccessType());
        put(cv, "qr_code_url", chat.getQrCodeUrl());
        // One chat row per page, matched by page_fbid.
        return upsert(db(), TABLE_PAGE_CHAT, "id", cv, null, "page_fbid = ?", new String[]{chat.getPageFBID()});
    }

    /**
     * Stores the QR code of the page's chat settings row (channel_page_chat).
     */
    public boolean updateChannelPageChatQRCode(OldChat chat) {
        ContentValues cv = new ContentValues();
        cv.put("qr_code", png(chat.getQrCode()));
        // A null URL is stored as an empty string.
        cv.put("qr_code_url", chat.getQrCodeUrl() == null ? "" : chat.getQrCodeUrl());
        // Matches by row id or by page id, so an OldChat with only one of them set still reaches
        // its row.
        return update(db(), TABLE_OLD_CHAT, cv, "id = ? OR channel_page_id = ?",
                new String[]{String.valueOf(chat.getId()), String.valueOf(chat.getChannelPageId())});
    }

    public long addPageClog(Clog clog) {
        ContentValues cv = new ContentValues();
        cv.put("channel_id", clog.getChannelId());
        cv.put("page_id", clog.getPageId());
        put(cv, "page_fbid", clog.getPageFBID());
        cv.put("clog_status", clog.getClogStatus());
        // One clog row per page, matched by page_fbid.
        return upsert(db(), TABLE_PAGE_CLOG, "id", cv, null, "page_fbid = ?", new String[]{clog.getPageFBID()});
    }

    public long addPageCall(Call call) {
        ContentValues cv = new ContentValues();
        cv.put("channel_id", call.getChannelId());
        cv.put("page_id", call.getPageId());
        put(cv, "page_fbid", call.getPageFBID());
        cv.put("call_status", call.getCallStatus());
        cv.put("support_status", call.getSupportStatus());
        put(cv, "qr_code_url", call.getQrCodeUrl());
        put(cv, "qr_code", call.getQrCode());
        cv.put("dialpad_status", call.getDialpadStatus());
        cv.put("call_user_access_type", call.getCallUserAccessType());
        cv.put("c2c_url1_status", call.getC2cURL1Status());
        cv.put("c2c_url2_status", call.getC2cURL2Status());
        cv.put("call_type", call.getCallType());
        cv.put("call_type_ring", call.getCallTypeRing());
        cv.put("leave_voice_msg_status", call.getLeaveVoiceMsgStatus());
        cv.put("leave_video_msg_status", call.getLeaveVideoMsgStatus());
        cv.put("leave_chat_msg_status", call.getLeaveChatMsgStatus());
        cv.put("leave_call_back_status", call.getLeaveCallBackStatus());
        cv.put("end_call_feedback", call.getEndCallFeedBack());
        // One call row per page, matched by page_fbid. Dialpads are stored separately by
        // addCallDialpad.
        return upsert(db(), TABLE_PAGE_CALL, "id", cv, null, "page_fbid = ?", new String[]{call.getPageFBID()});
    }

    /**
     * The page's call settings with its dialpads (their digits and digit teams), or null.
     */
    public Call getPageCall(String pageFBID) {
        Call call = one(db(), "SELECT * FROM " + TABLE_PAGE_CALL + " WHERE page_fbid = ?", new String[]{pageFBID}, c -> {
            Call ca = new Call();
            ca.setId(lng(c, "id"));
            ca.setChannelId(lng(c, "channel_id"));
            ca.setPageId(lng(c, "page_id"));
            ca.setPageFBID(str(c, "page_fbid"));
            ca.setCallStatus(num(c, "call_status"));
            ca.setSupportStatus(num(c, "support_status"));
            ca.setQrCodeUrl(str(c, "qr_code_url"));
            ca.setQrCode(bmp(c, "qr_code"));
            ca.setDialpadStatus(num(c, "dialpad_status"));
            ca.setCallUserAccessType(num(c, "call_user_access_type"));
            ca.setC2cURL1Status(num(c, "c2c_url1_status"));
            ca.setC2cURL2Status(num(c, "c2c_url2_status"));
            ca.setCallType(num(c, "call_type"));
            ca.setCallTypeRing(num(c, "call_type_ring"));
            ca.setLeaveVoiceMsgStatus(num(c, "leave_voice_msg_status"));
            ca.setLeaveVideoMsgStatus(num(c, "leave_video_msg_status"));
            ca.setLeaveChatMsgStatus(num(c, "leave_chat_msg_status"));
            ca.setLeaveCallBackStatus(num(c, "leave_call_back_status"));
            ca.setEndCallFeedBack(num(c, "end_call_feedback"));
            return ca;
        });
        if (call != null) {
            // Dialpads are loaded only when a call row is found, although they are keyed by
            // page_fbid rather than by the call.
            call.setDialpadList(dialpads(pageFBID));
        }
        return call;
    }

    public boolean updateChannelPageCallQRCode(Call call) {
        ContentValues cv = new ContentValues();
        cv.put("qr_code", png(call.getQrCode()));
        put(cv, "qr_code_url", call.getQrCodeUrl());
        return update(db(), TABLE_PAGE_CALL, cv, "page_fbid = ?", new String[]{call.getPageFBID()});
    }

    public long addCallDialpad(Dialpad dialpad) {
        ContentValues cv = new ContentValues();
        put(cv, "fb_id", dialpad.getFbID());
        cv.put("ch_id", dialpad.getChId());
        cv.put("page_id", dialpad.getPageId());
        put(cv, "page_fbid", dialpad.getPageFBID());
        put(cv, "title", dialpad.getTitle());
        cv.put("status", dialpad.getStatus());
        cv.put("is_default", dialpad.getIsDefault());
        put(cv, "record_file_path", dialpad.getRecordFilePath());
        // Matched by fb_id. Dialpads are read back by page_fbid, so that must be set too.
        return upsert(db(), TABLE_DIALPAD, "id", cv, null, "fb_id = ?", new String[]{dialpad.getFbID()});
    }

    public long addCallDialpadDigit(DialpadDigit digit) {
        ContentValues cv = new ContentValues();
        cv.put("dialpad_id", digit.getDialPadId());
        put(cv, "dialpad_fbid", digit.getDialpadFBID());
        put(cv, "digit", digit.getDigit());
        put(cv, "title", digit.getDigitTitle());
        cv.put("is_checked", digit.getIsChecked());
        cv.put("action", digit.getAction());
        cv.put("digit_order", digit.getOrder());
        put(cv, "sel_dialpad_id", digit.getSelDialpadId());
        put(cv, "sel_user_id", digit.getSelUserId());
        cv.put("user_input_status", digit.getUserInputStatus());
        put(cv, "input_message", digit.getInputMessage());
        put(cv, "record_message_path", digit.getRecordMessagePath());
        // Written by dialpad firebase id and digit, but dialpads() reads digits by dialpad_id. The
        // local dialpad id must therefore be set for the digit to be read back.
        return upsert(db(), TABLE_DIALPAD_DIGIT, "id", cv, null, "dialpad_fbid = ? AND digit = ?",
                new String[]{digit.getDialpadFBID(), digit.getDigit()});
    }

    public long addDialpadDigitTeam(DialpadDigitTeam team) {
        ContentValues cv = new ContentValues();
        cv.put("dialpad_id", team.getDialpadId());
        put(cv, "dialpad_fbid", team.getDialpadFBID());
        cv.put("dialpad_digit_id", team.getDialpadDigitId());
        put(cv, "digit", team.getDigit());
        put(cv, "team_fbid", team.getTeamFBID());
        // Keyed by digit row id and team. Read back by dialpad_digit_id, while deleteDialpad
        // removes these rows by dialpad_id.
        return upsert(db(), TABLE_DIALPAD_DIGIT_TEAM, "id", cv, null, "dialpad_digit_id = ? AND team_fbid = ?",
                new String[]{String.valueOf(team.getDialpadDigitId()), team.getTeamFBID()});
    }

    private List<Dialpad> dialpads(String pageFBID) {
        // The default dialpad comes first (is_default DESC), then insertion order. This costs one
        // query for the dialpads, one per dialpad for digits and one per digit for its teams.
        List<Dialpad> dialpads = list(db(), "SELECT * FROM " + TABLE_DIALPAD + " WHERE page_fbid = ? ORDER BY is_default DESC, id",
                new String[]{pageFBID}, c -> {
                    Dialpad d = new Dialpad();
                    d.setId(lng(c, "id"));
                    d.setFbID(str(c, "fb_id"));
                    d.setChId(lng(c, "ch_id"));
                    d.setPageId(lng(c, "page_id"));
                    d.setPageFBID(str(c, "page_fbid"));
                    d.setTitle(str(c, "title"));
                    d.setStatus(num(c, "status"));
                    d.setIsDefault(num(c, "is_default"));
                    d.setRecordFilePath(str(c, "record_file_path"));
                    return d;
                });
        for (Dialpad dialpad : dialpads) {
            // Digits are ordered by digit_order, with ties broken by the digit text.
            List<DialpadDigit> digits = list(db(), "SELECT * FROM " + TABLE_DIALPAD_DIGIT + " WHERE dialpad_id = ? ORDER BY digit_order, digit",
                    new String[]{String.valueOf(dialpad.getId())}, c -> {
                        DialpadDigit d = new DialpadDigit();
                        d.setId(lng(c, "id"));
                        d.setDialPadId(lng(c, "dialpad_id"));
                        d.setDialpadFBID(str(c, "dialpad_fbid"));
                        d.setDigit(str(c, "digit"));
                        d.setDigitTitle(str(c, "title"));
                        d.setIsChecked(num(c, "is_checked"));
                        d.setAction(num(c, "action"));
                        d.setOrder(num(c, "digit_order"));
                        d.setSelDialpadId(str(c, "sel_dialpad_id"));
                        d.setSelUserId(str(c, "sel_user_id"));
                        d.setUserInputStatus(num(c, "user_input_status"));
                        d.setInputMessage(str(c, "input_message"));
                        d.setRecordMessagePath(str(c, "record_message_path"));
                        return d;
                    });
            for (DialpadDigit digit : digits) {
                digit.setSelDialpadDigitTeams(list(db(), "SELECT * FROM " + TABLE_DIALPAD_DIGIT_TEAM + " WHERE dialpad_digit_id = ?",
                        new String[]{String.valueOf(digit.getId())}, c -> {
                            DialpadDigitTeam t = new DialpadDigitTeam();
                            t.setId(lng(c, "id"));
                            t.setDialpadId(lng(c, "dialpad_id"));
                            t.setDialpadFBID(str(c, "dialpad_fbid"));
                            t.setDialpadDigitId(lng(c, "dialpad_digit_id"));
                            t.setDigit(str(c, "digit"));
                            t.setTeamFBID(str(c, "team_fbid"));
                            return t;
                        }));
            }
            dialpad.setDialpadDigitList(digits);
        }
        return dialpads;
    }

    /**
     * Digit teams and digits go before the dialpad row, all matched by the dialpad's local id.
     */
    private void deleteDialpad(long dialpadId) {
        String[] id = new String[]{String.valueOf(dialpadId)};
        delete(db(), TABLE_DIALPAD_DIGIT_TEAM, "dialpad_id = ?", id);
        delete(db(), TABLE_DIALPAD_DIGIT, "dialpad_id = ?", id);
        delete(db(), TABLE_DIALPAD, "id = ?", id);
    }

    private static OldChat oldChat(Cursor c) {
        OldChat chat = new OldChat();
        chat.setId(lng(c, "id"));
        chat.setChannelId(lng(c, "channel_id"));
        chat.setChannelPageId(lng(c, "channel_page_id"));
        chat.setChatStatus(num(c, "chat_status"));
        chat.setQrCodeUrl(str(c, "qr_code_url"));
        chat.setQrCode(bmp(c, "qr_code"));
        chat.setPreFormStatus(num(c, "pre_form_status"));
        chat.setPostFormStatus(num(c, "post_form_status"));
        chat.setPreFormKey(str(c, "pre_form_key"));
        chat.setPostFormKey(str(c, "post_form_key"));
        // Column names differ from the setters here: chat_welcome_message feeds the welcome
        // message and email_notification the notification type.
        chat.setWelcomeChatMessage(str(c, "chat_welcome_message"));
        chat.setEngageMessage(str(c, "engage_message"));
        chat.setAgentBusyMessage(str(c, "agent_busy_message"));
        chat.setOfflineMessage(str(c, "offline_message"));
        chat.setSupportStatus(num(c, "support_status"));
        chat.setEmailNotificaitonType(num(c, "email_notification"));
        return chat;
    }

    /**
     * Unread messages of the page's conversations of a type (channel_conversation).
     */
    public int getPageUnreadCount(String pageFBID, int type) {
        // SUM over no rows gives NULL in SQLite, so IFNULL makes a page without conversations of
        // that type count 0.
        return count(db(), "SELECT IFNULL(SUM(unread_count), 0) FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE page_fbid = ? AND type = ?",
                new String[]{pageFBID, String.valueOf(type)});
    }

    // ==============================================================================================
    // Countries, languages and time zones. Nothing in the app downloads these lists, so each
    // table is filled once from the platform's locale data when it is first read while empty
    // (time zones: see RapoChannelDAO.getTimeZones). The lists returned are growable (callers put
    // an "Any ..." entry at index 0).
    // ==============================================================================================

    /**
     * Countries by name, as TeamLocation (location = name, isoCode = ISO 3166 code).
     */
    public List<TeamLocation> getCountryList() {
        // An empty table is filled before the read, so the first call also pays for the insert.
        if (count(db(), "SELECT COUNT(*) FROM " + TABLE_COUNTRIES, null) == 0) {
            // A LinkedHashMap keeps the platform's ISO order, so rows are inserted in code order
            // while reads sort them by name.
            Map<String, String> countries = new LinkedHashMap<>();
            for (String iso : Locale.getISOCountries()) {
                // English display names through a locale with an empty language, so for example DE
                // gives Germany.
                countries.put(iso, new Locale("", iso).getDisplayCountry(Locale.ENGLISH));
            }
            fillNames(TABLE_COUNTRIES, countries);
        }
        return list(db(), "SELECT * FROM " + TABLE_COUNTRIES + " ORDER BY name COLLATE NOCASE", null, c -> {
            TeamLocation country = new TeamLocation();
            country.setId(lng(c, "id"));
            country.setLocation(str(c, "name"));
            country.setIsoCode(str(c, "iso_name"));
            return country;
        });
    }

    /**
     * Languages by name, as TeamLanguage (language = name, isoCode = ISO 639 code).
     */
    public List<TeamLanguage> getLanguageList() {
        if (count(db(), "SELECT COUNT(*) FROM " + TABLE_LANGUAGES, null) == 0) {
            Map<String, String> languages = new LinkedHashMap<>();
            for (String iso : Locale.getISOLanguages()) {
                // Two-letter language codes, each named in English.
                languages.put(iso, new Locale(iso).getDisplayLanguage(Locale.ENGLISH));
            }
            fillNames(TABLE_LANGUAGES, languages);
        }
        return list(db(), "SELECT * FROM " + TABLE_LANGUAGES + " ORDER BY name COLLATE NOCASE", null, c -> {
            TeamLanguage language = new TeamLanguage();
            language.setId(lng(c, "id"));
            language.setLanguage(str(c, "name"));
            language.setIsoCode(str(c, "iso_name"));
            return language;
        });
    }

    /**
     * Time zones by offset, from the table shared with RapoChannelDAO (which fills it).
     */
    public List<TimeZone> getTimeZones() {
        return rapo().getTimeZones();
    }

    private void fillNames(String table, Map<String, String> names) {
        List<ContentValues> rows = new ArrayList<>();
        for (Map.Entry<String, String> entry : names.entrySet()) {
            // Skips empty names and names equal to the code, which Locale returns when it has no
            // display name.
            if (entry.getValue() != null && entry.getValue().length() > 0 && !entry.getValue().equals(entry.getKey())) {
                ContentValues cv = new ContentValues();
                cv.put("name", entry.getValue());
                cv.put("iso_name", entry.getKey());
                rows.add(cv);
            }
        }
        // All rows are inserted in one helper call.
        insertAll(db(), table, rows);
    }

    // ==============================================================================================
    // Domains and Rapo chats, shared with RapoChannelDAO
    // ==============================================================================================

    public long addDomain(Domain domain) {
        // The domain and Rapo conversation calls below pass straight to RapoChannelDAO over the
        // same helper.
        return rapo().addDomain(domain);
    }

    public Domain getDomainById(long domainId) {
        return rapo().getDomainById(domainId);
    }

    public List<Domain> getChannelDomainList(String channelFBID, String defaultDomain) {
        return rapo().getChannelDomainList(channelFBID, defaultDomain);
    }

    public List<Domain> getAvailableCustomDomainList() {
        return rapo().getAvailableCustomDomainList();
    }

    public boolean unAssignChannelCustomDomain(long domainId) {
        return rapo().unAssignChannelCustomDomain(domainId);
    }

    public boolean deleteChannelDomainById(long domainId) {
        return rapo().deleteChannelDomainById(domainId);
    }

    public RapoChat getPageConversationByKey(String chatKey) {
        return rapo().getPageConversationByKey(chatKey);
    }

    /**
     * Conversations of the given types, newest first; a non-empty searchText filters by title or
     * user name.
     */
    public List<RapoChat> getPageConversationsByType(String searchText, String[] types) {
        // Answered by RapoChannelDAO's personal conversation query with the same arguments.
        return rapo().getPersonalConversationsByType(searchText, types);
    }

    public RapoChatUser getConversationUser(String userKey) {
        return rapo().getConversationUser(userKey);
    }

    public long addOrUpdateConversationUser(RapoChatUser user) {
        return rapo().addOrUpdateConversationUser(user);
    }

    /**
     * The message with the key, or null.
     */
    public RapoChatMessage getConversationMessage(String msgKey) {
        // Read here directly from RapoChannelDAO's message table with its row mapper, rather than
        // through a delegating call.
        return one(db(), "SELECT * FROM " + RapoChannelDAO.TABLE_CONVERSATION_MESSAGE + " WHERE key = ?", new String[]{msgKey},
                RapoChannelDAO::message);
    }
}
