/*
 * Builds one settings screen, picked by the "category" string in the fragment's arguments, by
 * loading that category's preference XML and then attaching listeners to the entries that trigger
 * actions. A null or unmatched category leaves the screen without preferences. The "more books"
 * entry opens the store link, and the notification toggle sends the device's Firebase instance
 * token and the new on/off value to StoreUrl.storeUrlRegisterGcm on a worker thread. The store
 * screen can clear recent search suggestions after a confirmation dialog, and it can open the
 * terms page in WebViewActivity.
 */
package com.rallavan.androidtiendaalemana.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.provider.RecentSearchSuggestionProvider;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class ConfigurationFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The category names one of five screens; each case must call addPreferencesFromResource
        // before findPreference, because the keys looked up only exist once that XML is loaded.
        String key = getArguments().getString("category");
        if(key != null) {
            switch (key) {
                case "prefs_more_books":
                    addPreferencesFromResource(R.xml.prefs_more_books);
                    findPreference("prefs_more_books_clickable").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Returning true marks the click as handled, so no further default
                            // handling runs for this entry.
                            StoreUrl.openMarketUri(getActivity());
                            return true;
                        }
                    });
                    break;
                case "prefs_audio":
                    addPreferencesFromResource(R.xml.prefs_audio);
                    break;
                case "prefs_ebook":
                    addPreferencesFromResource(R.xml.prefs_ebook);
                    break;
                case "prefs_notification":
                    addPreferencesFromResource(R.xml.prefs_notification);
                    findPreference("pref_notification").setOnPreferenceChangeListener(
                            new OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue) {
                                    // The cast expects this preference to supply a Boolean; it is
                                    // held in a final local so the worker thread started later can
                                    // read it.
                                    final Boolean value = (Boolean)newValue;
                                    // Taken now, as the fragment may be detached when the token arrives.
                                    final Context context = getActivity().getApplicationContext();
                                    // The token arrives asynchronously, and only the success path
                                    // registers anything; if the lookup fails, nothing is sent for
                                    // this change.
                                    FirebaseInstanceId.getInstance().getInstanceId()
                                            .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                                @Override
                                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                                    final String token = instanceIdResult.getToken();
                                                    // The registration is a blocking network call, so it
                                                    // runs off the main thread.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The new toggle state is passed as the second
                                                            // argument, so turning the switch on sends true with
                                                            // the token and turning it off sends false.
                                                            if (value) {
                                                                StoreUrl.storeUrlRegisterGcm(token, true, context);
                                                            } else {
                                                                StoreUrl.storeUrlRegisterGcm(token, false, context);
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            });
                                    // Returning true lets the preference store the new value right
                                    // away, before the token lookup or the registration has
                                    // finished.
                                    return true;
                                }
                            }
                    );
                    break;
                case "prefs_store":
                    addPreferencesFromResource(R.xml.prefs_store);
                    findPreference("prefs_clean_search_suggestions")
                            .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    // setCancelable(false) means back presses and outside taps do
                                    // not dismiss the dialog, so the user has to answer yes or no.
                                    builder.setMessage(R.string.confirm_delete_search_suggestions)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The authority string and mode pick the suggestion
                                                    // provider whose stored queries are removed;
                                                    // clearHistory deletes every saved recent search for
                                                    // it.
                                                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                                                            getActivity().getApplicationContext(),
                                                            "com.rallavan.androidtiendaalemana.provider.suggestion",
                                                            RecentSearchSuggestionProvider.MODE);
                                                    suggestions.clearHistory();
                                                }
                                            })
                                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    return true;
                                }
                            });
                    findPreference("prefs_terms").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            // The page address comes from a string resource and is handed to
                            // WebViewActivity as the intent's data URI.
                            intent.setData(Uri.parse(getString(R.string.terms_and_legal)));
                            startActivity(intent);
                            return true;
                        }
                    });
                    break;
            }
        }
    }
}
