/*
 * Persists the app's session state in one private SharedPreferences file. savePreferences copies
 * every listed key from a Bundle in one batch, each with a fixed type, while the setValue
 * overloads write single String, Boolean or int entries. Every write goes through the one Editor
 * made in the constructor and ends with apply, and readers use getSharedPreferences with the same
 * type that was written for each key.
 */
package io.garronex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class SessionManager {
    /**
     * Each constant is a stored key. Its type is fixed by the put call in savePreferences, and
     * reading it with another type's getter throws ClassCastException. The string values, not the
     * constant names, are what is on disk, so changing a string loses whatever was saved under the
     * old one.
     */
    public static final String IS_INSTALLED = "isInstalled";
    public static final String IS_PROFILE_UPDATED = "isProfileUpdated";
    public static final String MOBILE_NO = "rapoMobileNo";
    public static final String ISO_CODE = "isoCode";
    public static final String USER_NAME = "userName";
    public static final String USER_LOGIN_ID = "userLoginId";
    public static final String EMAIL_ID = "rapoEmailId";
    public static final String EMAIL_REQ_FOR = "email_req_for";
    public static final String ACCOUNT_ID = "rapoAccountId";
    public static final String ACCOUNT_KEY = "rapoAccountKey";
    public static final String LOGIN_PROVIDER = "loginProvider";
    public static final String GCM_KEY = "gcm_key";
    public static final String API_USER_ID = "api_user_id";
    public static final String IS_DIRECTORIES_CREATED = "isDirectoriesCreated";
    /**
     * Both version keys are stored as ints, and a Bundle without them saves 0.
     */
    public static final String APP_VERSION = "app_ver";
    public static final String STATIC_DATA_VERSION = "static_data_ver";
    public static final String WEB_SESSION = "web_session";
    public static final String USER_ONLINE_STATUS = "user_online_status";
    public static final String USER_MOBILE_STATUS = "user_mobile_status";
    public static final String USER_PHOTO_URL = "user_photo_url";
    public static final String USER_FB_TOKEN = "user_fb_token";
    public static final String USER_EXIST_STATUS = "user_status";
    /**
     * This key and the five load markers after it are saved with putInt, not putBoolean, so they
     * must be read with getInt.
     */
    public static final String IS_BACKUP = "is_backup";
    public static final String IS_CHANNELS_LOADED = "is_channels_loaded";
    public static final String IS_CONTACTS_LOADED = "is_contacts_loaded";
    public static final String IS_CONTACTS_RAPO_ID_UPDATED = "is_contacts_rapo_id_updated";
    public static final String IS_USER_CONVERSATIONS_LOADED = "is_user_conversations_loaded";
    public static final String IS_RAPO_CONTACTS_GET_UPDATED = "is_rapo_contacts_get_updated";
    public static final String IS_NON_RAPO_CONTACTS_GET_UPDATED = "is_non_rapo_contacts_get_updated";
    public static final String IS_PERSONAL_CHAT_OPENED = "is_personal_chat_opened";
    public static final String IS_CHANNEL_CHAT_OPENED = "is_channel_chat_opened";
    public static final String IMEI_NUMBER = "imei_number";
    public static final String RECOVERY_EMAIL = "recovery_email";
    public static final String RECOVERY_EMAIL_VERIFIED = "recovery_email_verified";
    public static final String PERSONAL_CHANNEL_FBID = "personal_channel_fbid";
    public static final String IS_PERSONAL_CONVERSATIONS_LOADED = "is_personal_conversations_loaded";
    public static final String IS_GROUP_CONVERSATIONS_LOADED = "is_group_conversations_loaded";
    public static final String OPEN_CONVERSATION_FBID = "open_conversation_fbid";
    public static final String IS_VERSION_UPDATE_LOGOUT = "is_version_update_logout";
    /**
     * Saved with putLong; an int placed in the Bundle under this key is not widened by
     * Bundle.getLong, so 0 is saved instead.
     */
    public static final String NEXT_VERSION_CHECK = "next_version_check";
    public static final String SMS_OTP = "sms_otp";
    public static final String USER_PROFILE_IMAGE_URL = "user_profile_image_url";
    public static final String IS_STATIC_DATA_LOADED = "is_static_data_loaded";
    public static final String CHAT_QUEUE_LIST = "chat_queue_list";
    public static final String CALL_QUEUE_LIST = "call_queue_list";
    /**
     * Stored under call_queue_local_list, a string that differs from the constant's name, so
     * lookups must go through the constant.
     */
    public static final String CALL_QUEUE_HOLD_LIST = "call_queue_local_list";
    public static final String HAS_CHAT_QUEUES = "has_chat_queues";
    public static final String HAS_CALL_QUEUES = "has_call_queues";
    public static final String IS_COUNT_UPDATED = "is_count_updated";
    public static final String CALL_RING_STATUS = "call_ring_status";
    public static final String CALL_ACTIVE_QUEUE = "call_active_queue";
    public static final String CALL_TRANSPORT_TYPE = "call_transport_type";
    public static final String CALL_SIGNALING_DEL_TIME = "call_signaling_del_time";
    public static final String IS_PERSONAL_CHAT_UPDATED = "is_personal_chat_updated";
    public static final String IS_PAGES_SERVICES_UPDATED = "is_pages_services_updated";
    public static final String IS_CHANNEL_DATA_UPDATED = "is_channel_data_updated";
    public static final String IS_FEDERATED_LOGIN = "is_federated_login";
    public static final String LAST_UPDATED_CONTACTS_TS = "last_updated_contacts_ts";
    public static final String IS_MOBILE_NUMBER_VERIFIED = "is_mobile_number_verified";
    public static final String STATIC_DOMAINS_DATA = "static_domains_data";
    /**
     * savePreferences never writes this key, the next one or IS_NOTIFICATION_MESSAGE, so those
     * three keep their earlier values through a full save.
     */
    public static final String CALL_END_CALL_QUEUE = "call_end_call_queue";
    public static final String CALL_END_CALL_START_TIME = "call_end_call_start_time";
    /**
     * The stored key is has_more_imei; renaming the string would orphan values already saved under
     * it.
     */
    public static final String HAS_CONTACTS_ALREDY_SYNCED_FROM_THIS_IMEI = "has_more_imei";
    public static final String HAS_CONTACT_PERMISSIONS = "has_contact_permissions";
    public static final String AM_I_UPDATING_MULTI_LOGIN = "am_i_updating_multi_login";
    public static final String CHAT_MEMBERS_UPDATED = "chat_members_updated";
    public static final String PAGE_QUEUES_UPDATED = "page_queues_updated";
    public static final String PRE_FETCH_MSG_CHAT_LIST = "pre_fetch_msg_chat_list";
    public static final String NOTIFICATIONS_LIST = "notifications_list";
    public static final String HAS_NOTIFICATIONS = "has_notifications";
    public static final String LATEST_NOTIFICATIONS_LIST = "latest_notification_list";
    public static final String APP_LINK_URL = "app_link_url";
    public static final String FCM_TOKEN = "fcm_token";
    public static final String NO_THANKS_CLICKED = "no_thanks_clicked";
    /**
     * This value is upper case, unlike the rest, and key matching is case-sensitive, so
     * is_notification_message would be a separate entry.
     */
    public static final String IS_NOTIFICATION_MESSAGE = "IS_NOTIFICATION_MESSAGE";
    public static final String IS_LIST_DATA_UPDATED = "is_list_data_updated";
    public static final String INIT_DATA_STATUS = "init_data_status";
    /**
     * Name of the preferences file. Every SessionManager shares it, so changing it starts an empty
     * store.
     */
    private static final String PREF_NAME = "Rapo";
    private SharedPreferences mSharedPreferences;
    /**
     * Created once and reused by every write; each apply flushes the puts pending on it and leaves
     * it empty for the next call.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * MODE_PRIVATE limits the file to this app's user ID.
     */
    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    private Context mContext;

    public SessionManager(Context context) {
        mContext = context;
        // Within one process, the same name yields the same SharedPreferences object, so separate
        // SessionManager instances see each other's writes at once.
        mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Overwrites every key it lists with the Bundle's value, so keys missing from the Bundle are
     * reset: booleans become false, ints and longs 0, and strings null, which putString treats as
     * removing the key. For example, a Bundle holding only USER_NAME keeps that name but clears
     * MOBILE_NO and sets ISO_CODE to 0.
     */
    public void savePreferences(Bundle data) {
        // The explicit false default matches the default Bundle.getBoolean(key) uses for the later
        // boolean keys, so both forms behave alike.
        mEditor.putBoolean(IS_INSTALLED, data.getBoolean(IS_INSTALLED, false));
        mEditor.putBoolean(IS_PROFILE_UPDATED, data.getBoolean(IS_PROFILE_UPDATED, false));
        mEditor.putBoolean(IS_DIRECTORIES_CREATED, data.getBoolean(IS_DIRECTORIES_CREATED, false));
        mEditor.putString(MOBILE_NO, data.getString(MOBILE_NO));
        // A Bundle entry of the wrong type, such as a String under ISO_CODE, is not converted;
        // Bundle returns the default 0, and 0 is saved.
        mEditor.putInt(ISO_CODE, data.getInt(ISO_CODE));
        mEditor.putString(USER_NAME, data.getString(USER_NAME));
        mEditor.putString(USER_LOGIN_ID, data.getString(USER_LOGIN_ID));
        mEditor.putString(EMAIL_ID, data.getString(EMAIL_ID));
        mEditor.putString(EMAIL_REQ_FOR, data.getString(EMAIL_REQ_FOR));
        mEditor.putString(ACCOUNT_ID, data.getString(ACCOUNT_ID));
        mEditor.putString(ACCOUNT_KEY, data.getString(ACCOUNT_KEY));
        mEditor.putString(LOGIN_PROVIDER, data.getString(LOGIN_PROVIDER));
        mEditor.putString(GCM_KEY, data.getString(GCM_KEY));
        mEditor.putInt(APP_VERSION, data.getInt(APP_VERSION));
        mEditor.putInt(STATIC_DATA_VERSION, data.getInt(STATIC_DATA_VERSION));
        mEditor.putString(API_USER_ID, data.getString(API_USER_ID));
        mEditor.putString(WEB_SESSION, data.getString(WEB_SESSION));
        mEditor.putInt(USER_ONLINE_STATUS, data.getInt(USER_ONLINE_STATUS));
        mEditor.putInt(USER_MOBILE_STATUS, data.getInt(USER_MOBILE_STATUS));
        mEditor.putString(USER_PHOTO_URL, data.getString(USER_PHOTO_URL));
        mEditor.putString(USER_FB_TOKEN, data.getString(USER_FB_TOKEN));
        mEditor.putString(USER_EXIST_STATUS, data.getString(USER_EXIST_STATUS));
        mEditor.putInt(IS_BACKUP, data.getInt(IS_BACKUP));
        mEditor.putInt(IS_CHANNELS_LOADED, data.getInt(IS_CHANNELS_LOADED));
        mEditor.putInt(IS_CONTACTS_LOADED, data.getInt(IS_CONTACTS_LOADED));
        mEditor.putInt(IS_CONTACTS_RAPO_ID_UPDATED, data.getInt(IS_CONTACTS_RAPO_ID_UPDATED));
        mEditor.putInt(IS_USER_CONVERSATIONS_LOADED, data.getInt(IS_USER_CONVERSATIONS_LOADED));
        mEditor.putInt(IS_RAPO_CONTACTS_GET_UPDATED, data.getInt(IS_RAPO_CONTACTS_GET_UPDATED));
        mEditor.putInt(IS_NON_RAPO_CONTACTS_GET_UPDATED, data.getInt(IS_NON_RAPO_CONTACTS_GET_UPDATED));
        mEditor.putBoolean(IS_PERSONAL_CHAT_OPENED, data.getBoolean(IS_PERSONAL_CHAT_OPENED));
        mEditor.putBoolean(IS_CHANNEL_CHAT_OPENED, data.getBoolean(IS_CHANNEL_CHAT_OPENED));
        mEditor.putString(IMEI_NUMBER, data.getString(IMEI_NUMBER));
        mEditor.putString(RECOVERY_EMAIL, data.getString(RECOVERY_EMAIL));
        mEditor.putInt(RECOVERY_EMAIL_VERIFIED, data.getInt(RECOVERY_EMAIL_VERIFIED));
        mEditor.putString(PERSONAL_CHANNEL_FBID, data.getString(PERSONAL_CHANNEL_FBID));
        mEditor.putInt(IS_PERSONAL_CONVERSATIONS_LOADED, data.getInt(IS_PERSONAL_CONVERSATIONS_LOADED));
        mEditor.putInt(IS_GROUP_CONVERSATIONS_LOADED, data.getInt(IS_GROUP_CONVERSATIONS_LOADED));
        mEditor.putString(OPEN_CONVERSATION_FBID, data.getString(OPEN_CONVERSATION_FBID));
        mEditor.putBoolean(IS_VERSION_UPDATE_LOGOUT, data.getBoolean(IS_VERSION_UPDATE_LOGOUT));
        mEditor.putLong(NEXT_VERSION_CHECK, data.getLong(NEXT_VERSION_CHECK));
        mEditor.putInt(SMS_OTP, data.getInt(SMS_OTP));
        mEditor.putString(USER_PROFILE_IMAGE_URL, data.getString(USER_PROFILE_IMAGE_URL));
        mEditor.putBoolean(IS_STATIC_DATA_LOADED, data.getBoolean(IS_STATIC_DATA_LOADED));
        mEditor.putBoolean(HAS_CHAT_QUEUES, data.getBoolean(HAS_CHAT_QUEUES));
        mEditor.putString(CHAT_QUEUE_LIST, data.getString(CHAT_QUEUE_LIST));
        mEditor.putBoolean(HAS_CALL_QUEUES, data.getBoolean(HAS_CALL_QUEUES));
        mEditor.putString(CALL_QUEUE_LIST, data.getString(CALL_QUEUE_LIST));
        mEditor.putString(CALL_QUEUE_HOLD_LIST, data.getString(CALL_QUEUE_HOLD_LIST));
        mEditor.putBoolean(IS_COUNT_UPDATED, data.getBoolean(IS_COUNT_UPDATED));
        mEditor.putBoolean(CALL_RING_STATUS, data.getBoolean(CALL_RING_STATUS));
        mEditor.putString(CALL_ACTIVE_QUEUE, data.getString(CALL_ACTIVE_QUEUE));
        mEditor.putString(CALL_TRANSPORT_TYPE, data.getString(CALL_TRANSPORT_TYPE));
        mEditor.putInt(CALL_SIGNALING_DEL_TIME, data.getInt(CALL_SIGNALING_DEL_TIME));
        mEditor.putBoolean(IS_PERSONAL_CHAT_UPDATED, data.getBoolean(IS_PERSONAL_CHAT_UPDATED));
        mEditor.putBoolean(IS_PAGES_SERVICES_UPDATED, data.getBoolean(IS_PAGES_SERVICES_UPDATED));
        mEditor.putBoolean(IS_CHANNEL_DATA_UPDATED, data.getBoolean(IS_CHANNEL_DATA_UPDATED));
        mEditor.putBoolean(IS_FEDERATED_LOGIN, data.getBoolean(IS_FEDERATED_LOGIN));
        mEditor.putLong(LAST_UPDATED_CONTACTS_TS, data.getLong(LAST_UPDATED_CONTACTS_TS));
        mEditor.putBoolean(IS_MOBILE_NUMBER_VERIFIED, data.getBoolean(IS_MOBILE_NUMBER_VERIFIED));
        mEditor.putString(STATIC_DOMAINS_DATA, data.getString(STATIC_DOMAINS_DATA));
        mEditor.putBoolean(HAS_CONTACTS_ALREDY_SYNCED_FROM_THIS_IMEI, data.getBoolean(HAS_CONTACTS_ALREDY_SYNCED_FROM_THIS_IMEI));
        mEditor.putBoolean(HAS_CONTACT_PERMISSIONS, data.getBoolean(HAS_CONTACT_PERMISSIONS));
        mEditor.putBoolean(AM_I_UPDATING_MULTI_LOGIN, data.getBoolean(AM_I_UPDATING_MULTI_LOGIN));
        mEditor.putBoolean(CHAT_MEMBERS_UPDATED, data.getBoolean(CHAT_MEMBERS_UPDATED));
        mEditor.putBoolean(PAGE_QUEUES_UPDATED, data.getBoolean(PAGE_QUEUES_UPDATED));
        mEditor.putString(PRE_FETCH_MSG_CHAT_LIST, data.getString(PRE_FETCH_MSG_CHAT_LIST));
        mEditor.putString(NOTIFICATIONS_LIST, data.getString(NOTIFICATIONS_LIST));
        mEditor.putBoolean(HAS_NOTIFICATIONS, data.getBoolean(HAS_NOTIFICATIONS));
        mEditor.putString(LATEST_NOTIFICATIONS_LIST, data.getString(LATEST_NOTIFICATIONS_LIST));
        mEditor.putString(APP_LINK_URL, data.getString(APP_LINK_URL));
        mEditor.putString(FCM_TOKEN, data.getString(FCM_TOKEN));
        mEditor.putBoolean(NO_THANKS_CLICKED, data.getBoolean(NO_THANKS_CLICKED));
        mEditor.putBoolean(IS_LIST_DATA_UPDATED, data.getBoolean(IS_LIST_DATA_UPDATED));
        mEditor.putInt(INIT_DATA_STATUS, data.getInt(INIT_DATA_STATUS));
        // One apply covers every put above: the in-memory map updates at once, and the disk write
        // happens in the background with no success result reported.
        mEditor.apply();
    }

    /**
     * Reads through this object see values from apply calls at once, before they reach disk.
     */
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * A null value removes the key rather than storing null.
     */
    public void setValue(String key, String value) {
        mEditor.putString(key, value);
        mEditor.apply();
    }

    /**
     * putBoolean unboxes the Boolean, so null throws NullPointerException. A plain true or false
     * argument reaches this overload through autoboxing.
     */
    public void setValue(String key, Boolean value) {
        mEditor.putBoolean(key, value);
        mEditor.apply();
    }

    /**
     * An Integer argument unboxes into this overload. There is no long overload, so within this
     * class long keys such as NEXT_VERSION_CHECK are written only by savePreferences.
     */
    public void setValue(String key, int value) {
        mEditor.putInt(key, value);
        mEditor.apply();
    }
}
