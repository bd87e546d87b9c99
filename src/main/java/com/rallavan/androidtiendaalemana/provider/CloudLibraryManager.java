/*
 * Synchronizes a logged-in user's book library with the server in two chained requests. A login
 * request first confirms the user is verified. Only then is a sync post sent, whose returned books
 * are each installed through IabHelper with an unsigned free receipt. Only users of the RallaVan
 * login provider are synced. The single shared instance keeps at most one task of each kind, and a
 * new sync cancels and detaches any earlier ones before starting. removeUserSyncedBooks deletes
 * books tagged with a given sync source through LibraryManager.
 */
package com.rallavan.androidtiendaalemana.provider;

import android.content.Context;
import android.util.Log;

import com.rallavan.androidtiendaalemana.utils.IabHelper;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.androidtiendaalemana.utils.UserAccountHelper;
import com.rallavan.model.StoreBook;
import com.rallavan.model.StoreException;
import com.rallavan.model.StoreUser;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;
import com.rallavan.util.download.StoreUserBooksPostTask;
import com.rallavan.util.download.StoreUserRequestTask;

import java.util.List;

import org.json.JSONException;

public final class CloudLibraryManager {
    private static final String TAG = CloudLibraryManager.class.getName();

    /**
     * Created lazily; getInstance is synchronized so concurrent first calls still share one
     * instance.
     */
    private static CloudLibraryManager instance;

    private CloudLibraryManager() {
    }

    public synchronized static CloudLibraryManager getInstance() {
        if (CloudLibraryManager.instance == null) {
            CloudLibraryManager.instance = new CloudLibraryManager();
        }
        return CloudLibraryManager.instance;
    }

    /**
     * The running tasks are kept so a later sync can cancel them before starting new ones.
     */
    private StoreUserRequestTask userRequestTask;
    private StoreUserBooksPostTask userBooksPostTask;

    private void stopUserRequestTask() {
        if (userRequestTask != null) {
            // Both cancelling the task and removing its listener are done, and the field is
            // cleared so a second stop does nothing.
            userRequestTask.cancel(true);
            userRequestTask.removeListener();
            userRequestTask = null;
        }
    }

    private void stopUserBooksPostTask() {
        if (userBooksPostTask != null) {
            userBooksPostTask.cancel(true);
            userBooksPostTask.removeListener();
            userBooksPostTask = null;
        }
    }

    public synchronized void syncBooksWithServer(final Context context) {
        // Logged-out users are skipped without any request.
        if (!UserAccountHelper.isLoggedIn(context)) return;

        // Only accounts of the RallaVan provider are synchronized
        if (UserAccountHelper.loggedInProvider(context) != StoreUser.LMLoginProvider.LMLoginProviderRallaVan) {
            return;
        }

        // Both tasks are stopped before a new login request, so repeated calls don't leave two
        // syncs running side by side.
        stopUserRequestTask();
        stopUserBooksPostTask();

        String url = StoreUrl.storeUrlWithUDIDFromRelativeUrlString(
                "store/users/login.json",
                UserAccountHelper.userParameters(context, null),
                true,
                context);

        StoreUserRequestTask.StoreUserRequestListener taskListener = new StoreUserRequestTask.StoreUserRequestListener() {
            @Override
            public void onSuccess(StoreUser storeUser) {
                // Unverified users get no book sync; the login step only gates the second request.
                if (storeUser.isVerified()) {
                    startBookSync(context);
                } else {
                    if (Constants.DO_LOGGING) Log.i(TAG, "User not verified, cancel syncBooksWithServer");
                }
            }

            @Override
            public void onError(StoreException e) {
                if (Constants.DO_LOGGING) Log.e(TAG, "user request task syncBooksWithServer failed", e);
            }
        };

        // execute returns the AsyncTask type, hence the cast back to keep the reference for
        // stopUserRequestTask.
        this.userRequestTask = (StoreUserRequestTask) new StoreUserRequestTask(taskListener, url, null).execute(context);
    }

    private void startBookSync(final Context context) {
        // Any earlier sync post is cancelled first so only the newest result installs books.
        stopUserBooksPostTask();
        String url = StoreUrl.storeUrlWithUDIDFromRelativeUrlString(
                "store/users/sync.json",
                UserAccountHelper.userParameters(context, null),
                true,
                context);

        StoreUserBooksPostTask.StoreUserBooksPostListener taskListener = new StoreUserBooksPostTask.StoreUserBooksPostListener() {
            @Override
            public void onSuccess(List<StoreBook> books) {
                try {
                    // The try wraps the whole loop, so a JSONException on one book also skips
                    // every book after it.
                    installRemoteBooks(context, books);
                } catch (JSONException e) {
                    if (Constants.DO_LOGGING) Log.e(TAG, "syncBooksWithServer failed", e);
                }
            }

            @Override
            public void onError() {
                if (Constants.DO_LOGGING) Log.e(TAG, "user books post task syncBooksWithServer failed");
            }
        };

        this.userBooksPostTask = (StoreUserBooksPostTask) new StoreUserBooksPostTask(taskListener, url).execute(context);
    }

    private void installRemoteBooks(Context context, List<StoreBook> books) throws JSONException {
        for (StoreBook book : books) {
            // Each remote book is installed by passing a locally built free receipt for its
            // repository id to IabHelper.
            IabHelper.purchaseResponseAsync(context.getApplicationContext(), AndroidUtils.createUnsignedFreeReceipt(context, book.getRepositoryId()), true, null, true, true);
        }
    }

    public void removeUserSyncedBooks(Context context, String loginProvider) {
        LibraryManager.deleteBooksWithSyncSource(context, loginProvider);
    }
}
