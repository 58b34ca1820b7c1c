package io.garronex.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * @desc Database helper use to create and manage connection to database
 * 
 */
public class RapoDBHelper extends SQLiteOpenHelper

{
	// database version
	private static final int DATABASE_VERSION = 109;

	// version that added the tables of the older channel generation (ChannelDAO)
	private static final int VERSION_CHANNEL_TABLES = 108;

	// version that added rapo_channel.description and rapo_channel_page.unique_id
	private static final int VERSION_DESC_UNIQUE_ID = 109;

	// name of database
	private static final String DATABASE_NAME = "Rapo.db";

	// single instance of RapoDBHelper reused in whole app
	private static RapoDBHelper rapoDBHelperSingle = null;


	// ==============================================================================================
	// Tables of the older channel generation, used by ChannelDAO (added in version 108). They
	// have no foreign keys: ChannelDAO deletes a page's teams, members, conditions, chat, clog,
	// call and dialpads itself. channel and channel_pages are the tables that channel_page_chat
	// and channel_pages_count_data point at.
	// ==============================================================================================
	private static final String CREATE_CHANNEL = "CREATE TABLE channel (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"fb_id VARCHAR2(128) NOT NULL," +
			"title VARCHAR2(512)," +
			"description TEXT," +
			"logo BLOB," +
			"logo_url TEXT," +
			"qr_code BLOB," +
			"qr_code_url TEXT," +
			"type INTEGER(1)," + //-1-Personal,0-Owner,1/2-Member,3-Subscribed
			"cr_by VARCHAR2(128)," +
			"owner_name VARCHAR2(256)," +
			"cr_date INTEGER(16)," +
			"status INTEGER(1)," +
			"color_code VARCHAR2(10)," +
			"live INTEGER(1)," +
			"url_live INTEGER(1)," +
			"domain INTEGER(1)," +
			"domain_uri TEXT," +
			"domain_unique_id VARCHAR2(550)," +
			"domain_unique_name VARCHAR2(550)," +
			"default_domain TEXT," +
			"default_group_fbid VARCHAR2(128)," +
			"is_widget_live INTEGER(1)," +
			"widget_chat_icon_position INTEGER(1)," +
			"widget_show_chat_icon_in_sec INTEGER(4)," +
			"widget_show_chat_msg_in_sec INTEGER(4)," +
			"widget_chat_message TEXT," +
			"widget_embedded_domains TEXT," +
			"widget_embedded_code TEXT," +
			"widget_restricted_paths TEXT," +
			"subscribe_channel_type INTEGER(1)," +
			"subscribe_channel_status INTEGER(1)," +
			"member_support_status INTEGER(1)," +
			"user_access_type INTEGER(1)," +
			"access_user_domains TEXT," +
			"login_providers TEXT," +
			"channel_users_count INTEGER(8)," +
			"blocked_users_count INTEGER(8)," +
			"new_user_req_count INTEGER(8)," +
			"last_updated_date INTEGER(16)," +
			"details_change_timestamp INTEGER(16)," +
			"list_change_timestamp INTEGER(16)," +
			"order_timestamp INTEGER(16))";

	private static final String CREATE_CHANNEL_PAGES = "CREATE TABLE channel_pages (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"fb_id VARCHAR2(128) NOT NULL," +
			"channel_id INTEGER," +
			"channel_fbid VARCHAR2(128)," +
			"unique_id VARCHAR2(550)," +
			"unique_name VARCHAR2(550)," +
			"title VARCHAR2(512)," +
			"description TEXT," +
			"color_code VARCHAR2(10)," +
			"logo BLOB," +
			"logo_url TEXT," +
			"qr_code BLOB," +
			"qr_code_url TEXT," +
			"clog_conversation_fbid VARCHAR2(128)," +
			"page_status INTEGER(1)," +
			"page_role INTEGER(1)," +
			"page_member_status INTEGER(1)," + //1-Owner's page,0-Member's page
			"page_qr_code_status INTEGER(1)," +
			"page_url_status INTEGER(1)," +
			"page_unique_url_status INTEGER(1)," +
			"page_unique_name_email_status INTEGER(1)," +
			"page_unique_id_email_status INTEGER(1)," +
			"member_chat_status INTEGER(1)," +
			"member_call_status INTEGER(1)," +
			"member_clog_status INTEGER(1)," +
			"member_chat_role INTEGER(1)," +
			"member_call_role INTEGER(1)," +
			"member_clog_role INTEGER(1)," +
			"member_chat_mute_status INTEGER(1)," +
			"member_call_mute_status INTEGER(1)," +
			"member_clog_mute_status INTEGER(1)," +
			"widget_status INTEGER(1)," +
			"widget_panel_type INTEGER(1)," +
			"icon_position INTEGER(1)," +
			"engage_status INTEGER(1)," +
			"button_delay INTEGER(4)," +
			"engage_delay INTEGER(4)," +
			"engage_popup_delay INTEGER(4)," +
			"embedded_code TEXT," +
			"queue_expiration_in INTEGER(8)," +
			"active_expiration_in INTEGER(8)," +
			"inactive_expiration_in INTEGER(8)," +
			"closed_expiration_in INTEGER(8)," +
			"order_timestamp INTEGER(16)," +
			"list_change_timestamp INTEGER(16)," +
			"details_change_timestamp INTEGER(16)," +
			"link_sharing_data TEXT," +
			"login_domain_data TEXT," +
			"custom_sharing_data TEXT," +
			"location_data TEXT)";

