/*
 * Carries one user record of 45 fields (strings, ints, longs and a Bitmap), with a getter and
 * setter for each and support for sending the whole record through an Android Parcel.
 * writeToParcel writes every field in a fixed sequence, and the protected constructor, reached
 * through CREATOR, reads them back in that same sequence with matching types. The two lists form
 * the wire format and must name the same fields in the same order, because a Parcel is read by
 * position. Setters store values as given with no checks, and the empty constructor leaves every
 * field at its Java default.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class UserAccount implements Parcelable {

    /**
     * Leaves ints and longs at 0 and every string and the photo at null; callers fill the record
     * through the setters.
     */
    public UserAccount() {

    }

    /**
     * Reads 45 values in exactly the order writeToParcel writes them. Each read must use the same
     * type as the matching write: reading a long where an int was written consumes the wrong
     * number of bytes and misaligns every later field, so a change to one list must be made to the
     * other at the same position.
     */
    protected UserAccount(Parcel in) {
        id = in.readInt();
        rapoId = in.readString();
        mobileNo = in.readString();
        countryCode = in.readInt();
        userName = in.readString();
        emailId = in.readString();
        userLoginId = in.readString();
        userLoginProvider = in.readString();
        // The Bitmap class loader lets the Parcel resolve the class name stored by
        // writeParcelable; a null photo written there is read back as null rather than failing.
        photo = in.readParcelable(Bitmap.class.getClassLoader());;
        photo_url = in.readString();
        profileMsg = in.readString();
        userApiId = in.readString();
        fbToken = in.readString();
        // This run of eight longs, from androidVersion to userInterestedAsMemberOfOtherChannel,
        // matches eight writeLong calls in the same order; swapping two of them would silently
        // exchange their values, since both sides have the same width.
        androidVersion = in.readLong();
        lastAndroidLogin = in.readLong();
        lastWebLogin = in.readLong();
        lastIOSLogin = in.readLong();
        lastAndroidLogout = in.readLong();
        lastWebLogout = in.readLong();
        lastIOSLogout = in.readLong();
        userInterestedAsMemberOfOtherChannel = in.readLong();
        imei = in.readString();
        recoveryEmail = in.readString();
        // This is an int, not a long, to match the writeInt on the other side; the two types
        // differ in width, so a mismatch here would misalign every read after it.
        recoveryEmailVerified = in.readInt();
        colorCode = in.readString();
        userAndroidDevice = in.readString();
        userAndroidFrom = in.readString();
        userAndroidForcedLogout = in.readLong();
        userIOSDevice = in.readString();
        userIOSFrom = in.readString();
        userIOSForcedLogout = in.readLong();
        userWebDevice = in.readString();
        userWebBrowser = in.readString();
        userWebFrom = in.readString();
        userWebForcedLogout = in.readLong();
        // An int, a string and three ints follow, then the invite fields; each pairs with a write
        // of the same type in writeToParcel.
        userSimultaneousStatus = in.readInt();
        userSimultaneousStatusDoneBy = in.readString();
        androidDeviceStatus = in.readInt();
        IOSDeviceStatus = in.readInt();
        webDeviceStatus = in.readInt();
        inviteKey = in.readString();
        inviteDuration = in.readString();
        inviteService = in.readInt();
        inviteMessage = in.readString();
        // This is the last value read; a new field belongs after this line and after the final
        // write, which keeps both sequences aligned.
        inviteExpires = in.readLong();
    }

    /**
     * Android locates this public static field by name to rebuild a UserAccount from a Parcel;
     * createFromParcel simply delegates to the protected constructor.
     */
    public static final Creator<UserAccount> CREATOR = new Creator<UserAccount>() {
        @Override
        public UserAccount createFromParcel(Parcel in) {
            return new UserAccount(in);
        }

        @Override
        public UserAccount[] newArray(int size) {
            // Allocates a typed array of nulls for Parcel methods that read arrays of this type.
            return new UserAccount[size];
        }
    };

    public int getId() {
        return id;
    }

    /**
     * Like every setter here, this stores the argument as given, with no range or null check.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getRapoId() {
        return rapoId;
    }

    public void setRapoId(String rapoId) {
        this.rapoId = rapoId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getUserLoginId() {
        return userLoginId;
    }

    public void setUserLoginId(String userLoginId) {
        this.userLoginId = userLoginId;
    }

    public String getUserLoginProvider() {
        return userLoginProvider;
    }

    public void setUserLoginProvider(String userLoginProvider) {
        this.userLoginProvider = userLoginProvider;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    /**
     * Keeps the caller's Bitmap reference itself rather than a copy, so changes the caller later
     * makes to that Bitmap show through getPhoto.
     */
    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public String getProfileMsg() {
        return profileMsg;
    }

    public void setProfileMsg(String profileMsg) {
        this.profileMsg = profileMsg;
    }

    public String getUserApiId() {
        return userApiId;
    }

    public void setUserApiId(String userApiId) {
        this.userApiId = userApiId;
    }

    public String getFbToken() {
        return fbToken;
    }

    public void setFbToken(String fbToken) {
        this.fbToken = fbToken;
    }

    public long getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(long androidVersion) {
        this.androidVersion = androidVersion;
    }

    public long getLastAndroidLogin() {
        return lastAndroidLogin;
    }

    public void setLastAndroidLogin(long lastAndroidLogin) {
        this.lastAndroidLogin = lastAndroidLogin;
    }

    public long getLastWebLogin() {
        return lastWebLogin;
    }

    public void setLastWebLogin(long lastWebLogin) {
        this.lastWebLogin = lastWebLogin;
    }

    public long getLastIOSLogin() {
        return lastIOSLogin;
    }

    public void setLastIOSLogin(long lastIOSLogin) {
        this.lastIOSLogin = lastIOSLogin;
    }

    public long getLastAndroidLogout() {
        return lastAndroidLogout;
    }

    public void setLastAndroidLogout(long lastAndroidLogout) {
        this.lastAndroidLogout = lastAndroidLogout;
    }

    public long getLastWebLogout() {
        return lastWebLogout;
    }

    public void setLastWebLogout(long lastWebLogout) {
        this.lastWebLogout = lastWebLogout;
    }

    public long getLastIOSLogout() {
        return lastIOSLogout;
    }

    public void setLastIOSLogout(long lastIOSLogout) {
        this.lastIOSLogout = lastIOSLogout;
    }

    public long getUserInterestedAsMemberOfOtherChannel() {
        return userInterestedAsMemberOfOtherChannel;
    }

    public void setUserInterestedAsMemberOfOtherChannel(long userInterestedAsMemberOfOtherChannel) {
        this.userInterestedAsMemberOfOtherChannel = userInterestedAsMemberOfOtherChannel;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getRecoveryEmail() {
        return recoveryEmail;
    }

    public void setRecoveryEmail(String recoveryEmail) {
        this.recoveryEmail = recoveryEmail;
    }

    public int getRecoveryEmailVerified() {
        return recoveryEmailVerified;
    }

    public void setRecoveryEmailVerified(int recoveryEmailVerified) {
        this.recoveryEmailVerified = recoveryEmailVerified;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getUserAndroidDevice() {
        return userAndroidDevice;
    }

    public void setUserAndroidDevice(String userAndroidDevice) {
        this.userAndroidDevice = userAndroidDevice;
    }

    public String getUserAndroidFrom() {
        return userAndroidFrom;
    }

    public void setUserAndroidFrom(String userAndroidFrom) {
        this.userAndroidFrom = userAndroidFrom;
    }

    public long getUserAndroidForcedLogout() {
        return userAndroidForcedLogout;
    }

    public void setUserAndroidForcedLogout(long userAndroidForcedLogout) {
        this.userAndroidForcedLogout = userAndroidForcedLogout;
    }

    public String getUserIOSDevice() {
        return userIOSDevice;
    }

    public void setUserIOSDevice(String userIOSDevice) {
        this.userIOSDevice = userIOSDevice;
    }

    public String getUserIOSFrom() {
        return userIOSFrom;
    }

    public void setUserIOSFrom(String userIOSFrom) {
        this.userIOSFrom = userIOSFrom;
    }

    public long getUserIOSForcedLogout() {
        return userIOSForcedLogout;
    }

    public void setUserIOSForcedLogout(long userIOSForcedLogout) {
        this.userIOSForcedLogout = userIOSForcedLogout;
    }

    public String getUserWebDevice() {
        return userWebDevice;
    }

    public void setUserWebDevice(String userWebDevice) {
        this.userWebDevice = userWebDevice;
    }

    public String getUserWebBrowser() {
        return userWebBrowser;
    }

    public void setUserWebBrowser(String userWebBrowser) {
        this.userWebBrowser = userWebBrowser;
    }

    public String getUserWebFrom() {
        return userWebFrom;
    }

    public void setUserWebFrom(String userWebFrom) {
        this.userWebFrom = userWebFrom;
    }

    public long getUserWebForcedLogout() {
        return userWebForcedLogout;
    }

    public void setUserWebForcedLogout(long userWebForcedLogout) {
        this.userWebForcedLogout = userWebForcedLogout;
    }

    public int getUserSimultaneousStatus() {
        return userSimultaneousStatus;
    }

    public void setUserSimultaneousStatus(int userSimultaneousStatus) {
        this.userSimultaneousStatus = userSimultaneousStatus;
    }

    public String getUserSimultaneousStatusDoneBy() {
        return userSimultaneousStatusDoneBy;
    }

    public void setUserSimultaneousStatusDoneBy(String userSimultaneousStatusDoneBy) {
        this.userSimultaneousStatusDoneBy = userSimultaneousStatusDoneBy;
    }

    public int getAndroidDeviceStatus() {
        return androidDeviceStatus;
    }

    public void setAndroidDeviceStatus(int androidDeviceStatus) {
        this.androidDeviceStatus = androidDeviceStatus;
    }

    public int getIOSDeviceStatus() {
        return IOSDeviceStatus;
    }

    public void setIOSDeviceStatus(int IOSDeviceStatus) {
        this.IOSDeviceStatus = IOSDeviceStatus;
    }

    public int getWebDeviceStatus() {
        return webDeviceStatus;
    }

    public void setWebDeviceStatus(int webDeviceStatus) {
        this.webDeviceStatus = webDeviceStatus;
    }

    public String getInviteKey() {
        return inviteKey;
    }

    public void setInviteKey(String inviteKey) {
        this.inviteKey = inviteKey;
    }

    public String getInviteDuration() {
        return inviteDuration;
    }

    public void setInviteDuration(String inviteDuration) {
        this.inviteDuration = inviteDuration;
    }

    public int getInviteService() {
        return inviteService;
    }

    public void setInviteService(int inviteService) {
        this.inviteService = inviteService;
    }

    public String getInviteMessage() {
        return inviteMessage;
    }

    public void setInviteMessage(String inviteMessage) {
        this.inviteMessage = inviteMessage;
    }

    public long getInviteExpires() {
        return inviteExpires;
    }

    public void setInviteExpires(long inviteExpires) {
        this.inviteExpires = inviteExpires;
    }

    /**
     * Returns 0, reporting no special objects such as file descriptors among the written contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the 45 fields in the same order and with the same types the protected constructor
     * reads them. The flags argument i is not used for plain values; it is only passed on to the
     * photo's own writing.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeInt(id);
        parcel.writeString(rapoId);
        parcel.writeString(mobileNo);
        parcel.writeInt(countryCode);
        parcel.writeString(userName);
        parcel.writeString(emailId);
        parcel.writeString(userLoginId);
        parcel.writeString(userLoginProvider);
        // Writes the Bitmap's class name and then its contents by delegating to Bitmap's own
        // writeToParcel with the same flags; a null photo is written as a null marker.
        parcel.writeParcelable(photo, i);
        parcel.writeString(photo_url);
        parcel.writeString(profileMsg);
        parcel.writeString(userApiId);
        parcel.writeString(fbToken);
        parcel.writeLong(androidVersion);
        parcel.writeLong(lastAndroidLogin);
        parcel.writeLong(lastWebLogin);
        parcel.writeLong(lastIOSLogin);
        parcel.writeLong(lastAndroidLogout);
        parcel.writeLong(lastWebLogout);
        parcel.writeLong(lastIOSLogout);
        parcel.writeLong(userInterestedAsMemberOfOtherChannel);
        parcel.writeString(imei);
        parcel.writeString(recoveryEmail);
        parcel.writeInt(recoveryEmailVerified);
        parcel.writeString(colorCode);
        parcel.writeString(userAndroidDevice);
        parcel.writeString(userAndroidFrom);
        parcel.writeLong(userAndroidForcedLogout);
        parcel.writeString(userIOSDevice);
        parcel.writeString(userIOSFrom);
        parcel.writeLong(userIOSForcedLogout);
        parcel.writeString(userWebDevice);
        parcel.writeString(userWebBrowser);
        parcel.writeString(userWebFrom);
        parcel.writeLong(userWebForcedLogout);
        parcel.writeInt(userSimultaneousStatus);
        parcel.writeString(userSimultaneousStatusDoneBy);
        parcel.writeInt(androidDeviceStatus);
        parcel.writeInt(IOSDeviceStatus);
        parcel.writeInt(webDeviceStatus);
        parcel.writeString(inviteKey);
        parcel.writeString(inviteDuration);
        parcel.writeInt(inviteService);
        parcel.writeString(inviteMessage);
        // This final write pairs with the last read of inviteExpires in the constructor; nothing
        // from this object follows it in the Parcel.
        parcel.writeLong(inviteExpires);


    }

    /**
     * Field declaration order does not affect the Parcel layout, which is set only by the write
     * and read sequences above.
     */
    private int id;
    private String rapoId;
    private String mobileNo;
    private int countryCode;
    private String userName;
    private String emailId;
    private String userLoginId;
    private String userLoginProvider;
    /**
     * This is the only field carried as a nested Parcelable rather than as a primitive or string.
     */
    private Bitmap photo;
    private String photo_url;
    private String profileMsg;
    private String userApiId;
    private String fbToken;
    /**
     * The longs from here to userInterestedAsMemberOfOtherChannel hold raw numbers as given; the
     * class itself never interprets or converts them.
     */
    private long androidVersion;
    private long lastAndroidLogin;
    private long lastWebLogin;
    private long lastIOSLogin;
    private long lastAndroidLogout;
    private long lastWebLogout;
    private long lastIOSLogout;
    private long userInterestedAsMemberOfOtherChannel;
    private String imei;
    private String recoveryEmail;
    /**
     * Held as an int rather than a boolean, so any int value can be stored and parcelled
     * unchanged.
     */
    private int recoveryEmailVerified;
    private String colorCode;
    private String userAndroidDevice;
    private String userAndroidFrom;
    /**
     * The three forced-logout values for Android, iOS and web are longs, each parcelled right
     * after the matching From string.
     */
    private long userAndroidForcedLogout;
    private String userIOSDevice;
    private String userIOSFrom;
    private long userIOSForcedLogout;
    private String userWebDevice;
    private String userWebBrowser;
    private String userWebFrom;
    private long userWebForcedLogout;
    private int userSimultaneousStatus;
    private String userSimultaneousStatusDoneBy;
    private int androidDeviceStatus;
    /**
     * IOSDeviceStatus starts with capitals, yet its accessors are getIOSDeviceStatus and
     * setIOSDeviceStatus; renaming it means changing the read, the write and both accessors
     * together.
     */
    private int IOSDeviceStatus;
    private int webDeviceStatus;
    /**
     * The five invite fields are parcelled last, in this same declared order: string, string, int,
     * string, long.
     */
    private String inviteKey;
    private String inviteDuration;
    private int inviteService;
    private String inviteMessage;
    /**
     * Like the other long fields, this stays 0 when the empty constructor is used and nothing sets
     * it.
     */
    private long inviteExpires;

}
