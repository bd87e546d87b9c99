/*
 * Static helpers for the store app: null-aware JSON string reads, proxy lookup that depends on API
 * level, activity and external-folder checks, HMAC-SHA1 signatures, building a signed free-book
 * receipt, device ids and text height measurement. The installation UUID is created once, stored
 * in a file under the app's internal files directory and cached in sID. getUUID and recreateUUID
 * are synchronized on the class so the cache and the file change together.
 * createUnsignedFreeReceipt ties several of these together: it takes a nonce from the UUID, signs
 * it with createBookSignature, and uses storeFolderId as the expected id.
 */
package com.rallavan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Proxy;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.rallavan.model.PurchaseReceipt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidUtils {

    private static final String TAG = AndroidUtils.class.getName();
    private static final String ENCODING = "UTF-8";
    private static final String MAC_ALGORITHM = "HmacSHA1";

    /**
     * File name, inside the app's internal files directory, that holds the installation UUID.
     */
    private static final String INSTALLATION = "ID";
    /**
     * Cached UUID text; null means it has not been read yet or was just cleared by recreateUUID.
     */
    private static String sID = null;

    private AndroidUtils() {
    }

    /**
     * Returns null for a missing key, a JSON null, or the literal text "null"; any other value is
     * returned as its string form.
     */
    public static String optString(JSONObject jsonObject, String key) {
        if (jsonObject.isNull(key)) return null;
        String answer = jsonObject.optString(key, null);
        return answer == null || answer.equals("null") ? null : answer;
    }

    /**
     * Same null handling as optString, but reads through getString, which can throw JSONException
     * where optString would fall back to null.
     */
    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject.isNull(key)) return null;
        String answer = jsonObject.getString(key);
        return answer == null || answer.equals("null") ? null : answer;
    }

    public static String getProxyHost(Context context) {
        // From API 14 the proxy is read from system properties; older versions ask
        // android.net.Proxy and fall back to its default host when none is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return System.getProperty("http.proxyHost");
        } else {
            String host = Proxy.getHost(context);
            return host == null ? Proxy.getDefaultHost() : host;
        }
    }

    public static int getProxyPort(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            String portStr = System.getProperty("http.proxyPort");
            // A missing property is parsed as "-1", so callers get -1 when no proxy port is
            // configured.
            return Integer.parseInt(portStr != null ? portStr : "-1");
        } else {
            int port = Proxy.getPort(context);
            return port == -1 ? Proxy.getDefaultPort() : port;
        }
    }

    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        final List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity can handle the action with MATCH_DEFAULT_ONLY.
        return list.size() > 0;
    }

    /**
     * Returns the store specific folder inside the application's external files directory.
     *
     * @param context Android context
     * @return External file in store folder, or null if external storage is not available
     */
    @Nullable
    public static File getExternalStoreFilesDir(Context context) {
        File externalFilesDir = getExternalFilesDir(context);
        if (externalFilesDir == null) return null;
        // Only builds the File path; the folder is not created here.
        return new File(externalFilesDir, storeFolderId());
    }

    @Nullable
    private static File getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Returns the store specific folder inside the application's external cache directory.
     *
     * @param context Android context
     * @return External file in store folder, or null if external storage is not available
     */
    @Nullable
    public static File getExternalStoreCacheDir(Context context) {
        final File externalCacheDir = getExternalCacheDir(context);
        if (externalCacheDir == null) return null;
        return new File(externalCacheDir, storeFolderId());
    }

    @Nullable
    private static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    private static String getExternalApplicationDir(Context context) {
        // Builds the path text from the storage root, without checking whether external storage is
        // mounted.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" +
                context.getApplicationContext().getPackageName();
    }

    /**
     * Computes an HMAC-SHA1 of the UTF-8 data with the UTF-8 key and returns the Base64 text as
     * bytes. Checked exceptions are rethrown unchecked.
     */
    private static byte[] createSignature(String data, String key) {
        try {
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(ENCODING), MAC_ALGORITHM);
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(data.getBytes(ENCODING));
            return Base64.encodeBytes(rawHmac);
        } catch (NoSuchAlgorithmException | InvalidKeyException | IllegalStateException |
                UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String createStringSignature(String data, String key) {
        try {
            // Base64 output is plain ASCII, so decoding it as UTF-8 gives the same characters.
            return new String(createSignature(data, key), ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String createBookSignature(String bookId, String nonce,
                                             String expectedAwesomeId) {
        // The signed message joins the parts with "#" and an apostrophe: bookId "b1", nonce "42"
        // and id "x" give "b1#42'x".
        return createStringSignature(bookId + "#" + nonce + "'" + expectedAwesomeId, "SIGNATURE_KEY_PLACEHOLDER");
    }

    public static byte[] createUnsignedFreeReceipt(Context context, String bookId) throws JSONException {
        // The same nonce goes into the receipt body and into the signature, so the two can be
        // checked against each other.
        long nonce = getLongUUID(context);
        JSONObject receiptsJsonObject = new JSONObject();
        receiptsJsonObject.put("nonce", nonce);

        JSONArray orders = new JSONArray();

        PurchaseReceipt receipt = new PurchaseReceipt(PurchaseReceipt.PurchaseState.PURCHASED,
                null, bookId, null,
                System.currentTimeMillis(), null, false, null, "com.rallavan.androidtiendaalemana");
        orders.put(receipt.toJSONObject());
        receiptsJsonObject.put("orders", orders);

        JSONObject data = new JSONObject();

        // The receipts object is stored as a JSON string inside data, not as a nested object.
        data.put("receipts", receiptsJsonObject.toString());
        data.put("signature", createBookSignature(bookId, Long.toString(nonce), storeFolderId()));
        try {
            return data.toString().getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Falls back to "0" when ANDROID_ID is null or empty.
     */
    public static String getUdid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) androidId = "0";
        return androidId;
    }

    /**
     * BigInteger.longValue keeps the low 64 bits, so "ffffffffffffffff" becomes -1, and the "0"
     * fallback becomes 0.
     */
    public static long getUdidAsLong(Context context) {
        // The hex id may use all 64 bits, which Long.valueOf cannot parse
        return new BigInteger(getUdid(context), 16).longValue();
    }

    /**
     * Reads the installation UUID as long. If the stored UUID cannot be parsed,
     * a new one is created.
     *
     * @param context Android context
     * @return a long representing this application UUID
     */
    public static long getLongUUID(Context context) {
        // Only the low 64 bits of the UUID are used. If the stored text does not parse, the file
        // is recreated once; a failure on that second try propagates.
        try {
            return UUID.fromString(getUUID(context)).getLeastSignificantBits();
        } catch (IllegalArgumentException e) {
            if (Constants.DO_LOGGING) Log.e(TAG,
                    "Failed getting unique installation UUID, trying to create a new one");
            return UUID.fromString(recreateUUID(context)).getLeastSignificantBits();
        }
    }

    /**
     * Deletes the installation file and creates a new UUID.
     *
     * @param context Android context
     * @return a String representing the new application UUID
     */
    public synchronized static String recreateUUID(Context context) {
        // The cache is cleared before the file is deleted, so the following getUUID cannot return
        // the old value.
        sID = null;
        File installation = new File(context.getFilesDir(), INSTALLATION);
        if (installation.exists()) installation.delete();
        return getUUID(context);
    }

    /**
     * Reads the UUID stored in the installation file, creating the file if it
     * does not exist. It can be used to identify a unique installation.
     *
     * @param context Android context
     * @return a String representing this application UUID
     */
    public synchronized static String getUUID(Context context) {
        // The file is read only on the first call or after recreateUUID; any I/O error is rethrown
        // unchecked.
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file, as long as it is, with the platform default charset.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // Writes the standard 36-character UUID text with no newline, so reading it back parses
        // directly.
        out.write(UUID.randomUUID().toString().getBytes());
        out.close();
    }

    /**
     * Estimates the wrapped height: breakText takes as many characters as fit in the width,
     * without looking for word boundaries, and each pass counts one line. With 25 characters and
     * 10 fitting per line, the passes take 10, 10 and 5, which gives 3 lines. Empty text gives 0.
     */
    public static int getTextHeight(String text, float width, float textSize, Typeface typeface) {
        int textHeight;
        int textLength = text.length();
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
                | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
        int lineCount = 0;
        int i = 0;
        while (i < textLength) {
            // At least one character per line, so a width narrower than a character still ends.
            i += Math.max(1, textPaint.breakText(text, i, textLength, true, width, null));
            lineCount++;
        }

        Rect bounds = new Rect();
        // "Py" has both a tall capital and a descender, so its bounds give one full line height.
        String oneLineString = "Py";
        textPaint.getTextBounds(oneLineString, 0, oneLineString.length(), bounds);
        textHeight = bounds.height();
        return lineCount * textHeight;
    }

    /**
     * A fixed name used both as the store subfolder and as the expected id signed into free
     * receipts.
     */
    private static String storeFolderId() {
        return "androidtiendaalemana";
    }
}