	private static final String CREATE_PAGE_TEAM = "CREATE TABLE page_team (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"team_fbid VARCHAR2(128) NOT NULL," +
			"channel_id INTEGER," +
			"page_id INTEGER," +
			"page_fbid VARCHAR2(128)," +
			"title VARCHAR2(512)," +
			"cr_by VARCHAR2(128)," +
			"cr_date INTEGER(16)," +
			"is_default INTEGER(1)," +
			"service_type INTEGER(1)," +
			"service_id INTEGER," +
			"chat_status INTEGER(1)," +
			"call_status INTEGER(1)," +
			"page_status INTEGER(1))";

	// A row with no team_fbid is a member of the page; a row with one is a member of that team.
	private static final String CREATE_PAGE_MEMBER = "CREATE TABLE page_member (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"rapo_id VARCHAR2(128) NOT NULL," +
			"channel_id INTEGER," +
			"page_id INTEGER," +
			"page_fbid VARCHAR2(128)," +
			"team_id INTEGER," +
			"team_fbid VARCHAR2(128)," +
			"name VARCHAR2(512)," +
			"logo BLOB," +
			"logo_url TEXT," +
			"mobile_no VARCHAR2(20)," +
			"color_code VARCHAR2(10)," +
			"role INTEGER(1)," +
			"status INTEGER(1)," +
			"chat_status INTEGER(1)," +
			"call_status INTEGER(1)," +
			"page_status INTEGER(1)," +
			"chat_role INTEGER(1)," +
			"call_role INTEGER(1)," +
			"page_role INTEGER(1)," +
			"chat_mute_status INTEGER(1)," +
			"call_mute_status INTEGER(1)," +
			"clog_mute_status INTEGER(1))";

	// Conditions belong to a team (team_fbid) or to a page member (member_rapo_id), never both.
	private static final String CONDITION_OWNER_COLUMNS =
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"type INTEGER(1)," +
			"ch_id INTEGER," +
			"page_id INTEGER," +
			"page_fbid VARCHAR2(128)," +
			"team_id INTEGER," +
			"team_fbid VARCHAR2(128)," +
			"member_id INTEGER," +
			"member_rapo_id VARCHAR2(128)," +
			"restriction_type INTEGER(1),"; //0-Exclude,1-Include,2-Any

	private static final String CREATE_PAGE_LOCATION = "CREATE TABLE page_location (" + CONDITION_OWNER_COLUMNS +
			"location VARCHAR2(258)," +
			"iso_code VARCHAR2(128))";

	private static final String CREATE_PAGE_LANGUAGE = "CREATE TABLE page_language (" + CONDITION_OWNER_COLUMNS +
			"language VARCHAR2(258)," +
			"iso_code VARCHAR2(128))";

	// An exclude page carries the url of its parent condition in parent_url.
	private static final String CREATE_PAGE_WEB_PAGE = "CREATE TABLE page_web_page (" + CONDITION_OWNER_COLUMNS +
			"url TEXT," +
			"parent_url TEXT)";

	private static final String CREATE_PAGE_TIME_SLOT = "CREATE TABLE page_time_slot (" + CONDITION_OWNER_COLUMNS +
			"day_from VARCHAR2(16)," +
			"day_to VARCHAR2(16)," +
			"start_hour VARCHAR2(16)," +
			"start_at VARCHAR2(8)," +
			"end_hour VARCHAR2(16)," +
			"end_at VARCHAR2(8)," +
			"time_zone VARCHAR2(64)," +
			"time_zone_text VARCHAR2(512)," +
			"time_zone_offset REAL)";

	private static final String CREATE_PAGE_CHAT = "CREATE TABLE page_chat (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"channel_id INTEGER," +
			"page_id INTEGER," +
			"page_fbid VARCHAR2(128)," +
			"chat_status INTEGER(1)," +
			"chat_user_access_type INTEGER(1)," +
			"qr_code_url TEXT)";

	private static final String CREATE_PAGE_CLOG = "CREATE TABLE page_clog (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"channel_id INTEGER," +
			"page_id INTEGER," +
			"page_fbid VARCHAR2(128)," +
			"clog_status INTEGER(1))";

	private static final String CREATE_PAGE_CALL = "CREATE TABLE page_call (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"channel_id INTEGER," +
			"page_id INTEGER," +
			"page_fbid VARCHAR2(128)," +
			"call_status INTEGER(1)," +
			"support_status INTEGER(1)," +
			"qr_code_url TEXT," +
			"qr_code BLOB," +
			"dialpad_status INTEGER(1)," +
			"call_user_access_type INTEGER(1)," +
			"c2c_url1_status INTEGER(1)," +
			"c2c_url2_status INTEGER(1)," +
			"call_type INTEGER(1)," +
			"call_type_ring INTEGER(1)," +
			"leave_voice_msg_status INTEGER(1)," +
			"leave_video_msg_status INTEGER(1)," +
			"leave_chat_msg_status INTEGER(1)," +
			"leave_call_back_status INTEGER(1)," +
			"end_call_feedback INTEGER(1))";

	private static final String CREATE_CALL_DIALPAD = "CREATE TABLE call_dialpad (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"fb_id VARCHAR2(128) NOT NULL," +
			"ch_id INTEGER," +
			"page_id INTEGER," +
			"page_fbid VARCHAR2(128)," +
			"title VARCHAR2(512)," +
			"status INTEGER(1)," +
			"is_default INTEGER(1)," +
			"record_file_path TEXT)";

