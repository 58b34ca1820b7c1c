/*
 * Stores and reads user account rows in an SQLite table through Android's SQLiteDatabase, with one
 * shared instance per process. getInstance keeps the first helper it is given, and each method
 * opens the database from that helper. Write methods copy fields of a UserAccount, or single
 * values, into ContentValues and update rows matched on the rapo_id column; updateUserName matches
 * on the numeric id instead. getUserAccount reads one row back by column position, so the CREATE
 * statement's column order and that read must stay in step. The schema, drop and column-add
 * statements are exposed as constants for whoever builds or upgrades the database.
 */
package io.garronex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import io.garronex.model.UserAccount;

import java.io.ByteArrayOutputStream;

/**
 * Every write method returns false, or -1 for an insert, instead of throwing: exceptions are
 * caught, logged and turned into that result, so callers learn of failure only from the return
 * value.
 */
public class UserAccountDAO
{
	/**
	 * Set once by the private constructor; every method gets its readable or writable database
	 * from this helper on each call.
	 */
	private RapoDBHelper dbHelper;
	/**
	 * Lazily created shared instance; once set it is never replaced, so later getInstance
	 * arguments have no effect.
	 */
	private static UserAccountDAO userAccountDAO=null;
	/**
	 * Scratch buffer shared by every method on the single instance: it holds the PNG bytes of the
	 * last photo encoded for a write, or the blob of the last photo read. No method reads a value
	 * left by an earlier call.
	 */
	private 	byte[] img = null;
	//Table name
	private static final String TABLE_USER_ACCOUNT="user_account";
	
	//Table columns for user_account
	private static final String USER_ACCOUNT_ID="id";
	/**
	 * The rapo_id value is the key that every update here, except updateUserName, uses to find its
	 * row.
	 */
	private static final String USER_ACCOUNT_RAPO_KEY="rapo_id";	//	VARCHAR2(64)	NOT NULL,
	private static final String USER_ACCOUNT_MOBILE_NO ="mobile_no";		//VARCHAR2(16)
	private static final String USER_ACCOUNT_COUNTRY_CODE="country_code";	//	INTEGER(3)
	private static final String USER_ACCOUNT_USER_NAME="user_name";	//	VARCHAR2(256)	NOT NULL,
	private static final String USER_ACCOUNT_EMAIL_ID="email_id";		//VARCHAR2(256),
	private static final String USER_ACCOUNT_USER_LOGIN_ID="user_login_id";//	VARCHAR2(128),
	private static final String USER_ACCOUNT_USER_LOGIN_PROVIDER="user_login_through";//	VARCHAR2(10),
	private static final String USER_ACCOUNT_PHOTO="profile_photo";//	BLOB,
	private static final String USER_ACCOUNT_PHOTO_URL="profile_photo_url";
	private static final String USER_ACCOUNT_PROFILE_MSG="profile_msg";	//	VARCHAR2(512),
	/**
	 * Columns from here to the end of the list have no type note on their constant; their SQL
	 * types are in CREATE_USER_ACCOUNT below.
	 */
	private static final String USER_API_ID="api_id";
	private static final String USER_FB_TOKEN="fb_token";
	private static final String USER_LAST_ANDROID_LOGIN="last_access_from_android";
	private static final String USER_LAST_WEB_LOGIN="last_access_from_web";
	private static final String USER_LAST_IOS_LOGIN="last_access_from_ios";
	private static final String USER_ANDROID_VERSION = "android_version";
	private static final String USER_INTERESTED_AS_MEMBER_OF_OTHER_CHANNEL = "member_of_other_channel";
	private static final String USER_IMEI = "user_imei";
	private static final String USER_RECOVERY_EMAIL = "user_recovery_email";
	private static final String USER_RECOVERY_EMAIL_VERIFIED = "user_recovery_email_verified";
	private static final String USER_COLOR_CODE = "color_code";
	private static final String USER_ANDROID_DEVICE = "android_device";
	private static final String USER_ANDROID_FROM = "android_from";
	private static final String USER_ANDROID_FORCED_LOGOUT = "android_forced_logout";
	private static final String USER_IOS_DEVICE = "ios_device";
	private static final String USER_IOS_FROM = "ios_from";
	private static final String USER_IOS_FORCED_LOGOUT = "ios_forced_logout";
	private static final String USER_WEB_DEVICE = "web_device";
	private static final String USER_WEB_FROM = "web_from";
	private static final String USER_WEB_FORCED_LOGOUT = "web_forced_logout";
	private static final String USER_SIMULTANEOUS_STATUS = "simultaneous_status";
	private static final String USER_SIMULTANEOUS_STATUS_DONE_BY = "simultaneous_status_done_by";
	private static final String USER_LAST_ANDROID_LOGOUT = "last_android_logout";
	private static final String USER_LAST_WEB_LOGOUT = "last_web_logout";
	private static final String USER_LAST_IOS_LOGOUT = "last_ios_logout";
	private static final String USER_ANDROID_DEVICE_STATUS = "android_device_status";
	private static final String USER_IOS_DEVICE_STATUS = "ios_device_status";
	private static final String USER_WEB_DEVICE_STATUS = "web_device_status";
    private static final String USER_WEB_BROWSER = "web_browser";
	private static final String USER_INVITE_KEY = "invite_key";
	private static final String USER_INVITE_DURATION = "invite_duration";
	private static final String USER_INVITE_SERVICE = "invite_service";
	private static final String USER_INVITE_MESSAGE = "invite_message";
	private static final String USER_INVITE_EXPIRES = "invite_expires";

