/*
 * Builds URLs for the store server and opens URIs from the app. Every URL builder funnels into
 * storeUrlFromRelativeUrlStringWithParams, which joins Constants.BASE_URI, the relative path and a
 * query string. That query holds the caller's parameters followed by device, locale, app-version
 * and time-zone parameters from getCommonParameters. The verify and notification helpers use these
 * URLs for POST requests with raw byte bodies. openUri handles its own scheme inside the app and
 * passes other URIs to the system, while openMarketUri opens a store link with a web fallback.
 */
package com.rallavan.androidtiendaalemana.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.view.BookDetailsFragment;
import com.rallavan.model.StoreBook;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpRequest;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StoreUrl {

    private final static String TAG = StoreUrl.class.getName();

    private StoreUrl() {
    }

    /**
     * Only the lmandroidtiendaalemana scheme is handled in-app; any other uri is handed to an
     * app that can view it.
     */
    public static void openUri(Context context, final Bundle bundle,
                               final String uri) {

        // A null uri is ignored, as are own-scheme URIs with no path and paths other than
        // /bookDetail.
        if (uri == null) {
            return;
        }

        final Uri parsedUri = Uri.parse(uri);
        final String scheme = parsedUri.getScheme();

        // The scheme check ignores case, and a URI with no scheme also goes to ACTION_VIEW; when
        // no activity can handle it, the failure is only logged.
        if (scheme == null || !scheme.equalsIgnoreCase("lmandroidtiendaalemana")) {
            try {

                context.startActivity(new Intent(Intent.ACTION_VIEW, parsedUri));

            } catch (ActivityNotFoundException e) {
                if (Constants.DO_LOGGING)
                    Log.i(TAG, "Could not open activity for url " + parsedUri);
            }
            return;
        }

        final String path = parsedUri.getPath();

        if (path == null) {
            return;
        }
        if (path.equalsIgnoreCase("/bookDetail")) {

            final String query = parsedUri.getQuery();
            if (query != null) {
                Intent intent = new Intent();
                intent.setClass(context, BookDetailsFragment.BookDetailsActivity.class);
                intent.putExtra("item", query);
                intent.putExtras(bundle);
                context.startActivity(intent);

            }

        } else if (path.equalsIgnoreCase("/author") ||
                path.equalsIgnoreCase("/customList") ||
                path.equalsIgnoreCase("/category") ||
                path.equalsIgnoreCase("/purchase") ||
                path.equalsIgnoreCase("/exists") ||
                path.equalsIgnoreCase("/import") ||
                path.equalsIgnoreCase("/importpackage") ||
                path.equalsIgnoreCase("/check")) {

            // Known paths that have no action here.
        }

    }

    public static void openMarketUri(Context context) {


        try {

            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.CHAPTER_TABLE_BANNER_LINK)));

        } catch (ActivityNotFoundException e) {

            // The fallback runs only when no app handles the first link. With no web link a toast
            // shows instead, and the web-link startActivity has no catch, so its own
            // ActivityNotFoundException reaches the caller.
            if (Constants.CHAPTER_TABLE_BANNER_WEB_LINK == null) {

                Toast.makeText(context, context.getString(R.string.missing_market), Toast.LENGTH_LONG).show();

            } else {

                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.CHAPTER_TABLE_BANNER_WEB_LINK)));
            }
        }

    }

    /**
     * Wraps the single pair in a fresh list with isVersionWithDash false, so no platform pair is
     * added.
     */
    public static String storeUrlWithUDIDFromRelativeUrlString(String relative,
                                                               NameValuePair params, Context context) {
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        paramsList.add(params);
        return storeUrlWithUDIDFromRelativeUrlString(relative, paramsList,
                false, context);
    }

    public static String storeUrlWithUDIDFromRelativeUrlString(String relative,
                                                               List<NameValuePair> paramsList,
                                                               boolean isVersionWithDash, Context context) {

        // This appends to the caller's list, so with true the list must be mutable and gains a
        // platform pair on each call. udid and the other shared pairs come from
        // getCommonParameters for every builder.
        if (isVersionWithDash)
            paramsList
                    .add(new BasicNameValuePair("platform", Constants.PLATFORM
                            .name()));

        return storeUrlFromRelativeUrlStringWithParams(relative, paramsList,
                context);
    }

    public static String getChapterAudioUri(Context context,
                                            String fileName, StoreBook item) {
        // Example: with platform name P, repository id R and file a.mp3, the path is
        // store/purchase/P/R/download/audios/a.mp3 and the query starts with free=true or
        // free=false. Locale.US keeps the formatting independent of the device locale, and the
        // file name goes into the path as given.
        return storeUrlFromRelativeUrlStringWithParam(String.format(Locale.US,
                "store/purchase/%s/%s/%s", Constants.PLATFORM.name(),
                item.getRepositoryId(), String.format(Locale.US,
                        "download/audios/%s", fileName)),
                new BasicNameValuePair("free", Boolean.toString(item.isFree())),
                context);
    }

    public static String getChapterTextUri(Context context, int chapter,
                                           StoreBook item) {
        // Same layout as the audio URL with the chapter number as the last segment, e.g. chapter 3
        // gives download/text/3.
        return storeUrlFromRelativeUrlStringWithParam(String.format(Locale.US,
                "store/purchase/%s/%s/%s", Constants.PLATFORM.name(),
                item.getRepositoryId(), String.format(Locale.US,
                        "download/text/%d", chapter)),
                new BasicNameValuePair("free", Boolean.toString(item.isFree())),
                context);
    }

    public static String storeUrlFromRelativeUrlString(String relative,
                                                       Context context) {
        // With null parameters the query holds only the common parameters.
        return storeUrlFromRelativeUrlStringWithParams(relative, null, context);
    }


    public static String storeUrlFromRelativeUrlStringWithParam(String relative,
                                                                NameValuePair param, Context context) {
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(param);
        return storeUrlFromRelativeUrlStringWithParams(relative, parameters,
                context);
    }

    public static String storeUrlFromRelativeUrlStringWithParams(String relative,
                                                                 List<NameValuePair> params, Context context) {
        // Only one leading slash is removed, so /store/x and store/x give the same URL. The result
        // always has a ? because the common parameters are never empty.
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return Constants.BASE_URI + relative + "?" + getCommonParameters(params, context);
    }

    private static String getCommonParameters(List<NameValuePair> nvps, Context context) {
        // The caller's pairs are copied first, so the passed list is left unchanged and its pairs
        // come before the shared ones in the query.
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (nvps != null) {
            params.addAll(nvps);
        }

        Locale locale = Locale.getDefault();

        TimeZone timeZone = TimeZone.getDefault();

        params.add(new BasicNameValuePair("shop", "androidtiendaalemana"));
        params.add(new BasicNameValuePair("udid", Long.toString(AndroidUtils.getLongUUID(context))));
        params.add(new BasicNameValuePair("model", Build.MODEL));
        params.add(new BasicNameValuePair("os", Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("name", Build.USER));
        params.add(new BasicNameValuePair("country", locale.getCountry()));
        params.add(new BasicNameValuePair("lang", locale.getLanguage()));
        params.add(new BasicNameValuePair("v", "2"));
        try {

            // If the package lookup fails, version and vcode are both sent as 0 rather than
            // failing the URL.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.add(new BasicNameValuePair("version", packageInfo.versionName));
            params.add(new BasicNameValuePair("vcode", Integer.toString(packageInfo.versionCode)));

        } catch (Exception e) {

            params.add(new BasicNameValuePair("version", Integer.toString(0)));
            params.add(new BasicNameValuePair("vcode", Integer.toString(0)));
        }

        params.add(new BasicNameValuePair("tz", timeZone.getDisplayName(Locale.ENGLISH)));
        // The raw offset in milliseconds is converted to seconds and leaves out daylight saving,
        // e.g. a zone one hour ahead of GMT gives 3600000 / 1000 = 3600.
        params.add(new BasicNameValuePair("gmt", Integer.toString(timeZone.getRawOffset() / 1000)));
        params.add(new BasicNameValuePair("test", Boolean.toString(Constants.IS_TEST)));

        // Form-encodes every name and value as UTF-8 and joins the pairs with &.
        return URLEncodedUtils.format(params, "UTF-8");
    }


    /**
     * Only builds the POST request; the caller sends it and manages the IgnitedHttp instance.
     */
    public static IgnitedHttpRequest storeUrlVerifyRequestForProducts(
            IgnitedHttp http, byte[] products, boolean isFree, Context ctx) {

        ByteArrayEntity body = new ByteArrayEntity(products);
        body.setContentType("application/octet-stream");
        String url = StoreUrl.storeUrlFromRelativeUrlStringWithParam(String.format(
                Locale.US, "store/purchase/%s/verify.json",
                Constants.PLATFORM.name()), new BasicNameValuePair("free", Boolean.toString(isFree)), ctx);
        return http.post(url, body);
    }

    /**
     * Posts the data to the register or unregister path with its own IgnitedHttp, which the
     * finally block releases on every path. Only status 200 counts as success; any other status or
     * any thrown error, such as null data, returns false.
     */
    public static boolean storeUrlRegisterGcm(String base64Data,
                                              boolean isRegister, Context ctx) {
        IgnitedHttp http = null;
        try {
            http = new IgnitedHttp(ctx, true);

            ByteArrayEntity body = new ByteArrayEntity(base64Data.getBytes("UTF-8"));
            body.setContentType("application/octet-stream");
            String url = storeUrlFromRelativeUrlString(String.format(
                    Locale.US,
                    isRegister ? "store/notification/%s/register.xml"
                            : "store/notification/%s/unregister.xml", Constants.PLATFORM.name()), ctx);
            IgnitedHttpResponse response = http.post(url, body).send();
            if (response.getStatusCode() != 200) {
                if (Constants.DO_LOGGING)
                    Log.w("StoreUrl", "Failed to register/unregister GCM with server"
                            + " error " + response.getStatusCode());
                return false;
            }
            return true;
        } catch (Throwable t) {
            if (Constants.DO_LOGGING)
                Log.w("StoreUrl", "Failed to register/unregister GCM", t);
            return false;
        } finally {
            if (http != null) {
                http.release();
            }

        }
    }

}