	private static final String CREATE_CALL_DIALPAD_DIGIT = "CREATE TABLE call_dialpad_digit (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"dialpad_id INTEGER," +
			"dialpad_fbid VARCHAR2(128)," +
			"digit VARCHAR2(4)," +
			"title VARCHAR2(512)," +
			"is_checked INTEGER(1)," +
			"action INTEGER(2)," +
			"digit_order INTEGER(2)," +
			"sel_dialpad_id VARCHAR2(128)," +
			"sel_user_id VARCHAR2(128)," +
			"user_input_status INTEGER(1)," +
			"input_message TEXT," +
			"record_message_path TEXT)";

	private static final String CREATE_CALL_DIALPAD_DIGIT_TEAM = "CREATE TABLE call_dialpad_digit_team (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"dialpad_id INTEGER," +
			"dialpad_fbid VARCHAR2(128)," +
			"dialpad_digit_id INTEGER," +
			"digit VARCHAR2(4)," +
			"team_fbid VARCHAR2(128))";

	private static final String[] CREATE_CHANNEL_TABLES = {CREATE_CHANNEL, CREATE_CHANNEL_PAGES, CREATE_PAGE_TEAM,
			CREATE_PAGE_MEMBER, CREATE_PAGE_LOCATION, CREATE_PAGE_LANGUAGE, CREATE_PAGE_WEB_PAGE, CREATE_PAGE_TIME_SLOT,
			CREATE_PAGE_CHAT, CREATE_PAGE_CLOG, CREATE_PAGE_CALL, CREATE_CALL_DIALPAD, CREATE_CALL_DIALPAD_DIGIT,
			CREATE_CALL_DIALPAD_DIGIT_TEAM};

	// make constructor private to use singleton design pattern
	private RapoDBHelper(Context context)
	{
		// Calling the constructor of parent
		super(context.getApplicationContext(), DATABASE_NAME, null,DATABASE_VERSION);
	}

	/**
	 * To get instance of RapoDBHelper
	 * 
	 * @param context
	 * @return the shared RapoDBHelper instance
	 */
	public static RapoDBHelper getRapoDBInstance(Context context)
	{
		// The instance is created once, from the first caller's context. The constructor keeps
		// only the application context, so an Activity passed in here is not held. Contexts passed
		// on later calls are ignored.
		if (rapoDBHelperSingle == null)
		{
			// Building the helper does not touch the file. The database is created or opened on
			// the first getReadableDatabase or getWritableDatabase call.
			rapoDBHelperSingle = new RapoDBHelper(context);
		}
		// Every caller shares this one helper and therefore the same underlying connection.
		return rapoDBHelperSingle;
	}