	/**
	 * Each ALTER adds one column that CREATE_USER_ACCOUNT already defines, so a table built from
	 * an older CREATE can gain it. SQLite appends an added column after the existing ones, while
	 * getUserAccount reads by position in CREATE order.
	 */
	public static final String ALTER_USER_INTERESTED_AS_MEMBER_OF_OTHER_CHANNEL = "ALTER TABLE user_account ADD COLUMN member_of_other_channel INTEGER(1) DEFAULT 1;";
	public static final String ALTER_USER_ACCOUNT_LAST_ACCESS_FROM_ANDROID = "ALTER TABLE user_account ADD COLUMN last_access_from_android INTEGER(16);";
	public static final String ALTER_USER_ACCOUNT_LAST_ACCESS_FROM_WEB = "ALTER TABLE user_account ADD COLUMN last_access_from_web INTEGER(16);";
	public static final String ALTER_USER_ACCOUNT_LAST_ACCESS_FROM_IOS = "ALTER TABLE user_account ADD COLUMN last_access_from_ios INTEGER(16);";
	public static final String ALTER_USER_ACCOUNT_ANDROID_VERSION = "ALTER TABLE user_account ADD COLUMN android_version INTEGER(16);";
	 
	/**
	 * Column order here is load-bearing: getUserAccount reads index 0 as id, 8 as the photo blob
	 * and 44 as invite_expires. A new column must go at the end here and be read at the next index
	 * there; inserting one in the middle shifts every later index.
	 */
	private static final String CREATE_USER_ACCOUNT = "CREATE TABLE " + TABLE_USER_ACCOUNT+" (" 
			+ USER_ACCOUNT_ID +" INTEGER primary key autoincrement," 
			+ USER_ACCOUNT_RAPO_KEY +" VARCHAR2(64) not null," 
			+ USER_ACCOUNT_MOBILE_NO +" VARCHAR2(16)," 
			+ USER_ACCOUNT_COUNTRY_CODE +" INTEGER(3)," 
			+ USER_ACCOUNT_USER_NAME +" VARCHAR2(256) not null," 
			+ USER_ACCOUNT_EMAIL_ID +" VARCHAR2(256)," 
			+ USER_ACCOUNT_USER_LOGIN_ID +" VARCHAR2(128)," 
			+ USER_ACCOUNT_USER_LOGIN_PROVIDER +" VARCHAR2(10)," 
			+ USER_ACCOUNT_PHOTO +" BLOB ," 
			+ USER_ACCOUNT_PHOTO_URL +" VARCHAR2(512)," 
			+ USER_ACCOUNT_PROFILE_MSG +" VARCHAR2(512)," 
			+ USER_API_ID +" VARCHAR2(128)," 
			+ USER_FB_TOKEN +" VARCHAR2(512)," 
			+ USER_ANDROID_VERSION +" INTEGER(16)," 
			+ USER_LAST_ANDROID_LOGIN +" INTEGER(16)," 
			+ USER_LAST_WEB_LOGIN +" INTEGER(16)," 
			+ USER_LAST_IOS_LOGIN +" INTEGER(16)," 
			+ USER_INTERESTED_AS_MEMBER_OF_OTHER_CHANNEL +" INTEGER(1) DEFAULT 1,"
			+ USER_IMEI +" INTEGER(20),"
			+ USER_RECOVERY_EMAIL +" TEXT,"
			+ USER_RECOVERY_EMAIL_VERIFIED +" INTEGER(1),"
			+ USER_COLOR_CODE +" VARCHAR2(10),"
			+ USER_ANDROID_DEVICE +" TEXT,"
			+ USER_ANDROID_FROM +" TEXT,"
			+ USER_ANDROID_FORCED_LOGOUT +" INTEGER(16),"
			+ USER_IOS_DEVICE +" TEXT,"
			+ USER_IOS_FROM +" TEXT,"
			+ USER_IOS_FORCED_LOGOUT +" INTEGER(16),"
			+ USER_WEB_DEVICE +" TEXT,"
			+ USER_WEB_FROM +" TEXT,"
			+ USER_WEB_FORCED_LOGOUT +" INTEGER(16),"
			+ USER_SIMULTANEOUS_STATUS +" INTEGER(1),"
			+ USER_LAST_ANDROID_LOGOUT +" INTEGER(16),"
			+ USER_LAST_WEB_LOGOUT +" INTEGER(16),"
			+ USER_LAST_IOS_LOGOUT +" INTEGER(16),"
			+ USER_ANDROID_DEVICE_STATUS +" INTEGER(1),"
			+ USER_IOS_DEVICE_STATUS +" INTEGER(1),"
			+ USER_WEB_DEVICE_STATUS +" INTEGER(1),"
			+ USER_WEB_BROWSER +" TEXT,"
			+ USER_SIMULTANEOUS_STATUS_DONE_BY +" INTEGER(1),"
			+ USER_INVITE_KEY +" VARCHAR2(128),"
			+ USER_INVITE_DURATION +" VARCHAR2(128),"
			+ USER_INVITE_SERVICE +" INTEGER(2),"
			+ USER_INVITE_MESSAGE +" VARCHAR2,"
			+ USER_INVITE_EXPIRES +" INTEGER(16)"
			+ " )";
	
	/**
	 * IF EXISTS lets this run on a database that never had the table without raising an error.
	 */
	private static final String DROP_USER_ACCOUNT = "DROP TABLE IF EXISTS "+TABLE_USER_ACCOUNT;
	
	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private UserAccountDAO(RapoDBHelper dbInstance)
	{
		dbHelper=dbInstance;
	}
	
	/**
	 * Returns the shared DAO, building it on the first call only. Example: getInstance(a) then
	 * getInstance(b) both return the object bound to helper a.
	 */
	public static UserAccountDAO getInstance(RapoDBHelper dbInstance)
	{
		// The null check and assignment are not guarded by a lock, so the first-call rule holds
		// for calls made one after another.
		if(userAccountDAO==null)
		{
			userAccountDAO=new UserAccountDAO(dbInstance);
		}
		return userAccountDAO;
	}
	
