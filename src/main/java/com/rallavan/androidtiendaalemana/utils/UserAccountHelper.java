/*
 * Keeps account state in the private LMUserAccount preferences and the user's avatar as PNG files
 * in the cache directory. login writes the password, username, provider and a lastEmail entry.
 * logout clears the first three but keeps lastEmail, which isUserChanged compares against a new
 * email. isLoggedIn and userParameters accept only the LMLoginProviderRallaVan provider with a
 * stored password as usable credentials. The avatar has a normal file and a temporary file, chosen
 * by a flag that save, load and remove each accept.
 */
package com.rallavan.androidtiendaalemana.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.util.PatternsCompat;

import com.rallavan.model.StoreUser;
import com.rallavan.model.StoreUser.LMLoginProvider;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class UserAccountHelper {

    private static final String LM_ACCOUNT_PROVIDER_KEY = "provider";
    private static final String LM_ACCOUNT_USERNAME_KEY = "username";
    private static final String LM_ACCOUNT_PASSWORD_KEY = "password";
    private static final String avatarFile = "avatar.png";
    private static final String avatarTempFile = "avatar.tmp.png";

    private UserAccountHelper() {
    }

    public static boolean validateEmail(String email) {

        return PatternsCompat.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isUserChanged(String newUser, Context context) {

        String currentUser = lastLoggedInUser(context);
        // Returns false when no email was ever recorded. Because logout keeps lastEmail, logging
        // in as someone else after a logout still counts as a change.
        return currentUser != null && !currentUser.equals(newUser);
    }

    private static SharedPreferences getPreferences(Context context) {

        return context.getSharedPreferences("LMUserAccount", Context.MODE_PRIVATE);
    }

    private static String getKeyChainStore(String key, Context context) {

        return getPreferences(context).getString(key, null);
    }

    private static boolean setKeyChainStore(String key, String data, Context context) {

        // apply writes in the background but updates the in-memory values at once. A null value
        // removes the key, which logout relies on. The result is always true.
        getPreferences(context).edit().putString(key, data).apply();
        return true;
    }

    public static boolean isLoggedIn(Context context) {

        // Only the RallaVan provider counts as logged in, and only while a password is stored.
        switch (loggedInProvider(context)) {

            case LMLoginProviderRallaVan:
                return loggedInPassword(context) != null;

            default:
                return false;
        }
    }

    public static void login(@NonNull StoreUser user, String password, Context context) {

        if (user.getProvider() == LMLoginProvider.LMLoginProviderRallaVan) {
            // The password is stored trimmed and only for the RallaVan provider; other providers
            // keep whatever password was stored earlier.
            setKeyChainStore(LM_ACCOUNT_PASSWORD_KEY, password.trim(), context);
        }

        // Username and provider are written for every provider, each in its own edit, separate
        // from the password.
        setKeyChainStore(LM_ACCOUNT_USERNAME_KEY, user.getEmail(), context);
        setKeyChainStore(LM_ACCOUNT_PROVIDER_KEY, user.getProvider().id, context);
        getPreferences(context).edit().putString("lastEmail", user.getEmail()).apply();
    }

    public static String loggedInPassword(Context context) {

        return getKeyChainStore(LM_ACCOUNT_PASSWORD_KEY, context);
    }

    public static String loggedInUser(Context context) {

        return getKeyChainStore(LM_ACCOUNT_USERNAME_KEY, context);
    }

    private static StoreUser loggedInStoreUser(Context context) throws JSONException {

        final String data = getPreferences(context).getString("user", null);
        return data != null ? StoreUser.fromJson(data) : null;
    }

    public static String lastLoggedInUser(Context context) {

        return getPreferences(context).getString("lastEmail", null);
    }

    /**
     * Leaves lastEmail and the avatar files in place.
     */
    public static void logout(Context context) {
        setKeyChainStore(LM_ACCOUNT_PASSWORD_KEY, null, context);
        setKeyChainStore(LM_ACCOUNT_PROVIDER_KEY, null, context);
        setKeyChainStore(LM_ACCOUNT_USERNAME_KEY, null, context);
    }

    /**
     * Checks only that a username and a password are stored, not which provider is recorded.
     */
    public static boolean isValidRallaVanUser(Context context) {
        return loggedInUser(context) != null && loggedInPassword(context) != null;
    }

    public static LMLoginProvider loggedInProvider(Context context) {

        return LMLoginProvider.providerFromString(getKeyChainStore(LM_ACCOUNT_PROVIDER_KEY, context));
    }

    /**
     * password is an optional new password, sent as newpass only when it is non-empty. Returns
     * null when the recorded provider has no stored password, e.g. any provider other than
     * LMLoginProviderRallaVan. Otherwise the list holds the email, the provider and the stored
     * password.
     */
    public static List<NameValuePair> userParameters(Context context, String password) {

        final LMLoginProvider provider = loggedInProvider(context);

        final String pass = passwordForProvider(context, provider);

        if (pass == null) {
            return null;
        }

        final List<NameValuePair> list = new ArrayList<>();

        list.add(new BasicNameValuePair("email", loggedInUser(context)));

        list.add(new BasicNameValuePair("provider", loggedInProvider(context).id));

        list.add(new BasicNameValuePair("password", pass));

        if (password != null && password.length() > 0) {

            list.add(new BasicNameValuePair("newpass", password));
        }

        return list;
    }

    private static String passwordForProvider(Context context, LMLoginProvider provider) {
        switch (provider) {
            case LMLoginProviderRallaVan:
                return loggedInPassword(context);
            default:
                return null;
        }
    }

    public static void saveAvatar(Bitmap avatar, Context context) throws IOException {

        saveAvatar(avatar, context, false);
    }

    /**
     * A null bitmap writes nothing. Otherwise the chosen file is overwritten with a PNG, whose
     * lossless format ignores the quality of 100. An error while closing is swallowed, but a
     * failure to open the file reaches the caller as an IOException.
     */
    public static void saveAvatar(Bitmap avatar, Context context, boolean temporary) throws IOException {

        if (null == avatar) {
            return;
        }

        FileOutputStream out = null;

        try {

            out = new FileOutputStream(getAvatarFile(context, temporary));
            avatar.compress(Bitmap.CompressFormat.PNG, 100, out);

        } finally {

            if (null != out) {

                try {
                    out.close();

                } catch (IOException ignored) {
                }
            }

        }
    }

    /**
     * The files live in the cache directory, which the system may clear, so a saved avatar can
     * later be missing.
     */
    private static File getAvatarFile(Context context, boolean temporary) {

        return new File(context.getCacheDir(), temporary ? avatarTempFile : avatarFile);
    }

    public static Bitmap loadAvatar(Context context) {

        return loadAvatar(context, false);
    }

    public static Bitmap loadAvatar(Context context, boolean temporary) {

        return loadAvatarFromFile(getAvatarFile(context, temporary));
    }

    /**
     * Returns null when the file does not exist, when reading fails, or when BitmapFactory cannot
     * decode the contents.
     */
    private static Bitmap loadAvatarFromFile(File file) {

        FileInputStream in = null;

        try {

            if (!file.exists()) {
                return null;
            }

            in = new FileInputStream(file);

            return BitmapFactory.decodeStream(in);

        } catch (IOException ignored) {

        } finally {

            if (null != in) {

                try {
                    in.close();

                } catch (IOException ignored) {
                }
            }

        }

        return null;
    }

    public static void removeAvatar(Context context) {

        removeAvatar(context, false);
    }

    public static void removeAvatar(Context context, boolean temporary) {

        // The delete result is ignored, so removing a missing avatar does nothing.
        getAvatarFile(context, temporary).delete();
    }

}