	/**
	 * Runs on every open of the database, after onCreate or onUpgrade when either of those
	 * applies.
	 */
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		// SQLite keeps foreign key enforcement per connection and starts with it off, so it has to
		// be switched on each time the file is opened. Without it, none of the ON DELETE CASCADE
		// clauses below remove any rows.
		super.onOpen(db);
		// A read-only connection is left as it is. Cascades only run on deletes, and deletes need
		// a writable connection anyway.
		if (!db.isReadOnly()) 
		{ // Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	
	/**
	 * It will execute all create table queries on the database
	 * 
	 * @param db
	 *            : SQLiteDatabase Object
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.d("@DBDebug", "Creating tables....");
		// Statements run in the order written, and each parent table is created before the tables
		// whose foreign keys point at it. If a statement throws, the error is logged and thrown
		// on, so the file is not recorded as created.
		try
		{
			// create all tables
			db.execSQL(UserAccountDAO.getCreateTableQuery());
			// The SQL for these two tables is kept in their DAO classes, so schema changes for
			// them are made there.
			db.execSQL(ContactDAO.getCreateTableQuery());
			// SQLite ignores the sizes in VARCHAR2(n) and INTEGER(n) and does not cut values to
			// that length. The type name only selects the column affinity, so INTEGER(1) and
			// INTEGER(16) store the same way.
			db.execSQL("CREATE TABLE countries (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"name VARCHAR2(258) NOT NULL," + 
					"iso_name VARCHAR2(128) NOT NULL)");
			
			db.execSQL("CREATE TABLE languages (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"name VARCHAR2(258) NOT NULL," + 
					"iso_name VARCHAR2(128) NOT NULL)");
			
			// offset is REAL, so fractional values are kept rather than rounded to whole numbers.
			db.execSQL("CREATE TABLE timezones (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"key VARCHAR2(64) NOT NULL," + 
					"text VARCHAR2(512) NOT NULL," + 
					"abbrivation VARCHAR2(64) NOT NULL," + 
					"offset REAL NOT NULL)");
			
			// channel_domain_ch_id has no foreign key, so these rows stay when their channel is
			// deleted.
			db.execSQL("CREATE TABLE channel_domain (" +
								"channel_domain_id INTEGER PRIMARY KEY AUTOINCREMENT," +
								"channel_domain_fbid VARCHAR2(128),"+
								"channel_domain_ch_id INTEGER," +
								"channel_domain_ch_fbid VARCHAR2(128)," +
								"channel_domain_name TEXT," +
								"channel_domain_status INTEGER(1)," + //0-pending,1-active,2-expired
								"channel_domain_type INTEGER(1)," + //1-regular,2-special
								"channel_domain_hosting_server TEXT," +
								"channel_domain_verify_method INTEGER(1)," + //1-DNS,2-HTML
								"channel_domain_verify_cname_label TEXT,"+
								"channel_domain_verify_cname_target TEXT,"+
								"cr_date INTEGER(16))");
			
			// rapo_channel is the parent for rapo_channel_member, rapo_channel_team,
			// rapo_channel_team_member and channel_form. Deleting a channel row removes their rows
			// through the cascades.
			db.execSQL("CREATE TABLE rapo_channel (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"ch_key VARCHAR2(128) NOT NULL," + 
					"type INTEGER(1) NOT NULL," + //1-Normal,2-Personal
					"title VARCHAR2(512) NOT NULL," + 
					"logo BLOB," + 
					"logo_url TEXT," + 
					"unique_name VARCHAR2(550)," + 
					"description TEXT," +
					"color_code VARCHAR2(10)," + 
					"cr_by VARCHAR2(128)," + 
					"cr_name VARCHAR2(256)," + 
					"cr_date INTEGER(16)," + //taken from created_date
					"unread_chat_thread_count INTEGER(3)," +
					"details_change_timestamp INTEGER(16)," + //timestamp taken from details_channel_timestamp
					"list_change_timestamp INTEGER(16)," + 	//timestamp taken from channel_data_timestamp 
					"order_timestamp INTEGER(16)," + 	//timestamp taken from order_timestamp
					"chat_status INTEGER(1)," + 
					"call_status INTEGER(1)," + 
					"board_status INTEGER(1)," + 
					"chat_pages TEXT," + 
					"call_pages TEXT," + 
					"board_pages TEXT," + 
					"default_domain TEXT," + 
					"teams_change_timestamp INTEGER(16)," + //timestamp taken from members_channel_timestamp
					"widget_status INTEGER(1)," +
					"widget_panel_type INTEGER(1)," +
					"widget_icon_position INTEGER(1)," +
					"circle_status INTEGER(1)," +
					"track_status INTEGER(1),"+
					"sports_status ITEGER(1),"+
					"track_pages TEXT," + 
					"room_pages TEXT,"+
					"sport_pages TEXT)");
			
			// ch_id here has no foreign key, so deleting a channel leaves its page rows in place.
			db.execSQL("CREATE TABLE rapo_channel_page (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"page_key VARCHAR2(128) NOT NULL," + 
					"ch_id INTEGER," + 
					"channel_key VARCHAR2(128)," + 
					"unique_name VARCHAR2(512)," + 
					"unique_id VARCHAR2(512)," +
					"title VARCHAR2(512)," + 
					"color_code VARCHAR2(10)," + 
					"logo BLOB,"+
					"logo_url TEXT," +
					"qr_code BLOB,"+
					"qr_code_url TEXT," +
					"member_status INTEGER(1)," + //1- Active, 2-Blacklisted, 3-Suspended, 4-Exited
					"member_chat_status INTEGER(1)," +
					"member_call_status INTEGER(1)," +
					"member_clog_status INTEGER(1)," +
					"active_unread_count INTEGER(4)," +
					"active_unread_thread_count INTEGER(4)," +
					"order_time_stamp INTEGER(16)," +
					"page_list_change_timestamp INTEGER(16)," + 
					"page_details_change_timestamp INTEGER(16)," + 
					"member_circle_status INTEGER(1)," +
					"circle_unread_count INTEGER(4)," + 
					"circle_unread_thread_count INTEGER(4)," +
					"member_track_status INTEGER(1)," + 
					"member_chat_role INTEGER(1)," + 
					"member_call_role INTEGER(1)," + 
					"member_board_role INTEGER(1)," + 
					"member_circle_role INTEGER(1)," + 
					"member_track_role INTEGER(1)," + 
					"page_status INTEGER(1),"+
					"member_sports_status INTEGER(1)," + 
					"member_sports_role INTEGER(1)," + 
					"member_sports_type VARCHAR2(64),"+
					"sports_tournament_key VARCHAR2(128))"
					);
			
			// Member rows are deleted with their channel. A NULL ch_id is not checked, so such a
			// row belongs to no channel and is never cascaded.
			db.execSQL("CREATE TABLE rapo_channel_member (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"member_key VARCHAR2(128) NOT NULL," + 
					"ch_id INTEGER," + 
					"ch_key VARCHAR2(128)," + 
					"name VARCHAR2(512)," + 
					"color_code VARCHAR2(10)," + 
					"logo BLOB,"+
					"logo_url TEXT," +
					"channel_role INTEGER(1)," + //1- Admin, 2-Member
					"pages TEXT," + //TODO Check if it should stay in TEXT only
					"FOREIGN KEY (ch_id) REFERENCES rapo_channel(id) ON DELETE CASCADE )");
			
			// pages, locations, languages, websites, timeslots, circles, tracks and tournaments
			// are free TEXT. The database does not check what they refer to.
			db.execSQL("CREATE TABLE rapo_channel_team (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"team_key VARCHAR2(128) NOT NULL," + 
					"ch_id INTEGER," + 
					"ch_key VARCHAR2(128)," + 
					"name VARCHAR2(512)," + 
					"color_code VARCHAR2(10)," + 
					"is_default INTEGER(1)," + 
					"cr_by VARCHAR2(128)," + 
					"cr_date INTEGER(16)," + 
					"service INTEGER(1)," +  //1-All, 2- Least Connected, 3-Equaly Distributed
					"pages TEXT," + //TODO Check if it should stay in TEXT only
					"locations TEXT," + 
					"languages TEXT," + 
					"websites TEXT," +
					"timeslots TEXT," +
					"invite_key VARCHAR2(128),"+
					"invite_schedule VARCHAR2(128),"+
					"invite_message VARCHAR2,"+
					"invite_expires INTEGER(16),"+
					"circles TEXT," + 
					"tracks TEXT,"+
					"tournaments TEXT," +
					"FOREIGN KEY (ch_id) REFERENCES rapo_channel(id) ON DELETE CASCADE )");
			
			// Only ch_id is constrained. Deleting a team row leaves its team members, while
			// deleting the channel removes them.
			db.execSQL("CREATE TABLE rapo_channel_team_member (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"member_key VARCHAR2(128) NOT NULL," + 
					"team_id INTEGER," + 
					"team_key VARCHAR2(128)," + 
					"ch_id INTEGER," + 
					"ch_key VARCHAR2(128)," + 
					"name VARCHAR2(512)," + 
					"color_code VARCHAR2(10)," + 
					"logo BLOB," + 
					"logo_url TEXT,"+
					"team_role INTEGER(1),"+  //1- Admin, 2-Member 3-Supervisor
					"status INTEGER(1),"+  //1 - Active, 2-Suspended, 3-Pending
					"channel_role INTEGER(1)," +
					"availability INTEGER(1)," + 
					"super_admin_status INTEGER(1)," +  //Its is only used by Admin N/w Api and not by the Regular User
					"FOREIGN KEY (ch_id) REFERENCES rapo_channel(id) ON DELETE CASCADE )");
			
			// No foreign keys point out of this table. Deleting a conversation here cascades to
			// page_conversation_user and page_conversation_message.
			db.execSQL("CREATE TABLE page_conversation (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"key VARCHAR2(128) NOT NULL," + 
					"channel_key VARCHAR2(128)," + 
					"page_key VARCHAR2(128)," + 
					"channel_id INTEGER," +
					"page_id INTEGER," +
					"color_code VARCHAR2(10)," +
					"cr_by VARCHAR2(128)," +
					"cr_date INTEGER(10)," +
					"cr_name VARCHAR2(256)," +
					"last_msg_key VARCHAR2(128)," +
					"last_msg_text TEXT," +
					"last_update_time INTEGER(10)," +
					"access_type VARCHAR2(64)," +
					"browser VARCHAR2(128)," +
					"browser_version VARCHAR2(64)," +
					"city VARCHAR2(256)," +
					"country VARCHAR2(128)," +
					"device VARCHAR2(128)," +
					"req_from VARCHAR2(256)," +
					"os VARCHAR2(128)," +
					"os_version VARCHAR2(128)," +
					"referral_url VARCHAR2(512)," +
					"region VARCHAR2(128)," +
					"status INTEGER(1)," +  //1-Active, 2-Closed, 3-CheckMsgBox
					"title VARCHAR2(256)," +
					"unread_count INTEGER(4)," +
					"type INTEGER(1)," + //1-Channel Chat, 2-Circle Chat,3-Email
					"invite_key VARCHAR2(128)," + 
					"invite_duration VARCHAR2(128)," + 
					"invite_message VARCHAR2," + 
					"invite_expires INTEGER(16)," +
					"circle_pages VARCHAR2," +
					"circle_type INTEGER(1)," +
					"can_join INTEGER(1)," + 
					"how_join INTEGER(1)," +
					//Tracker
					"is_all_pages INTEGER(1)," +
					"email_domains_data TEXT,"+
					"tracker_pages VARCHAR2," +
					"tracker_is_all_pages INTEGER(1)," +
					"tracker_type INTEGER(1),"+
					"tracker_who_can_join INTEGER(1)," +
					"tracker_how_join INTEGER(1)," +
					"tracker_chat_status INTEGER(1)," +
					"tracker_email_domains_data TEXT,"+
					"tracker_meta_data TEXT,"+
					"tracker_geo_data TEXT," +
					"tracker_team_data TEXT,"+
					"tracker_tags_data TEXT )");
			
			// conv_id is NOT NULL and constrained, so every user row must point at an existing
			// conversation while foreign keys are on.
			db.execSQL("CREATE TABLE page_conversation_user (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"user_key VARCHAR2(128) NOT NULL," + 
					"conv_key VARCHAR2(128) NOT NULL," +
					"conv_id INTEGER NOT NULL," +
					"name VARCHAR2(256) NOT NULL," + 
					"color_code VARCHAR2(10)," + 
					"logo BLOB," + 
					"logo_url VARCHAR2(512)," + //Check if there is need for this
					"type INTEGER(1)," +  //1 - Page Member, 2-Customer, 3-Chat Only Member
					"category VARCHAR2(32)," +
					"rt INTEGER(10)," + //read position bookmark 
					"lt INTEGER(10)," + //read position bookmark 
					"is_open INTEGER(1)," +
					"uc INTEGER(1)," +
					"join_date INTEGER(10)," +
					"leave_status INTEGER(1)," +
					"clog_status INTEGER(1)," +
					"FOREIGN KEY (conv_id) REFERENCES page_conversation(id) ON DELETE CASCADE )");
			
			// conv_id may be NULL, and SQLite skips the foreign key check for NULL, so a message
			// can be stored without a conversation. msg_time is in seconds, going by its column
			// comment.
			db.execSQL("CREATE TABLE page_conversation_message (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"key VARCHAR2(128) NOT NULL," + 
					"conv_key VARCHAR2(128)," +
					"conv_id INTEGER," +
					"page_key VARCHAR2(128)," +
					"message TEXT," +
					"type INTEGER(2)," + //0- Text,1- Status Change,2-Title Change,3-Assignee Change,4-Qualified,5-Department change, 6-Note, 7-Button
					"tp INTEGER(2)," + //1-Customer,2-ChannelTeamMember
					"cr_by VARCHAR2(128)," +
					"rrs INTEGER(1)," +
					"msg_time INTEGER(10)," + //in secs
					"first_message_key VARCHAR2(128)," +  //first message key
					"last_message_key VARCHAR2(128),"+ //last message key
					"reply_first_message VARCHAR2(128),"+ //first message key in case message is a reply
					"reply_last_message VARCHAR2(128)," + //last message key in case message is a reply
					"e_color VARCHAR2(10)," +
					"e_id VARCHAR2(128)," +
					"e_name VARCHAR2(256)," +
					"e_thumb_url VARCHAR2(512)," +
					"user_cat VARCHAR2(5)," +
					"msg_forwaed TEXT,"+ //Contains the details of message from which it has been forwarded
					//Offline message details
					"is_offline INTEGER(1)," + //Offline message Indicator
					//Card details
					"card_data TEXT,"+ //Contains the card details
					"card_local_key VARCHAR2(128)," + //For the offline card we store the local ki from which we can connect to local storage
					"card_order_date INTEGER(10)," + //Use to order the viewing of card details 
					"card_visibility INTEGER(1)," + //1-Show, 0-Hide
					"card_state INTEGER(1)," + //1-Processed(Offline Message), 2-User Input Required(Offline Message), 3- No Changes 
					"FOREIGN KEY (conv_id) REFERENCES page_conversation(id) ON DELETE CASCADE )");
			
			
			// Deleting a channel removes its forms. That in turn removes their fields and the
			// fields' options, three tables deep.
			db.execSQL("CREATE TABLE channel_form (" + 
								"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
								"fb_id VARCHAR2(128) NOT NULL," + 
								"channel_id INTEGER NOT NULL," +  
								"title VARCHAR2(512) NOT NULL," + 
								"cr_by VARCHAR2(128) NOT NULL," +
								"cr_date INTEGER NOT NULL," +
								"type INTEGER(1)," + //Pre - 1, Post - 2, Others - If any
								"FOREIGN KEY (channel_id) REFERENCES rapo_channel(id) ON DELETE CASCADE ) ");
			
			// Fields go with their form. seq_no holds the order in which fields are shown.
			db.execSQL("CREATE TABLE channel_form_field (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"fb_id VARCHAR2(128) NOT NULL," + 
					"form_id INTEGER NOT NULL," +  
					"type INTEGER(2) NOT NULL," +  //	1 - TEXT, 2 - Text Area , 3 - Email , 4 - Number , 5 - Single Dropdown , 6 - Multi dropdown , 7 - Radio Button , 8 - Check box , 9 - Date Time
					"title VARCHAR2(512) NOT NULL," + 
					"required INTEGER(1) NOT NULL," +
					"seq_no INTEGER(3) NOT NULL," +
					"default_value VARCHAR2(256)," +
					"FOREIGN KEY (form_id) REFERENCES channel_form(id) ON DELETE CASCADE )");
			
			// Options go with their field. show_form_id is plain text and is not checked against
			// channel_form.
			db.execSQL("CREATE TABLE channel_form_field_option (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"fb_id VARCHAR2(128) NOT NULL," + 
					"field_id INTEGER NOT NULL," +  
					"title VARCHAR2(512) NOT NULL," + 
					"seq_no INTEGER(3) NOT NULL," + 
					"show_form_id VARCHAR2(128)," + 
					"route_group_id VARCHAR2(128)," + //Not required right not
					"FOREIGN KEY (field_id) REFERENCES channel_form_field(id) ON DELETE CASCADE )");
			
			// ch_id has no foreign key, so tournaments stay when their channel is deleted.
			db.execSQL("CREATE TABLE rapo_tournament (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"t_key VARCHAR2(128) NOT NULL," +
					"ch_id INTEGER," +
					"ch_key VARCHAR2(128)," +
					"name VARCHAR2(512)," +
					"short_name VARCHAR2(128)," +
					"description TEXT," +
					"color_code VARCHAR2(10)," +
					"logo BLOB,"+
					"logo_url TEXT," +
					"all_pages INTEGER(1)," +
					"config_state INTEGER(1)," +
					"cr_by VARCHAR2(128)," +
					"cr_name VARCHAR2(256)," +
					"cr_date INTEGER(16)," +
					"last_updated INTEGER(16)," +
					"start_date INTEGER(16)," +
					"end_date INTEGER(16)," +
					"pages_data TEXT," +
					"status INTEGER(1))");
			
			// Users are removed with their tournament. tournament_id is NOT NULL, so every user
			// row needs an existing tournament.
			db.execSQL("CREATE TABLE tournament_user (" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"user_key VARCHAR2(128) NOT NULL," + 
					"tournament_key VARCHAR2(128) NOT NULL," + 
					"tournament_id INTEGER NOT NULL," + 
					"name VARCHAR2(256) NOT NULL," + 
					"color_code VARCHAR2(10)," + 
					"logo BLOB," + 
					"logo_url TEXT," + 
					"role INTEGER(1)," + //0-Member,1-Team Manager,2-Admin
					"status INTEGER(1)," + //0-Pending,1-Active
					"FOREIGN KEY (tournament_id) REFERENCES rapo_tournament(id) ON DELETE CASCADE )");
			
			db.execSQL("CREATE TABLE channel_page_chat (" + 
								"id INTEGER PRIMARY KEY AUTOINCREMENT," +
								"channel_id INTEGER NOT NULL," +
								"channel_page_id INTEGER NOT NULL," +
								"chat_status INTEGER(1) NOT NULL," +
								"qr_code_url TEXT NOT NULL," +
								"qr_code BLOB," +
								"pre_form_status INTEGER(1)," + //1-Active,0-Inactive
								"post_form_status INTEGER(1)," + //1-Active,0-Inactive
								"pre_form_key VARCHAR2(128)," +
								"post_form_key VARCHAR2(128)," +
								"chat_welcome_message TEXT," +
								"engage_message TEXT," +
								"agent_busy_message TEXT," +
								"offline_message TEXT," +
								"support_status INTEGER(1)," +
								"email_notification INTEGER(1)," + //Email notification enablement
								"FOREIGN KEY (channel_id) REFERENCES channel(id) ON DELETE CASCADE," +
								"FOREIGN KEY (channel_page_id) REFERENCES channel_pages(id) ON DELETE CASCADE )");
			
			/**
			 * Table to store the channel pages count data
			 */
			db.execSQL("CREATE TABLE channel_pages_count_data (" + 
								"id INTEGER PRIMARY KEY AUTOINCREMENT," +
								"channel_id INTEGER NOT NULL," +
								"channel_fbid VARCHAR2(128) NOT NULL," +
								"data TEXT," +
								"update_date INTEGER,"+
								"FOREIGN KEY (channel_id) REFERENCES channel(id) ON DELETE CASCADE )");
			
			// ==============================================================================================
			// chat tables
			// ==============================================================================================
			db.execSQL("CREATE TABLE channel_conversation (" + "id INTEGER PRIMARY KEY AUTOINCREMENT," + 
								"channel_fbid VARCHAR2(128) NOT NULL," + 			//channel fb id
								"page_fbid VARCHAR2(128) NOT NULL," +				//page firebase id
								"page_title VARCHAR2(512) NOT NULL," + 				//page title
								"title VARCHAR2(512) NOT NULL," + 					//conversation title
								"type INTEGER(1) NOT NULL," +  						//1-Agent Support, 2-Chat Support, 3-Page Chat
								"pid VARCHAR2(128)," +  							//pid against "pid" of chat conversation 
								"input_values TEXT," + 								//data input values of channel form fields
								"customer_metadata TEXT," + 						//data input array of list of channel form fields
								"created_date INTEGER," +
								"updated_date INTEGER," + 							//date of last updates / seen / incoming
								"unread_count INTEGER(4) DEFAULT 0," +				//count of unread chat
								"firebase_id VARCHAR2(128) NOT NULL," +				//firebase ID
								"user_ids TEXT," +									//participants' Ids
								"typing_status TEXT," +								//typing status id = 1(typing) and id=0 (no typing) and who
								"conversation_rule_fbid VARCHAR2(128)," + 
								"place TEXT," + 									//location 
								"last_msg_time INTEGER(16)," +						//last message timestamp
								"status_time_stamp INTEGER(16)," +					//conversation timestamp
								"count_time_stamp INTEGER(16)," +					//conversation timestamp
								"que_fbid VARCHAR2(128)," + 						//activity/queue ID
								"exit_type VARCHAR2(4)," + 							//Active Or Left
								"data_channel_fbid VARCHAR2(128)," + 				//DataChannel Fbid
								"last_msg_time_for_order INTEGER(16)," +			//last message timestamp (need for active conv screen)
								"created_by VARCHAR2(128)," +  						//created by user id
								"mode INTEGER(1)," +  								//Offline or Online
								"subscribe_status INTEGER(1))"); 					
			
			//user for which conversation is created
			db.execSQL("CREATE TABLE channel_conversation_user (" + "id INTEGER PRIMARY KEY AUTOINCREMENT," + 
								"channel_conv_id INTEGER NOT NULL," +				//row_id of conversation table.
								"channel_conv_fbid VARCHAR2(128) NOT NULL," + 		//conversation firebase id. 
								"channel_conv_user_name VARCHAR2(128) NOT NULL," +	//user's display name. 
								"channel_conv_user_id VARCHAR2(128) NOT NULL," +	//user's firebase id.  
								"user_type INTEGER(1)," +							//page owner or customer id=1(Page) or id=2 (customer)
								"user_thumbnail BLOB," +							//user's Thumbnail in Blob format
								"user_thumbnail_url VARCHAR2(512)," +				//user's Thumbnail Url
								"personal_channel_id VARCHAR2(128)," +				//Personal channel id of Agent
								"color_code VARCHAR2(10)," +						//user's color code
								"last_load_time INTEGER(16)," +						//last load time 
								"last_read_time INTEGER(16)," + 					//last read time
								"leave_time INTEGER(16)," +							//Time the user left the convrsation
								"last_email_time INTEGER(16)," +					//last email time
								"user_category VARCHAR2(3)," + 						//Works as a Intilas Now, but need to diverts is as integer and stored here
								"is_window_open INTEGER(1)," +						//Checks if window is open or close
								"FOREIGN KEY (channel_conv_id) REFERENCES channel_conversation(id) ON DELETE CASCADE)");  
			
			// con_id is NOT NULL with a cascade, so messages go with their channel_conversation
			// row. An insert that leaves out receipts_status or read_status gets 0 in that column.
			db.execSQL("CREATE TABLE channel_conversation_message (" + "id INTEGER PRIMARY KEY AUTOINCREMENT," + 
								"conv_fb_id VARCHAR2(128) NOT NULL," + 				//conversation firebase id
								"con_id INTEGER NOT NULL," +  						//conversation id foregin key
								"channel_id INTEGER," +  							//page channel id
								"channel_type INTEGER," +  							//1-Customer support, 2- Chat Support, 3- Page Chat
								"type INTEGER NOT NULL," + 							//msg_type "1" for Status Change, "2" for Title Change, "5"	Department Change "6" for Note
								"metadata TEXT NOT NULL," + 						//metadata, create a class channel_metadata, use gson string.
								"receipts_status INTEGER(1) DEFAULT 0," + 			//1 if receipts send otherwise 0
								"msg_date INTEGER ," + 								//msg_date YYYYMMDD
								"firebase_id VARCHAR2(128) ," + 					//firebase generated key for single read
								"created_by VARCHAR2(128) ," + 						//User id who sent a message
								"read_status INTEGER(1) DEFAULT 0," +				//Check Message is read
								"first_message_key VARCHAR2(128),"+ 				//first message key
								"last_message_key VARCHAR2(128),"+ 					//last message key
								"reply_first_message VARCHAR2(128),"+ 				//first message key in case message is a reply
								"reply_last_message VARCHAR2(128)," + 				//last message key in case message is a reply
								"e_color VARCHAR2(10)," + 							//color code
								"e_id VARCHAR2(128)," +								//Id of the User
								"e_name VARCHAR2(256)," +                          	//Name of the User
								"e_thumb_url VARCHAR2(512)," +						//Thumbnail of the User
								"user_cat VARCHAR2(5)," +							//Works as a Intilas Now, but need to diverts is as integer and stored here
								"FOREIGN KEY (con_id) REFERENCES channel_conversation(id) ON DELETE CASCADE)");

			//QUEUE/ACTIVITY
			db.execSQL("CREATE TABLE channel_que (" + "channel_que_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
								"channel_que_chid INTEGER NOT NULL," + 				//channel_activity id
								"channel_que_ch_fbid VARCHAR2(128) NOT NULL," +  	//channel firebaseID
								"channel_que_page_fbid VARCHAR2(128) NOT NULL," + 	//page firebaseID
								"channel_que_page_title VARCHAR2(512) NOT NULL," +  //page Title
								"channel_que_fbid VARCHAR2(128) NOT NULL," + 		//Activity firebaseID
								"channel_que_conversation_fbid VARCHAR2(128) NOT NULL," + 		//conversation firebase id
								"channel_que_conversation_rule_fbid VARCHAR2(128) NOT NULL," + 	//conversation rule firebase id
								"access_typye VARCHAR2(64) NOT NULL," + 			//NEW or OLD
								"device VARCHAR2(128) NOT NULL," + 					//Browser Device content with browser version
								"channel_que_user_id VARCHAR2(128) NOT NULL," +  	//User Id
								"channel_que_user_name VARCHAR2(256) NOT NULL," + 	//user name
								"channel_que_from TEXT," + 							//location
								"channel_que_cr_date INTEGER(16)," + 			//chat request date-time
								"channel_que_unread_msg_count INTEGER )");			//unread msg count
			
			/**
			 * Execute the query to create conversation table
			 */
			db.execSQL(ConversationDAO.getCreateConversation());
			
			/**
			 * Execute the query to create user table
			 * */
			db.execSQL(ConversationDAO.getCreateConversationUser());
			
			/**
			 * Execute the query to create message table
			 * */
			db.execSQL(MessageDAO.getCreateMessage());
			
			// Tables of the older channel generation (ChannelDAO)
			for (String createTable : CREATE_CHANNEL_TABLES)
			{
				db.execSQL(createTable);
			}
			
			// Reached only when every create statement above has succeeded.
			Log.d("@DomainDebug", "TABLES CREATED SUCCESSFULLY!!!");
			Log.d("@DBDebug", "TABLES CREATED SUCCESSFULLY!!!");
		}
		catch (Exception e)
		{
			// The exception is thrown on, so the helper does not record the file as created at
			// DATABASE_VERSION while some tables are missing.
			Log.d("@DBDebug", "Database Creation error :"+e.getMessage());
			throw new RuntimeException(e);
		}
	}


	/**
	 * Called when the stored version is below DATABASE_VERSION. It creates the tables added since
	 * the stored version (the ChannelDAO tables, below 108) and adds the columns added since (below
	 * 109). An existing file otherwise keeps its current tables and columns, and other changes in
	 * onCreate reach only newly created databases.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.d("@DB", "UPDATING DATABASE FROM "+ oldVersion + " TO "+newVersion );
		// Tables added since the stored version are created; existing tables are left as they are.
		if (oldVersion < VERSION_CHANNEL_TABLES)
		{
			for (String createTable : CREATE_CHANNEL_TABLES)
			{
				db.execSQL(createTable);
			}
		}
		if (oldVersion < VERSION_DESC_UNIQUE_ID)
		{
			db.execSQL("ALTER TABLE rapo_channel ADD COLUMN description TEXT");
			db.execSQL("ALTER TABLE rapo_channel_page ADD COLUMN unique_id VARCHAR2(512)");
		}
	}

}