	/**
	 * Add user account if not exist
	 * @param user
	 * @return user id created in user_account else -1 in case of ERROR
	 */
	public long addUserAccount(UserAccount user)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    // Stays -1 unless the insert below reports a positive row id.
	    long userId = -1;
	    // Upsert by rapo id: an existing row is updated in place, otherwise a new row is inserted.
	    try
	    {
	    	// A null rapo id makes getUserAccount return null, so the code goes on to insert,
	    	// where the NOT NULL rapo_id column makes Android's insert fail and return -1.
	    	UserAccount userAlreadyExist= getUserAccount(user.getRapoId());
	    	// An existing row is handled as an update, not a second insert with the same key.
	    	if(userAlreadyExist!=null)
	    	{
	    		// The existing row id is copied onto the caller's object, so the caller sees the
	    		// stored id afterwards.
	    		user.setId(userAlreadyExist.getId());
	    		// Mode "" is not "profile", so this update leaves the stored user name and photo
	    		// as they are; it also returns false without writing if the user name is null or
	    		// empty.
	    		updateUserAccount(user,"");
	    		// Returns the existing id whether or not the update above wrote anything, since
	    		// its boolean result is not checked.
	    		return user.getId();
	    	}
	    	// Create a new map of values, where column names are the keys
	    	ContentValues cv = new ContentValues();
	    	
	   
	    	// Set the value for the rapo id of user that you wish to insert
	    	cv.put(USER_ACCOUNT_RAPO_KEY, user.getRapoId());
	    	// Set the value for the mobile no. of user that you wish to insert
	    	cv.put(USER_ACCOUNT_MOBILE_NO, user.getMobileNo());	    			
	    	// Set the value for the country code of user that you wish to insert
	    	cv.put(USER_ACCOUNT_COUNTRY_CODE,user.getCountryCode());		    			
	    	// Set the value for the username of user that you wish to insert
	    	cv.put(USER_ACCOUNT_USER_NAME,(user.getUserName() == null) ?"" :user.getUserName());
	    	// Set the value for the email_id of user that you wish to insert
	    	cv.put(USER_ACCOUNT_EMAIL_ID,user.getEmailId());
	    	// Set the value for the user_login_id of user that you wish to insert
	    	cv.put(USER_ACCOUNT_USER_LOGIN_ID,user.getUserLoginId());
	    	// Set the value for the user_login_provider of user that you wish to insert
	    	cv.put(USER_ACCOUNT_USER_LOGIN_PROVIDER,user.getUserLoginProvider());
	    	// Set the value for the user_api_id of user that you wish to insert
	    	cv.put(USER_API_ID,user.getUserApiId());
	    	// Set the value for the fb_token of user that you wish to insert
	    	cv.put(USER_FB_TOKEN,user.getFbToken());
	
	    	// Set the value for the UserProfilePhoto of user that you wish to insert
	    	if(user.getPhoto()!=null)
	    	{
	    		// PNG is lossless, so the quality value 100 has no effect on the stored bytes; the
	    		// encoded bytes are kept in the shared img field and put into the blob column.
	    		Bitmap bitmap=user.getPhoto();
	    		ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	    		img = stream .toByteArray();
	    		cv.put(USER_ACCOUNT_PHOTO,img);
	    	}
	    	// A null URL is left out of the values, so the new row gets NULL for it.
	    	if(user.getPhoto_url()!=null)
	    	{
	    		cv.put(USER_ACCOUNT_PHOTO_URL,user.getPhoto_url());
	    	}
	    	// Unlike the photo URL and color code, the profile message is put even when null.
	    	cv.put(USER_ACCOUNT_PROFILE_MSG,user.getProfileMsg());
	    	
	    	// Version and last-access times are taken as they are, so a user with no recorded
	    	// access stores whatever the model returns for it, such as 0.
	    	cv.put(USER_ANDROID_VERSION,user.getAndroidVersion());
	    	cv.put(USER_LAST_ANDROID_LOGIN,user.getLastAndroidLogin());
	    	cv.put(USER_LAST_WEB_LOGIN,user.getLastWebLogin());
	    	cv.put(USER_LAST_IOS_LOGIN,user.getLastIOSLogin());
	    	
	    	// When the model supplies no value, the column DEFAULT 1 in the schema applies only if
	    	// this put is left out; here it is always put.
	    	cv.put(USER_INTERESTED_AS_MEMBER_OF_OTHER_CHANNEL,user.getUserInterestedAsMemberOfOtherChannel());
	    	cv.put(USER_IMEI,user.getImei());
	    	cv.put(USER_RECOVERY_EMAIL,user.getRecoveryEmail());
	    	cv.put(USER_RECOVERY_EMAIL_VERIFIED,user.getRecoveryEmailVerified());
	    	// The color column stays NULL on insert when no color is set.
	    	if(user.getColorCode()!=null)
	    	{
	    	  cv.put(USER_COLOR_CODE,user.getColorCode());
	    	}
	    	// Device, origin, forced-logout, status and multi-login columns for all three
	    	// platforms are written on insert; the five invite columns are not and stay NULL until
	    	// updateUserInviteData.
	    	cv.put(USER_ANDROID_DEVICE,user.getUserAndroidDevice());
	    	cv.put(USER_ANDROID_FROM,user.getUserAndroidFrom());
	    	cv.put(USER_ANDROID_FORCED_LOGOUT,user.getUserAndroidForcedLogout());
	    	cv.put(USER_IOS_DEVICE,user.getUserIOSDevice());
	    	cv.put(USER_IOS_FROM,user.getUserIOSFrom());
	    	cv.put(USER_IOS_FORCED_LOGOUT,user.getUserIOSForcedLogout());
	    	cv.put(USER_WEB_DEVICE,user.getUserWebDevice());
	    	cv.put(USER_WEB_FROM,user.getUserWebFrom());
            cv.put(USER_WEB_BROWSER,user.getUserWebBrowser());
	    	cv.put(USER_WEB_FORCED_LOGOUT,user.getUserWebForcedLogout());
	    	cv.put(USER_SIMULTANEOUS_STATUS,user.getUserSimultaneousStatus());
	    	
	    	cv.put(USER_LAST_ANDROID_LOGOUT,user.getLastAndroidLogout());
	    	cv.put(USER_LAST_WEB_LOGOUT,user.getLastWebLogout());
	    	cv.put(USER_LAST_IOS_LOGOUT,user.getLastIOSLogout());
	    	cv.put(USER_ANDROID_DEVICE_STATUS,user.getAndroidDeviceStatus());
	    	cv.put(USER_IOS_DEVICE_STATUS,user.getIOSDeviceStatus());
	    	cv.put(USER_WEB_DEVICE_STATUS,user.getWebDeviceStatus());
	    	cv.put(USER_SIMULTANEOUS_STATUS_DONE_BY,user.getUserSimultaneousStatusDoneBy());
	    	// Insert the row into your table
	    	userId = db.insert(TABLE_USER_ACCOUNT, null, cv);
	    	// SQLite row ids from autoincrement start at 1, so a value of 0 or less is treated as
	    	// failure; Android's insert itself returns -1 on a constraint error.
	    	if(userId > 0)
	    	{
	    		Log.d("@DB", "User account created!!!");
	    	}
	    	else
	    	{
	    		// Normalises every non-positive result to the documented -1.
	    		userId = -1;
	    	}
	    }
	    catch(Exception ex)
	    {
	    	// An exception before or during the insert leaves userId at -1.
	    	Log.d("@DB", "User account saving ERROR:"+ex.getMessage());
	    	ex.printStackTrace();
	    }
	    // Either the new row id, the existing row id from the update path, or -1.
	    return userId;
	}
	
	

	/**
	 * Answers whether any row has this rapo id; a null id or a failed query both yield false.
	 */
	public boolean isUserAccountExist(String rapoId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		Cursor cur = null;
		boolean dataFound = false;
		// A null id skips the query entirely and returns false.
		if(rapoId != null)
		{
			String[] args = new String[1]; 
			args[0] = rapoId;
		try
			{
				// Passing null for columns selects every column, though only the row count is
				// used.
				cur = db.query(TABLE_USER_ACCOUNT,null,
						USER_ACCOUNT_RAPO_KEY + " = ?",
						 args, null, null, null, null);
					if(cur != null)
					{
						// Any count above zero counts as found, so two rows with the same key also
						// give true.
						if(cur.getCount() > 0)
						{
							dataFound = true;
						}
					}
					// The cursor is closed here on the normal path after the count has been read.
					if (cur != null && !cur.isClosed()) {
							cur.close();
						}
					
			}
			catch(Exception ex){
				// A query failure is swallowed and the result stays false.
				ex.printStackTrace();
			}
		}
			
		// true only when the query ran and matched at least one row.
		return dataFound;
		
	}


	/**
	 * Update user Account in user_account table
	 * @param user
	 * @param mode
	 * @return true if operation is successful
	 */
	public boolean updateUserAccount(UserAccount user, String mode) 
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    
	    try
	    {
	    	// Precondition: a non-empty user name and a non-null rapo id; without them nothing is
	    	// written and false is returned. addUserAccount relies on this same check when it
	    	// updates an existing row.
	    	if(user.getUserName() == null || user.getUserName().equalsIgnoreCase("") || user.getRapoId() == null)
	    	{
	    		return result;
	    	}
	    	// The key comes from the model's rapo id, not its numeric id.
	    	String[] whereArgs = new String[1];
	    	whereArgs[0] = user.getRapoId();
	    	
	    	ContentValues cv = new ContentValues();
			// Only mode "profile" (any case) also writes the user name and photo; any other mode
			// leaves both untouched. A null mode throws here and the catch turns it into false.
			if(mode.equalsIgnoreCase("profile"))
			{
		    	cv.put(USER_ACCOUNT_USER_NAME,user.getUserName());
		    	// Set the value for the UserProfilePhoto of user that you wish to insert
		    	if(user.getPhoto() != null)
				{
					Bitmap bitmap = user.getPhoto();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					img = stream .toByteArray();
					cv.put(USER_ACCOUNT_PHOTO,img);
				}
			}
			
			// Optional fields, color, photo URL, FB token, IMEI and recovery email, are written
			// only when non-null, so a null keeps the stored value rather than clearing it.
			if(user.getColorCode()!=null)
	    	{
	    	  cv.put(USER_COLOR_CODE,user.getColorCode());
	    	}
	    	
	    	if(user.getPhoto_url()!=null)
	    	{
	    	  cv.put(USER_ACCOUNT_PHOTO_URL,user.getPhoto_url());
	    	}
			
			// Passing a null token keeps the stored token; updateFBToken is the method that can
			// write NULL.
			if( user.getFbToken() != null)
			{
				cv.put(USER_FB_TOKEN, user.getFbToken());
			}
			if(user.getImei() != null)
			{
				cv.put(USER_IMEI,user.getImei());
			}
			// The verified flag is written only together with a non-null recovery email, so the
			// two change as a pair.
			if(user.getRecoveryEmail() != null)
			{
				cv.put(USER_RECOVERY_EMAIL,user.getRecoveryEmail());
				cv.put(USER_RECOVERY_EMAIL_VERIFIED,user.getRecoveryEmailVerified());
			}
			
			// From here on, login times, device details, statuses and multi-login fields are
			// always written, overwriting stored values even with zero or null from the model.
			cv.put(USER_LAST_ANDROID_LOGIN,user.getLastAndroidLogin());
	    	cv.put(USER_LAST_WEB_LOGIN,user.getLastWebLogin());
	    	cv.put(USER_LAST_IOS_LOGIN,user.getLastIOSLogin());
			
			// Mobile number, country code, email, login id and provider, API id, profile message,
			// Android version, the channel flag and invite data are never written by this method.
			cv.put(USER_ANDROID_DEVICE,user.getUserAndroidDevice());
	    	cv.put(USER_ANDROID_FROM,user.getUserAndroidFrom());
	    	cv.put(USER_ANDROID_FORCED_LOGOUT,user.getUserAndroidForcedLogout());
	    	cv.put(USER_IOS_DEVICE,user.getUserIOSDevice());
	    	cv.put(USER_IOS_FROM,user.getUserIOSFrom());
	    	cv.put(USER_IOS_FORCED_LOGOUT,user.getUserIOSForcedLogout());
	    	cv.put(USER_WEB_DEVICE,user.getUserWebDevice());
            cv.put(USER_WEB_BROWSER,user.getUserWebBrowser());
	    	cv.put(USER_WEB_FROM,user.getUserWebFrom());
	    	cv.put(USER_WEB_FORCED_LOGOUT,user.getUserWebForcedLogout());
	    	cv.put(USER_SIMULTANEOUS_STATUS,user.getUserSimultaneousStatus());
	    	cv.put(USER_SIMULTANEOUS_STATUS_DONE_BY,user.getUserSimultaneousStatusDoneBy());
	    	
	    	cv.put(USER_LAST_ANDROID_LOGOUT,user.getLastAndroidLogout());
	    	cv.put(USER_LAST_WEB_LOGOUT,user.getLastWebLogout());
	    	cv.put(USER_LAST_IOS_LOGOUT,user.getLastIOSLogout());
	    	cv.put(USER_ANDROID_DEVICE_STATUS,user.getAndroidDeviceStatus());
	    	cv.put(USER_IOS_DEVICE_STATUS,user.getIOSDeviceStatus());
	    	cv.put(USER_WEB_DEVICE_STATUS,user.getWebDeviceStatus());
	    	
	    	// Logs the key array and the values about to be written before the update runs.
	    	Log.d("@DB",whereArgs.toString());
	    	Log.d("@DB",cv.toString());
	    		    	
	    	// Updates every row whose rapo_id matches, so duplicate keys would all receive the
	    	// same values.
	    	int resultInt = db.update(TABLE_USER_ACCOUNT,
					   	     cv,
					   	  	 USER_ACCOUNT_RAPO_KEY + " = ?",
			     	  		 whereArgs);
	    			
			// true means at least one row matched the key; zero matching rows give false without
			// an error.
			if(resultInt > 0)
			{
				result=true;
	    	    Log.d("@UserAccount", "User account updated!!!");
			}
	    }
	    catch(Exception ex)
	    {
	    	Log.d("@DB", "User account update ERROR:"+ex.getMessage());
	    	ex.printStackTrace();
	    }
	    return result;
	}
	
    /**
     * Update user invitation data
     *
     * @param user
     * @return true if operation is successful
     */
    public boolean updateUserInviteData(UserAccount user) {
        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean result = false;

        try {
            // All five invite columns are written as a set; null values from the model clear the
            // stored ones.
            ContentValues cv = new ContentValues();

            // Together these fill the invite columns that addUserAccount never writes on insert.
            cv.put(USER_INVITE_KEY,user.getInviteKey());
            cv.put(USER_INVITE_DURATION,user.getInviteDuration());
            cv.put(USER_INVITE_SERVICE,user.getInviteService());
            cv.put(USER_INVITE_MESSAGE,user.getInviteMessage());
            cv.put(USER_INVITE_EXPIRES,user.getInviteExpires());

            // No null check on the rapo id: Android rejects a null bind argument with an
            // exception, which the catch below turns into false.
            int resultInt = db.update(TABLE_USER_ACCOUNT,cv,USER_ACCOUNT_RAPO_KEY + " = ?",
                         new String[]{user.getRapoId()});


            // true only when at least one row with the rapo id was changed.
            if (resultInt > 0) {
                result = true;
            }
        } catch (Exception ex) {
            Log.d("@UserDetDebug", "Error :" + ex.getMessage());
            ex.printStackTrace();

        }
        return result;
    }

	/**
	 * Sets just the multi-login status and who set it for one rapo id, leaving every other column
	 * as stored.
	 */
	public boolean updateUserMultiLoginStatus(int multiLoginStatus, String doneBy, String rapoID) 
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    
	    try 
		{
			ContentValues cvUserStatus = new ContentValues();

			// The status and its doneBy value are written together so they cannot drift apart in a
			// single call.
			cvUserStatus.put(USER_SIMULTANEOUS_STATUS,multiLoginStatus);
			cvUserStatus.put(USER_SIMULTANEOUS_STATUS_DONE_BY,doneBy);
			
			// Matches on rapo_id; an unknown id updates nothing and returns false.
			int resultInt = db.update(TABLE_USER_ACCOUNT, 
										cvUserStatus, 
										USER_ACCOUNT_RAPO_KEY + " = ?", 
										new String[] { rapoID });
			
			if(resultInt > 0)
			{
				result=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return result;
	}
	
	/**
	 * Update User Settings
	 * @param user
	 * @return always false
	 */
	public boolean updateUserSettings(UserAccount user)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    
		// The writable database is opened but nothing is written before this return.
		return false; 
	}
	
	/**
	 * Update User Backup Email
	 * @param user
	 * @return always false
	 */
	public boolean updateBackupEmail(UserAccount user)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    
		// As with updateUserSettings, the database is opened and no row is changed.
		return false;
	}
	
	/**
	 * Update User Profile Message
	 * @param user
	 * @return true when the row was updated
	 */
	public boolean updateUserProfileMessage(UserAccount user)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    try
	    {
	    	ContentValues cv = new ContentValues();
	    	cv.put(USER_ACCOUNT_PROFILE_MSG,user.getProfileMsg());
	    	// The row count from update is compared directly, so true means at least one row with
	    	// this rapo id got the new message, which may be null.
	    	result = db.update(TABLE_USER_ACCOUNT, cv, USER_ACCOUNT_RAPO_KEY + " = ?", new String[]{user.getRapoId()}) > 0;
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
		return result;
	}

	
	/**
	 * Writes only the color column; unlike updateUserAccount a null color is stored as NULL.
	 */
	public boolean updateUserColor(UserAccount user)
	{
		boolean result=false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			// A null rapo id skips the update and returns false.
			if(user.getRapoId()!=null)
			{
				String[] whereArgs = new String[1];
		    	whereArgs[0] = user.getRapoId();
				
		    	ContentValues cv = new ContentValues();
		    	// Column type is VARCHAR2(10), so the stored value is the model's color string as
		    	// is.
		    	cv.put(USER_COLOR_CODE,user.getColorCode());
		    	
		    	int resultInt = db.update(TABLE_USER_ACCOUNT,
				   	     				  cv,
				   	  					  USER_ACCOUNT_RAPO_KEY + " = ?",
		     	  		 				  whereArgs);
				
				
				if(resultInt > 0)
				{
					result=true;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	
	/**
	 * Updates only android_version for the given rapo id; returns true when a row matched.
	 */
	public boolean updateUserAndroidVersion(String rapoId, long androidVersion)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    
	    try
	    {
			ContentValues cv = new ContentValues();
			cv.put(USER_ANDROID_VERSION,androidVersion);
				    	
	    	int resultInt = db.update(TABLE_USER_ACCOUNT,
					   	     cv,
					   	  	 USER_ACCOUNT_RAPO_KEY + " = ?",
			     	  		 new String[]{rapoId});
	    			
			if(resultInt > 0)
			{
				result=true;
	    	    Log.d("@UserAccount", "User account android version updated!!!");
			}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    return result;
	}
	
	
	/**
	 * Writes only the member-of-other-channel flag, the column the schema defaults to 1.
	 */
	public boolean updateUserInterestedAsMemberOfOtherChannel(String rapoId, long isInterested)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    
	    try
	    {
			ContentValues cv = new ContentValues();
			cv.put(USER_INTERESTED_AS_MEMBER_OF_OTHER_CHANNEL,isInterested);
				    	
	    	int resultInt = db.update(TABLE_USER_ACCOUNT,
					   	     cv,
					   	  	 USER_ACCOUNT_RAPO_KEY + " = ?",
			     	  		 new String[]{rapoId});
	    			
			if(resultInt > 0)
			{
				result=true;
	    	    Log.d("@UserAccount", "User member of ther channel android version updated!!!");
			}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    return result;
	}
	
	
	/**
	 * Writes only the Android last-access time, leaving the Android logout time and device fields
	 * as stored.
	 */
	public boolean updateUserAccountLastAccess(String rapoId, long lastAccessFromAndroid)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    
	    try
	    {
			ContentValues cv = new ContentValues();
			cv.put(USER_LAST_ANDROID_LOGIN,lastAccessFromAndroid);
				    	
	    	int resultInt = db.update(TABLE_USER_ACCOUNT,
					   	     cv,
					   	  	 USER_ACCOUNT_RAPO_KEY + " = ?",
			     	  		 new String[]{rapoId});
	    			
			if(resultInt > 0)
			{
				result=true;
	    	    Log.d("@UserAccount", "User account last access updated!!!");
			}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    return result;
	}
	
	/**
	 * Writes four Android columns, the last login and logout times, device and origin, and leaves
	 * the Android forced-logout and status columns and every iOS and web column untouched.
	 */
	public boolean updateUserAndroidDeviceSettings(UserAccount user)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    
	    try
	    {
			// Create a new map of values, where column names are the keys
		  	ContentValues cv = new ContentValues();
		  	cv.put(USER_LAST_ANDROID_LOGIN,user.getLastAndroidLogin());
		  	cv.put(USER_LAST_ANDROID_LOGOUT,user.getLastAndroidLogout());
	    	cv.put(USER_ANDROID_DEVICE,user.getUserAndroidDevice());
	    	cv.put(USER_ANDROID_FROM,user.getUserAndroidFrom());
		    	
	    	int resultInt = db.update(TABLE_USER_ACCOUNT,
					   	     cv,
					   	  	 USER_ACCOUNT_RAPO_KEY + " = ?",
			     	  		 new String[]{user.getRapoId()});
	    			
			if(resultInt > 0)
			{
				result=true;
	    	    Log.d("@UserAccount", "User account android device settings updated!!!");
			}
	    }
	    catch(Exception ex)
	    {
            Log.d("@@DeviceDebug", "Error :" + ex.getMessage());
	    	ex.printStackTrace();
	    }
	    return result;
	}
	
	
	/**
	 * Writes the login, logout, forced-logout, device and origin columns for Android, iOS and web,
	 * plus the three device statuses and the multi-login pair, in one update. Compared with
	 * updateUserAccount it needs no user name and skips the photo, URL, token, IMEI and email
	 * columns.
	 */
	public boolean updateUserDeviceSettings(UserAccount user)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    
	    try
	    {
			// Create a new map of values, where column names are the keys
		  	ContentValues cv = new ContentValues();
		  	cv.put(USER_LAST_ANDROID_LOGIN,user.getLastAndroidLogin());
		  	cv.put(USER_LAST_ANDROID_LOGOUT,user.getLastAndroidLogout());
		  	cv.put(USER_ANDROID_FORCED_LOGOUT,user.getUserAndroidForcedLogout());
	    	cv.put(USER_ANDROID_DEVICE,user.getUserAndroidDevice());
	    	cv.put(USER_ANDROID_FROM,user.getUserAndroidFrom());
	    	
	    	cv.put(USER_LAST_IOS_LOGIN,user.getLastIOSLogin());	
		  	cv.put(USER_LAST_IOS_LOGOUT,user.getLastIOSLogout());
		  	cv.put(USER_IOS_FORCED_LOGOUT,user.getUserIOSForcedLogout());
	    	cv.put(USER_IOS_DEVICE,user.getUserIOSDevice());
	    	cv.put(USER_IOS_FROM,user.getUserIOSFrom());
	    	
	    	cv.put(USER_LAST_WEB_LOGIN,user.getLastWebLogin());
		  	cv.put(USER_LAST_WEB_LOGOUT,user.getLastWebLogout());
		  	cv.put(USER_WEB_FORCED_LOGOUT,user.getUserWebForcedLogout());
	    	cv.put(USER_WEB_DEVICE,user.getUserWebDevice());
            cv.put(USER_WEB_BROWSER,user.getUserWebBrowser());
	    	cv.put(USER_WEB_FROM,user.getUserWebFrom());
	    	
	    	cv.put(USER_ANDROID_DEVICE_STATUS,user.getAndroidDeviceStatus());
	    	cv.put(USER_IOS_DEVICE_STATUS,user.getIOSDeviceStatus());
	    	cv.put(USER_WEB_DEVICE_STATUS,user.getWebDeviceStatus());
	
	    	cv.put(USER_SIMULTANEOUS_STATUS,user.getUserSimultaneousStatus());
	    	cv.put(USER_SIMULTANEOUS_STATUS_DONE_BY,user.getUserSimultaneousStatusDoneBy());
	    	
	    	
	    	int resultInt = db.update(TABLE_USER_ACCOUNT,
					   	     cv,
					   	  	 USER_ACCOUNT_RAPO_KEY + " = ?",
			     	  		 new String[]{user.getRapoId()});
	    			
			if(resultInt > 0)
			{
				result=true;
	    	    Log.d("@UserAccount", "User account android device settings updated!!!");
			}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    return result;
	}
	
	/**
	 * Web counterpart of updateUserAccountLastAccess: writes only the web last-access time for the
	 * rapo id.
	 */
	public boolean updateUserAccountWebLastAccess(String rapoId, long lastAccessFromWeb)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    
	    try
	    {
			ContentValues cv = new ContentValues();
			cv.put(USER_LAST_WEB_LOGIN,lastAccessFromWeb);
				    	
	    	int resultInt = db.update(TABLE_USER_ACCOUNT,
					   	     cv,
					   	  	 USER_ACCOUNT_RAPO_KEY + " = ?",
			     	  		 new String[]{rapoId});
	    			
			if(resultInt > 0)
			{
				result=true;
	    	    Log.d("@UserAccount", "User account web last access updated!!!");
			}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    return result;
	}
	
	/**
	 * iOS counterpart of updateUserAccountLastAccess: writes only the iOS last-access time for the
	 * rapo id.
	 */
	public boolean updateUserAccountIOSLastAccess(String rapoId, long lastAccessFromIOS)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    
	    try
	    {
			ContentValues cv = new ContentValues();
			cv.put(USER_LAST_IOS_LOGIN,lastAccessFromIOS);
				    	
	    	int resultInt = db.update(TABLE_USER_ACCOUNT,
					   	     cv,
					   	  	 USER_ACCOUNT_RAPO_KEY + " = ?",
			     	  		 new String[]{rapoId});
	    			
			if(resultInt > 0)
			{
				result=true;
	    	    Log.d("@UserAccount", "User account ios last access updated!!!");
			}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    return result;
	}
	
	/**
	 * Updates the stored photo, its URL, or both, for one rapo id; a null argument keeps that
	 * column as stored.
	 */
	public boolean updateProfilePhoto(String rapoId, Bitmap profilePhoto, String profilePhotoUrl) 
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    int resultInt = 0;
	    
	    // A null or empty key returns false before touching the database.
	    if(rapoId == null || rapoId.equals(""))
		{
			return result;
		}
	    try 
		{
	    	String[] whereArgs = new String[1];
	    	whereArgs[0] = rapoId;
	    	
	    	ContentValues cv = new ContentValues();
			// The bitmap is stored as lossless PNG bytes, the same encoding addUserAccount and
			// updateUserAccount use.
			if(profilePhoto != null)
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				profilePhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
				img = stream .toByteArray();
				cv.put(USER_ACCOUNT_PHOTO,img);
			}
			// With both the photo and the URL null the values are empty, and Android's update
			// throws on empty values; the catch below turns that into false.
			if(profilePhotoUrl != null)
			{
				cv.put(USER_ACCOUNT_PHOTO_URL,profilePhotoUrl);
			}
		    // The row count is logged, then used as the success test.
		    resultInt = db.update(TABLE_USER_ACCOUNT,
					   	     cv,
					   	  	 USER_ACCOUNT_RAPO_KEY + " = ?",
			     	  		 whereArgs);
			
			Log.d("@DB", "UPDATE PROFILE PHOTO RESPONSE :" + resultInt);
			
			if(resultInt > 0)
			{
				result = true;
			}
		} catch (Exception ex) {
			Log.d("@DB", "User profile photo update ERROR:"+ex.getMessage());
			ex.printStackTrace();
		}
	    
	    return result;
	}
	
	/**
	 * The only update here that finds its row by the numeric id column rather than rapo_id.
	 */
	public boolean updateUserName(long  id,String username) 
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    
	    try
	    {
	    	String[] whereArgs = new String[1];
	    	// The id is bound as text; SQLite applies the INTEGER column's affinity when
	    	// comparing, so "5" matches the row with id 5.
	    	whereArgs[0] = String.valueOf(id);
	    	
	    	ContentValues cv = new ContentValues();
	    	cv.put(USER_ACCOUNT_USER_NAME,username);
	    	
	    	// Only user_name changes; a null username sets the column to NULL here, which the NOT
	    	// NULL constraint rejects, giving false through the catch.
	    	int resultInt = db.update(TABLE_USER_ACCOUNT,
					   	     				cv,
					   	  					USER_ACCOUNT_ID + " = ?",
			     	  		 				whereArgs);
			
			
			if(resultInt > 0)
			{
				result=true;
	    	    Log.d("@UserAccount", "User FB TOKEN UPDATED!!!");
			}
	    }
	    catch(Exception ex)
	    {
	    	Log.d("@DB", "User profile photo update ERROR:"+ex.getMessage());
	    	ex.printStackTrace();
	    }
	    return result;
	}
	
	/**
	 * Writes the FB token for a rapo id; unlike updateUserAccount, a null token is stored as NULL.
	 */
	public boolean updateFBToken(String rapoId, String fbToken)
	{
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    boolean result=false;
	    // A null or empty key returns false without a database call.
	    if(rapoId == null || rapoId.equals(""))
		{
			return result;
		}
	    try
	    {
	    	String[] whereArgs = new String[1];
	    	whereArgs[0] = rapoId;
	    	
	    	ContentValues cv = new ContentValues();
	    	// The only column in the values, so the rest of the row stays as stored.
	    	cv.put(USER_FB_TOKEN,fbToken);
	    	
	    	int resultInt = db.update(TABLE_USER_ACCOUNT,
					   	     				cv,
					   	  					USER_ACCOUNT_RAPO_KEY + " = ?",
			     	  		 				whereArgs);
			
			
			if(resultInt > 0)
			{
				result=true;
	    	    Log.d("@UserAccount", "User FB TOKEN UPDATED!!!");
			}
	    }
	    catch(Exception ex)
	    {
	    	Log.d("@DB", "User profile photo update ERROR:"+ex.getMessage());
	    	ex.printStackTrace();
	    }
	    return result;
	}
	
	/**
	 * Get user_account details
	 * @param rapoKey
	 * @return UserAccount (if exist)
	 */
	public UserAccount getUserAccount(String rapoKey)
	{
		// Returns a UserAccount built from the first row with the key, or null when the key is
		// null, nothing matches, or the read fails.
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		Cursor cur = null;
		UserAccount user=null;
		// A null key skips the query and returns null, which addUserAccount treats as no existing
		// row.
		if(rapoKey!=null)
		{
			String[] args = new String[1]; 
			args[0] = rapoKey;
		
			try
			{
				// Null columns means SELECT *, which returns columns in table definition order;
				// the positional reads below depend on that order.
				cur = db.query(TABLE_USER_ACCOUNT,null,
						USER_ACCOUNT_RAPO_KEY + " = ?",
						 args, null, null, null, null);
					// With several rows for one key only the first is used.
					if(cur != null &&
							cur.getCount() > 0)
					{
						// Required before reading: a new cursor sits before the first row.
						cur.moveToFirst();
						
						user = new UserAccount();
						// Index 0 is the autoincrement id; the indexes that follow track
						// CREATE_USER_ACCOUNT column by column, through invite_expires at 44.
						user.setId(cur.getInt(0));
						user.setRapoId(cur.getString(1));
						user.setMobileNo(cur.getString(2));
						user.setCountryCode(cur.getInt(3));
						user.setUserName(cur.getString(4));
						user.setEmailId(cur.getString(5));
						user.setUserLoginId(cur.getString(6));
						user.setUserLoginProvider(cur.getString(7));
						// A NULL blob leaves the user's photo unset instead of decoding empty
						// data.
						if(cur.getBlob(8)!=null)
						{
							// The blob is read a second time into the shared img field before
							// decoding.
							img = cur.getBlob(8);
							// BitmapFactory returns null for bytes it cannot decode, so the user's
							// photo may still end up null.
							Bitmap img_bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
							user.setPhoto(img_bitmap);
						}
						// The URL is read independently of the blob, so a row can carry either,
						// both or neither.
						user.setPhoto_url(cur.getString(9));
						user.setProfileMsg(cur.getString(10));
						user.setUserApiId(cur.getString(11));
						user.setFbToken(cur.getString(12));
						user.setAndroidVersion(cur.getLong(13));
						user.setLastAndroidLogin(cur.getLong(14));
						user.setLastWebLogin(cur.getLong(15));
						user.setLastIOSLogin(cur.getLong(16));
						user.setUserInterestedAsMemberOfOtherChannel(cur.getLong(17));
						user.setImei(cur.getString(18));
						user.setRecoveryEmail(cur.getString(19));
						user.setRecoveryEmailVerified(cur.getInt(20));
						user.setColorCode(cur.getString(21));
						user.setUserAndroidDevice(cur.getString(22));
						user.setUserAndroidFrom(cur.getString(23));
						user.setUserAndroidForcedLogout(cur.getInt(24));
						user.setUserIOSDevice(cur.getString(25));
						user.setUserIOSFrom(cur.getString(26));
						user.setUserIOSForcedLogout(cur.getInt(27));
						user.setUserWebDevice(cur.getString(28));
						user.setUserWebFrom(cur.getString(29));
						user.setUserWebForcedLogout(cur.getInt(30));
						user.setUserSimultaneousStatus(cur.getInt(31));
						user.setLastAndroidLogout(cur.getLong(32));
						user.setLastWebLogout(cur.getLong(33));
						user.setLastIOSLogout(cur.getLong(34));
						user.setAndroidDeviceStatus(cur.getInt(35));
						user.setIOSDeviceStatus(cur.getInt(36));
						user.setWebDeviceStatus(cur.getInt(37));
						user.setUserWebBrowser(cur.getString(38));
						user.setUserSimultaneousStatusDoneBy(cur.getString(39));
						user.setInviteKey(cur.getString(40));
						user.setInviteDuration(cur.getString(41));
						user.setInviteService(cur.getInt(42));
						user.setInviteMessage(cur.getString(43));
						user.setInviteExpires(cur.getLong(44));
						// Closed here only after a row was read.
						cur.close();
					}
					
			}
			catch(Exception ex)
			{
				// On failure the cursor is closed if open and the method falls through to return
				// null, or a partly filled user if the failure came mid-read.
				if(cur != null && !cur.isClosed())
					cur.close();
				Log.d("@DB","Get User details error:"+ex.getMessage());
				ex.printStackTrace();

			}
		}
		// null unless a matching row was found and read.
		return user;
	}

	/**
	 * Returns the CREATE statement whose column order getUserAccount's positional reads depend on.
	 */
	public static final String getCreateTableQuery()
	{
		return CREATE_USER_ACCOUNT;
	}
	
	/**
	 * Query for dropping user_account
	 * @return String
	 */
	public static final String getDropTableQuery()
	{
		// Dropping the table removes every stored account row along with the schema.
		return DROP_USER_ACCOUNT;
	}
}
