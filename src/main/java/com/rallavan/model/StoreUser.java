/*
 * Holds a store user's profile and converts it to and from three forms: JSON for the server, an
 * Android Parcel, and Java serialization. fromJsonObject builds a user from server JSON, trimming
 * every string and turning blanks into null, while toJson writes back only the editable profile
 * fields. writeToParcel and the private Parcel constructor must read and write fields in the same
 * order. Equality, hashing and toString depend only on the email, which fromJsonObject requires to
 * be present.
 */
package com.rallavan.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Base64;

import cz.msebera.android.httpclient.util.TextUtils;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreUser implements Serializable, Parcelable {
    private static final long serialVersionUID = 6848897967303663156L;

    /**
     * Kept per instance rather than static, and used both by toJson and by fromJsonObject, so
     * written and parsed birthdays share the day-month-year pattern.
     */
    @SuppressLint("SimpleDateFormat")
    private final DateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Set to -1 by fromJsonObject when the JSON has no "id"; a user built with the no-argument
     * constructor keeps 0.
     */
    private long serverId;
    private String email;
    private String firstName;
    private String lastName;
    private String displayName;
    private String gender;
    private String web;
    private Date birthday;
    /**
     * May be null on a user built with the no-argument constructor; writeToParcel then writes the
     * Unknown provider instead.
     */
    private LMLoginProvider provider;
    private String profilePicture;
    private String facebook, twitter, google;
    private boolean acceptEmails, verified;

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setProvider(LMLoginProvider provider) {
        this.provider = provider;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public long getServerId() {
        return serverId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGender() {
        return gender;
    }

    public String getWeb() {
        return web;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getGoogle() {
        return google;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public LMLoginProvider getProvider() {
        return provider;
    }

    public boolean isAcceptEmails() {
        return acceptEmails;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Only email, birthday, names, gender, web and the picture are sent; serverId, provider,
     * social ids and both flags are never written. addKey drops null or blank values, so an unset
     * field is left out rather than sent as null.
     */
    public JSONObject toJson(byte[] profilePictureBytes) throws JSONException {
        JSONObject ret = new JSONObject();

        this.addKey("email", this.email, ret);
        // A birthday on 5 March 1990 is written as "05-03-1990".
        this.addKey("birthday", this.birthday == null ? null : dateFormatter.format(this.birthday), ret);
        this.addKey("displayName", this.displayName, ret);
        this.addKey("firstName", this.firstName, ret);
        this.addKey("gender", this.gender, ret);
        this.addKey("lastName", this.lastName, ret);
        this.addKey("web", this.web, ret);
        // The raw picture bytes are Base64-encoded and the encoded bytes are turned back into a
        // String so they fit in a JSON value.
        this.addKey("base64ProfilePicture", profilePictureBytes != null ? new String(Base64.encodeBytes(profilePictureBytes), Charset.forName("UTF-8")) : null, ret);
        return ret;
    }

    /**
     * Every string goes through trimmToNull, so "  Ann  " becomes "Ann" and "   ", a JSON null or
     * the text "null" become null.
     */
    public static StoreUser fromJsonObject(JSONObject object) throws JSONException {
        StoreUser response = new StoreUser();
        response.email = trimmToNull("email", object);
        // Email is checked first because equals, hashCode and toString all rely on it.
        if (response.email == null) {
            throw new JSONException("Email is mandatory");
        }
        try {
            String bd = trimmToNull("birthday", object);
            if (bd != null)
                response.birthday = response.dateFormatter.parse(bd);
        } catch (ParseException e) {
            // A birthday not matching dd-MM-yyyy is reported as a JSONException, so callers handle
            // one exception type for all malformed input.
            throw new JSONException("Birthday bad format in json");
        }

        response.displayName = trimmToNull("displayName", object);
        response.firstName = trimmToNull("firstName", object);
        response.gender = trimmToNull("gender", object);
        response.lastName = trimmToNull("lastName", object);
        response.web = trimmToNull("web", object);
        response.serverId = object.optLong("id", -1);

        response.facebook = trimmToNull("facebook", object);
        response.twitter = trimmToNull("twitter", object);
        response.google = trimmToNull("google", object);

        // Missing flags default differently: acceptEmails to true, verified to false.
        response.acceptEmails = object.optBoolean("acceptEmails",true);
        response.verified = object.optBoolean("verified",false);

        // A missing or unrecognised provider string yields the Unknown provider rather than null.
        response.provider = LMLoginProvider.providerFromString(trimmToNull("provider", object));

        response.profilePicture = trimmToNull("profilePicture", object);
        return response;
    }

    private static String trimmToNull(String key, JSONObject object) {
        String value = AndroidUtils.optString(object, key);
        return TextUtils.isBlank(value) ? null : value.trim();
    }

    public static StoreUser fromJson(String data) throws JSONException {
        return fromJsonObject(new JSONObject(data));
    }

    private void addKey(String key, String value, JSONObject target) throws JSONException {
        // A value of only spaces counts as empty, so the key is omitted, matching how trimmToNull
        // reads blanks back as null.
        if (value == null || value.trim().length() == 0) return;
        target.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        StoreUser that = (StoreUser) o;
        // Two users with the same email are equal whatever their other fields hold.
        return email.equals(that.email);
    }

    @Override
    public int hashCode() {
        // Built from the email alone so equal users get equal hash codes.
        return 31 + email.hashCode();
    }

    @Override
    public String toString() {
        return email;
    }

    public enum LMLoginProvider {
        LMLoginProviderUnknown("unknown"),
        LMLoginProviderRallaVan("rallavan"),
        LMLoginProviderFacebook("facebook"),
        LMLoginProviderGoogle("google");
        public final String id;

        private LMLoginProvider(String type) {
            this.id = type;
        }

        /**
         * Matching is exact and case-sensitive: "Google" or "GOOGLE" fall to the default and
         * return Unknown.
         */
        public static LMLoginProvider providerFromString(String id) {
            if (id == null) return LMLoginProviderUnknown;
            switch (id) {
                case "rallavan":
                    return LMLoginProviderRallaVan;
                case "facebook":
                    return LMLoginProviderFacebook;
                case "google":
                    return LMLoginProviderGoogle;
                default:
                    return LMLoginProviderUnknown;
            }
        }
    }

    @Override
    public int describeContents() {
        // Zero tells the framework that the parcel holds no special objects such as file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.serverId);
        dest.writeString(this.email);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.displayName);
        dest.writeString(this.gender);
        dest.writeString(this.web);
        dest.writeString(this.facebook);
        dest.writeString(this.twitter);
        dest.writeString(this.google);
        // A null birthday is written as 0; the reading constructor turns 0 back into null.
        dest.writeLong(this.birthday == null ? 0 : this.birthday.getTime());
        dest.writeString(this.profilePicture);
        // Written by enum constant name, not by id, because the reading constructor restores it
        // with valueOf.
        dest.writeString((this.provider != null ? this.provider : LMLoginProvider.LMLoginProviderUnknown).name());
        // Both flags go in one boolean array; the reader allocates a two-element array to match.
        dest.writeBooleanArray(new boolean[]{this.acceptEmails, this.verified});
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild users from a Parcel.
     */
    public static final Parcelable.Creator<StoreUser> CREATOR = new Parcelable.Creator<StoreUser>() {
        @Override
        public StoreUser createFromParcel(Parcel source) {
            return new StoreUser(source);
        }

        @Override
        public StoreUser[] newArray(int size) {
            return new StoreUser[size];
        }
    };

    /**
     * Reads each value in exactly the order writeToParcel writes it; changing one order without
     * the other shifts every later field.
     */
    private StoreUser(Parcel in) {
        this.serverId = in.readLong();
        this.email = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.displayName = in.readString();
        this.gender = in.readString();
        this.web = in.readString();
        this.facebook = in.readString();
        this.twitter = in.readString();
        this.google = in.readString();
        long time = in.readLong();
        this.birthday = time == 0 ? null : new Date(time);
        this.profilePicture = in.readString();
        this.provider = LMLoginProvider.valueOf(in.readString());
        boolean flags[] = new boolean[2];
        in.readBooleanArray(flags);
        this.acceptEmails = flags[0];
        this.verified = flags[1];
    }

    /**
     * Leaves every field at its Java default; fromJsonObject starts from here and fills fields in.
     */
    public StoreUser() {
    }
}
