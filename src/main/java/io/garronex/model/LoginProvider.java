/*
 * Carries one login provider entry (a provider name, a mobile number, an email id and an int check
 * flag) and passes it between Android components as a Parcelable. Two static comparators order
 * lists of entries, one by provider name and one by check flag. equals and hashCode both look only
 * at the provider name, so entries with the same name act as one key in sets and maps whatever
 * their other fields hold.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class LoginProvider implements Parcelable {
    private String provider;
    private String mobileNumber;
    private String emailId;
    private int isChecked;

    public LoginProvider() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering or adding a field on
     * one side only shifts every later read.
     */
    protected LoginProvider(Parcel in) {
        provider = in.readString();
        mobileNumber = in.readString();
        emailId = in.readString();
        isChecked = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeString(mobileNumber);
        dest.writeString(emailId);
        dest.writeInt(isChecked);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LoginProvider> CREATOR = new Creator<LoginProvider>() {
        @Override
        public LoginProvider createFromParcel(Parcel in) {
            return new LoginProvider(in);
        }

        @Override
        public LoginProvider[] newArray(int size) {
            return new LoginProvider[size];
        }
    };

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    /**
     * Orders by String.compareTo on the provider names, so case matters: uppercase ASCII letters
     * sort before lowercase ones. Both names must be non-null.
     */
    public static Comparator<LoginProvider> SORT_BY_NAME_ASC = new Comparator<LoginProvider>() {
        @Override
        public int compare(LoginProvider lhs, LoginProvider rhs) {
            String provider1 = lhs.getProvider();
            String provider2 = rhs.getProvider();
            return provider1.compareTo(provider2);
        }
    };

    /**
     * Puts larger check flags first: for flags 1 and 0 the left entry gets -1 and sorts ahead.
     * Equal flags give 0, so a stable sort keeps their existing order.
     */
    public static Comparator<LoginProvider> SORT_BY_LINK = new Comparator<LoginProvider>() {
        @Override
        public int compare(LoginProvider lhs, LoginProvider rhs) {
            return (lhs.getIsChecked() == rhs.getIsChecked() ? 0 : (lhs.getIsChecked() < rhs.getIsChecked() ? 1 : -1));
        }
    };

    @Override
    public int hashCode() {
        return provider.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LoginProvider ? ((LoginProvider) obj).getProvider().equals(provider) : false;
    }
}
