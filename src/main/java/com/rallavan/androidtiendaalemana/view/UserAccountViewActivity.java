/*
 * Shows and edits the signed-in store user's profile: email, names, display name, web, password,
 * birthday, gender and avatar. onStart opens an HTTP client and tryLogin either formats a user
 * already held, logs in again with the stored credentials, or opens the login screen. format fills
 * the form with isFormatting set, so the text, gender and date listeners only call changesMade for
 * the user's own edits; those edits set shouldSaveChanges and enable the save menu item. Saving
 * validates the email, may ask for the current password in a dialog, then posts a new StoreUser
 * with the avatar bitmap and finishes on success. Unsaved edits, the held user, the birthday and a
 * picked avatar survive recreation through the instance state bundle and a temporary avatar file.
 */
package com.rallavan.androidtiendaalemana.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.androidtiendaalemana.utils.UserAccountHelper;
import com.rallavan.model.StoreException;
import com.rallavan.model.StoreUser;
import com.rallavan.util.Constants;
import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.download.StoreUserPostTask;
import com.rallavan.util.download.StoreUserRequestTask;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.view.RemoteImageView;
import com.rallavan.util.view.RemoteImageViewListener;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.net.ConnectException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity to manage the user's account.
 */
public class UserAccountViewActivity extends AppCompatActivity implements TextWatcher {

    private static final String TAG = UserAccountViewActivity.class.getName();

    /**
     * Icon alpha for the disabled save item, on the 0 to 255 scale that enableSaveButton uses; 255
     * is used when enabled.
     */
    private static final int DISABLED_ALPHA = 30;

    /**
     * Day-month-year pattern used only for the birthday button label, for example 5 March 1990
     * shows as 05-03-1990.
     */
    @SuppressLint("SimpleDateFormat")
    private final DateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

    private SegmentedGroup genderControl;
    private AppCompatEditText emailTxt, firstNameTxt, lastNameTxt, displayNameTxt, webTxt, passwordTxt;
    private ViewGroup progressView;
    private AppCompatTextView progressLabel, verifyWarningView;
    private ViewGroup containerView;
    /**
     * Created in every onStart and released and nulled in every onStop; the login, save and verify
     * requests and the avatar cache clearing all use it.
     */
    private IgnitedHttp client;
    private MenuItem saveButton;
    private RemoteImageView profileImage;
    private StoreUserRequestTask userRequestTask;
    private StoreUserPostTask userPostTask;
    private AppCompatButton birthdayButton;
    private ViewGroup loginDecoration;
    private AppCompatImageView loginIcon;
    private AsyncTask<String, Void, Boolean> userVerifyTask;

    /**
     * True when the avatar should be sent as removed: no image is posted and the cached avatar
     * file is deleted on save.
     */
    private boolean removeImage;
    /**
     * Set only by changesMade once a user is shown; it gates the save item and makes
     * saveToServerAndClose post rather than just close.
     */
    private boolean shouldSaveChanges;
    /**
     * Square avatar picked from the camera or gallery; setPickedImage recycles the previous bitmap
     * whenever this is replaced.
     */
    private Bitmap pickedImage;
    /**
     * User currently shown; null means no one is logged in here, and changesMade ignores edits
     * until it is set.
     */
    private StoreUser storeUser;
    /**
     * Kept in step with the button label by setBirthdayButtonLabel and sent as is on save.
     */
    private Date birthday;
    /**
     * True only while format runs, so the setText and check calls it makes are not counted as user
     * edits.
     */
    private boolean isFormatting;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onStart's format showed the stored birthday; with unsaved edits the picked one comes back,
        // as the fields get their text back.
        long birthdayMilis = savedInstanceState.getLong("birthday");
        // getLong returns 0 when no birthday was put in the bundle, so 0 maps to no birthday;
        // shouldSaveChanges was already restored in onCreate, which runs before this.
        if (shouldSaveChanges) setBirthdayButtonLabel(birthdayMilis != 0L ? new Date(birthdayMilis) : null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys are read back in onCreate; birthday is only written when set, so a missing
        // key reads back as 0.
        savedInstanceState.putBoolean("removeImage", removeImage);
        savedInstanceState.putBoolean("shouldSaveChanges", shouldSaveChanges);
        savedInstanceState.putParcelable("storeUser", storeUser);
        if (birthday != null) savedInstanceState.putLong("birthday", birthday.getTime());

        try {
            // The picked avatar goes to a temporary file because it is not put in the bundle;
            // onCreate loads it and then deletes that file.
            UserAccountHelper.saveAvatar(pickedImage, this, true);
        } catch (IOException e) {
            if (Constants.DO_LOGGING) Log.e(TAG, "Could not save temp avatar", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new client each start, with a disk response cache and gzip, because onStop releases
        // the previous one.
        client = new IgnitedHttp(this, true);
        client.enableResponseDiskCache(this, MemoryAndDiskLruCache.DISK_CACHE_SDCARD, "rest");
        client.setGzipEncodingEnabled(true);
        tryLogin();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tasks are stopped before the client is released, so none keeps a reference to a live
        // client through this activity's fields.
        stopUserRequestTask();
        stopUserPostTask();
        stopUserVerifyTask();
        if (client != null) {
            client.release();
            client = null;
        }
        // Stops avatar load callbacks from saving a bitmap after the activity stops.
        profileImage.removeImageViewListener();
    }

    /**
     * Cancels the login request, detaches its listener and drops the reference; with a null field
     * a second call does nothing.
     */
    private void stopUserRequestTask() {
        if (userRequestTask != null) {
            userRequestTask.cancel(true);
            userRequestTask.removeListener();
            userRequestTask = null;
        }
    }

    private void stopUserPostTask() {
        if (userPostTask != null) {
            userPostTask.cancel(true);
            userPostTask.removeListener();
            userPostTask = null;
        }
    }

    /**
     * Cancelling an AsyncTask means its onPostExecute is not run, so the verify banner is not
     * touched afterwards.
     */
    private void stopUserVerifyTask() {
        if (userVerifyTask != null) {
            userVerifyTask.cancel(true);
            userVerifyTask = null;
        }
    }

    /**
     * Checks if the user is logged in.
     */
    private void tryLogin() {
        if (Constants.DO_LOGGING) Log.v(TAG, "On start trying to login...");
        if (storeUser != null) {
            // Format if there is already a user, unless the shown form holds unsaved edits (back from the camera or gallery).
            if (!shouldSaveChanges || progressView.getVisibility() != View.GONE) format(storeUser);
        } else if (UserAccountHelper.isLoggedIn(this)) {
            // Only the RallaVan provider is handled; any other stored provider is logged out,
            // which opens the login screen.
            switch (UserAccountHelper.loggedInProvider(this)) {
                case LMLoginProviderRallaVan:
                    loginRallavanUser();
                    break;

                default:
                    logout();
                    break;
            }

        } else {
            // Start login
            showLoginView(true);
        }
    }

    /**
     * Manages the Libro movil user log in.
     */
    private void loginRallavanUser() {
        // A stored account that fails the helper's check is logged out instead of being sent to
        // the server.
        if (!UserAccountHelper.isValidRallaVanUser(this)) {
            logout();
        } else {
            loginUser(UserAccountHelper.loggedInUser(this),
                    UserAccountHelper.loggedInPassword(this));
        }
    }

    /**
     * Starts the request for the login with email and password.
     */
    private void loginUser(String email, String password) {
        // Login request body: email, password and the RallaVan provider id, all taken from the
        // helper's stored values.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("provider",
                StoreUser.LMLoginProvider.LMLoginProviderRallaVan.id));
        startUserRequestTask(params);
    }

    /**
     * Starts the StoreUserRequestTask.
     *
     * @param params Parameters for the HTTP request.
     */
    private void startUserRequestTask(List<NameValuePair> params) {
        // Any earlier login request is stopped first, so only one can call format or logout.
        stopUserRequestTask();
        String urlString = StoreUrl.storeUrlWithUDIDFromRelativeUrlString(
                "store/users/login.json", params, true, this);
        userRequestTask = new StoreUserRequestTask(new StoreUserRequestTask.StoreUserRequestListener() {
            @Override
            public void onSuccess(StoreUser user) {
                // A successful login fills the form and hides the progress view through format.
                format(user);
            }

            @Override
            public void onError(StoreException exception) {
                if (Constants.DO_LOGGING) Log.e(TAG, "Login task failed", exception);
                // A failed login clears the stored account and shows the login screen, since
                // logout is called with finish false.
                logout();
            }
        }, urlString, client);
        userRequestTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure the action bar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is replaced with a close icon; onOptionsItemSelected finishes on it
            // without saving.
            actionBar.setHomeAsUpIndicator(R.drawable.action_close);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.user_account));
        }
        setContentView(R.layout.useraccount_view);

        genderControl = (SegmentedGroup) findViewById(R.id.userGender);
        genderControl.setTintColor(ContextCompat.getColor(this, R.color.tint));
        // Gender changes count as edits; format's own check calls also fire this, which is why
        // changesMade tests isFormatting.
        genderControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                changesMade();
            }
        });

        verifyWarningView = (AppCompatTextView) findViewById(R.id.verifyMail);
        verifyWarningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendVerifyEmail(v);
            }
        });

        findViewById(R.id.userClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoutButtonClicked(v);
            }
        });

        emailTxt = (AppCompatEditText) findViewById(R.id.userMail);
        // The activity watches all six text fields, so typing in any of them goes through
        // onTextChanged to changesMade.
        emailTxt.addTextChangedListener(this);

        firstNameTxt = (AppCompatEditText) findViewById(R.id.userName);
        firstNameTxt.addTextChangedListener(this);

        lastNameTxt = (AppCompatEditText) findViewById(R.id.userSurname);
        lastNameTxt.addTextChangedListener(this);

        displayNameTxt = (AppCompatEditText) findViewById(R.id.userNick);
        displayNameTxt.addTextChangedListener(this);

        webTxt = (AppCompatEditText) findViewById(R.id.userWeb);
        webTxt.addTextChangedListener(this);

        passwordTxt = (AppCompatEditText) findViewById(R.id.userPassword);
        passwordTxt.addTextChangedListener(this);

        birthdayButton  = (AppCompatButton) findViewById(R.id.userBirthday);
        birthdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBirthdayButtonClicked(v);
            }
        });

        // Tapping the avatar opens the change-avatar menu.
        profileImage = (RemoteImageView) findViewById(R.id.userAvatar);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAvatar(v);
            }
        });

        progressView = (ViewGroup) findViewById(R.id.progressView);
        progressLabel = (AppCompatTextView) findViewById(R.id.progressMsg);
        containerView = (ViewGroup) findViewById(R.id.viewContainer);
        loginDecoration = (ViewGroup) findViewById(R.id.loginIconDecoration);
        loginIcon = (AppCompatImageView) findViewById(R.id.loginIcon);

        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                containerView.getWindowVisibleDisplayFrame(r);
                float visibleHeightPx = r.bottom - r.top;
                // A visible window frame shorter than 600dp is taken as the keyboard showing. At
                // density 2.0 the limit is 1200px, so a 1000px frame hides the login decoration
                // and icon, keyboard or not.
                boolean keyboardVisible = visibleHeightPx < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, getResources().getDisplayMetrics());
                loginDecoration.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
                loginIcon.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
            }
        });
        // Initialize variables if recreating from state, else will be set to null.
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; on a fresh start these stay at false or
            // null.
            removeImage = savedInstanceState.getBoolean("removeImage");
            shouldSaveChanges = savedInstanceState.getBoolean("shouldSaveChanges");
            storeUser = savedInstanceState.getParcelable("storeUser");

            long birthdayMilis = savedInstanceState.getLong("birthday");
            if (birthdayMilis != 0L) birthday = new Date(birthdayMilis);

            // The temporary avatar is read back and its file deleted at once, so a later
            // recreation without a picked image finds none.
            pickedImage = UserAccountHelper.loadAvatar(this, true);
            UserAccountHelper.removeAvatar(this, true);
            if (pickedImage != null) {
                profileImage.setImageDrawable(new BitmapDrawable(getResources(), pickedImage));
                // The tag marks the view as showing an image, which is what makes changeAvatar
                // offer the remove item.
                profileImage.setTag("pickedImage");
            }
        }
    }

    /**
     * Formats the view to show the current user data.
     *
     * @param user The StoreUser object to be formatted.
     */
    private void format(final StoreUser user) {
        // Set before any setText below, because each setText fires onTextChanged and would
        // otherwise mark the form as changed.
        isFormatting = true;

        storeUser = user;

        emailTxt.setText(user.getEmail());
        firstNameTxt.setText(user.getFirstName());
        lastNameTxt.setText(user.getLastName());
        displayNameTxt.setText(user.getDisplayName());
        webTxt.setText(user.getWeb());
        // Each format resets the verify banner to its not-sent state before deciding whether to
        // show it.
        setVerificationSent(false);
        verifyWarningView.setVisibility(user.isVerified() ? View.GONE : View.VISIBLE);

        // Keeps a picked avatar: updateImage does not load the server image while pickedImage is
        // set.
        updateImage(user.getProfilePicture());

        setBirthdayButtonLabel(user.getBirthday());

        // Cleared first so a null or other gender value leaves neither button checked.
        genderControl.clearCheck();
        if (user.getGender() != null) {
            if (user.getGender().equals("female")) {
                genderControl.check(R.id.userWomen);
            } else if (user.getGender().equals("male")) {
                genderControl.check(R.id.userMen);
            }
        }

        // Hiding the progress view also sets the save item to the current shouldSaveChanges.
        showProgressView(false, null);

        isFormatting = false;
    }

    /**
     * Shows the default avatar if nothing is loaded or picked, then loads the server image when a
     * URL is given and no image was picked. A null URL leaves the current image and removeImage as
     * they are.
     */
    private void updateImage(String profileImageUrlString) {
        // With no loaded URL there will be no load callback, so the default is set here and the
        // avatar is marked as removed.
        if (profileImage.getImageUrl() == null && pickedImage == null) {
            // If there was no current image, just set it with defaults since there will be no callback.
            profileImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.noavatar));
            profileImage.setTag(null);
            removeImage = true;
        }

        if (profileImageUrlString != null && pickedImage == null) {
            // If there is a valid image url, then load it.
            removeImage = false;
            List<NameValuePair> parameters = new ArrayList<>();
            // The requested size is the view's layout width, so a width of 200 sends size=200.
            int profileImageSize = profileImage.getLayoutParams().width;
            parameters.add(new BasicNameValuePair("size", Integer.toString(profileImageSize)));

            // A failed load falls back to the same default avatar drawable.
            profileImage.setErrorDrawable(ContextCompat.getDrawable(this, R.drawable.noavatar));
            profileImage.loadImageFromUrl(StoreUrl.storeUrlFromRelativeUrlStringWithParams(profileImageUrlString, parameters, this),
                    true, true, true, new RemoteImageViewListener() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap, boolean didLoadFromLocalCache) {
                            try {
                                // A loaded bitmap is also written to the avatar file through the
                                // helper.
                                UserAccountHelper.saveAvatar(bitmap, UserAccountViewActivity.this);
                            } catch (IOException e) {
                                if (Constants.DO_LOGGING) Log.e(TAG, "Failed to save avatar", e);
                            }
                        }

                        @Override
                        public void onImageLoadingError() {
                            if (Constants.DO_LOGGING) Log.e(TAG, "Failed to load avatar");
                        }
                    });
        }
    }

    /**
     * Shows or hides the progress view.
     *
     * @param show  Whether to show or not the progress view.
     * @param label The label to show, can be null.
     */
    private void showProgressView(boolean show, String label) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressLabel.setText(label);

        // Save is enabled only while the progress view is hidden and there are unsaved edits;
        // showing progress always disables it.
        enableSaveButton(show ? false : shouldSaveChanges);
        enableCancelButton(show ? false : true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Home is the close icon set in onCreate, so it finishes without saving or asking.
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item is kept in a field so enableSaveButton can change it later, and it is
        // always shown in the action bar.
        saveButton = menu.add(R.string.save).setIcon(R.drawable.action_done);
        MenuItemCompat.setShowAsAction(saveButton, MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                saveAccount();
                return true;
            }
        });
        // Starts disabled; only changesMade or showProgressView with unsaved edits enables it.
        enableSaveButton(false);
        return super.onCreateOptionsMenu(menu);
    }

    private void enableSaveButton(boolean enable) {
        // The menu can be built after format or changesMade run, so calls before then do nothing.
        if (saveButton == null) return;
        saveButton.setEnabled(enable);
        // Alpha is changed on the icon as well because disabling the item alone may not dim it.
        saveButton.getIcon().setAlpha(enable ? 255 : DISABLED_ALPHA);
    }

    private void enableCancelButton(boolean enable) {
    }

    /**
     * Shows the dialog for picking the birthday.
     */
    public void onBirthdayButtonClicked(View view) {
        // Get current date settings if birthday was previously set.
        int day = 1;
        // Calendar months start at 0, so the default picker date is 1 January 1980 when no
        // birthday is set.
        int month = 0;
        int year = 1980;
        if (birthday != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(birthday);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        }

        // Theme 0 asks for the dialog's default theme; the listener's year, month and day shadow
        // the locals.
        DatePickerDialog datePickerDialog = new DatePickerDialog(UserAccountViewActivity.this, 0,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        changesMade();
                        Calendar newDate = Calendar.getInstance();
                        // The date is set at 00:00:00 local time; only the day, month and year
                        // matter, since the label shows only those.
                        newDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        setBirthdayButtonLabel(newDate.getTime());
                    }
                }, year, month, day);
        // A neutral Remove button clears the birthday, and that also counts as an edit.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changesMade();
                setBirthdayButtonLabel(null);
            }
        });
        datePickerDialog.show();
    }

    /**
     * Central edit hook for text, gender, date, camera, gallery and avatar removal. It sets
     * shouldSaveChanges only when a user is shown and format is not running; there is no path here
     * that sets it back to false.
     */
    private void changesMade() {
        // If the form is not being formatted, changes have been done by manual operations; there is
        // nothing to save until a user is shown.
        if (!isFormatting && storeUser != null) {
            shouldSaveChanges = true;
            enableSaveButton(shouldSaveChanges);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Constants.DO_LOGGING) Log.v(TAG, "On activity result...");
        // Request codes match the startActivityForResult calls in showLoginView, showCameraIntent
        // and showGalleryIntent.
        switch (requestCode) {

            case Constants.ACTIVITY_LOGIN_USER_RESULT:
                // On success the returned user is only stored; tryLogin formats a held storeUser.
                // Any other result closes this screen, since there is no account to show.
                if (resultCode == RESULT_OK) {
                    storeUser = data.getParcelableExtra("user");
                } else {
                    // If the user pressed back, abort changes and go back.
                    closeWithResult(false);
                }
                break;

            case Constants.ACTIVITY_REQUEST_CAMERA_RESULT:
                // The camera result is a bitmap in the "data" extra, since showCameraIntent passes
                // no output location; anything else is only logged.
                if (data != null) {
                    Bundle bundleCamera = data.getExtras();
                    if (bundleCamera != null && bundleCamera.get("data") != null) {
                        Object cameraImage = bundleCamera.get("data");
                        if (cameraImage instanceof Bitmap) {
                            // setPickedImage may crop and recycle the camera bitmap, so the view
                            // is given pickedImage, not cameraImage.
                            setPickedImage((Bitmap) cameraImage);
                            changesMade();
                            profileImage.setImageDrawable(new BitmapDrawable(getResources(), pickedImage));
                            profileImage.setTag("pickedImage");
                            removeImage = false;
                        } else if (Constants.DO_LOGGING)
                            Log.e(TAG, "Failed to get image from camera");
                    } else if (Constants.DO_LOGGING) Log.e(TAG, "Failed to get image from camera");
                }
                break;

            case Constants.ACTIVITY_SELECT_MEDIA_RESULT:
                // A gallery pick gives a content URI, which is decoded at full size and then
                // cropped square by setPickedImage.
                if (data != null && data.getData() != null) {
                    try {
                        setPickedImage(getMediaBitmap(data.getData()));
                        changesMade();
                        profileImage.setImageDrawable(new BitmapDrawable(getResources(), pickedImage));
                        profileImage.setTag("pickedImage");
                        removeImage = false;
                    } catch (IOException e) {
                        if (Constants.DO_LOGGING) Log.e(TAG, "Failed to get image from media", e);
                    }
                } else {
                    if (Constants.DO_LOGGING) Log.e(TAG, "Failed to get image from media");
                }
                break;
        }
    }

    private Bitmap getMediaBitmap(Uri uri) throws IOException {
        // Loads the whole image through the content resolver; an unreadable URI throws
        // IOException, which the caller logs.
        return MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
    }

    /**
     * Logs out the current user.
     */
    private void logout() {
        logout(false);
    }

    /**
     * Logs out the current user, optionally also finishing the current activity.
     *
     * @param finish Whether to finish the activity.
     */
    private void logout(boolean finish) {
        // The listener goes first so an avatar still loading is not saved for a user who is being
        // logged out.
        profileImage.removeImageViewListener();
        UserAccountHelper.logout(this);
        storeUser = null;
        // Deletes the cached avatar file along with the stored login.
        UserAccountHelper.removeAvatar(this);
        if (finish) {
            closeWithResult(true);
        } else {
            showLoginView(true);
        }
    }

    public void onLogoutButtonClicked(View view) {
        logout(true);
    }

    public void onCancelClick(View view) {
        // Cancel all changes and go back.
        closeWithResult(false);
    }

    private void saveAccount() {
        // A picked avatar replaces the cached one: the remote image cache entry is cleared and the
        // bitmap is written to the avatar file.
        if (storeUser != null && pickedImage != null) {
            profileImage.clearCache(client);

            try {
                UserAccountHelper.saveAvatar(pickedImage, this);
            } catch (IOException e) {
                if (Constants.DO_LOGGING) Log.e(TAG, "Could not save avatar image to filesystem");
            }
        }
        // The email is trimmed and lowercased before checking; the password is only trimmed.
        final String newEmail = emailTxt.getText().toString().trim().toLowerCase();
        final String newPassword = passwordTxt.getText().toString().trim();

        if (newEmail.length() == 0) {
            emailTxt.setError(getString(R.string.no_email_profile));
        } else if (!UserAccountHelper.validateEmail(newEmail)) {
            emailTxt.setError(getString(R.string.email_not_valid));
        } else {
            // The trimmed, lowercased email is compared with the held user's email, so a change of
            // case or spaces only is not a change.
            final boolean hasEmailChanged = !storeUser.getEmail().equals(newEmail);

            // If the password is not the same as the saved password, let the user type the current
            // one if invalid so the password can be changed.
            if (newPassword.length() > 0 && !newPassword.equals(UserAccountHelper.loggedInPassword(this))) {

                // A new password always needs the current one and a confirmation; the title says
                // whether the email changed as well.
                showPasswordAlertWithTitle(getString(
                        hasEmailChanged ? R.string.password_email_changed : R.string.password_changed
                ), null, true);

            } else if (hasEmailChanged) {
                // If only the email has changed, let the user confirm it.

                showPasswordAlertWithTitle(getString(R.string.email_changed), null, false);

            } else {
                // If nothing has to be confirmed, just save.

                saveToServerAndClose();
            }
        }
    }

    /**
     * Shows an AlertDialog asking for the current password.
     *
     * @param title    Title for the dialog.
     * @param message  Message for the dialog.
     * @param password Whether to show a field to confirm the new password.
     */
    private void showPasswordAlertWithTitle(String title, String message, final boolean password) {
        // Builds a dialog asking for the current password and, when password is true, a
        // confirmation of the new one. It only closes through OK after both checks pass, or by
        // cancel.
        AlertDialog.Builder passwordAlertBuilder = new AlertDialog.Builder(this);
        passwordAlertBuilder.setTitle(title).setMessage(message);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are given in dp and turned into pixels; at density 2.0 that is 40px at the sides
        // and 10px above and below.
        int marginDips = 20, verticalMarginDips = 5;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDips, metrics);
        int verticalMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalMarginDips, metrics);
        params.setMargins(marginPx, verticalMarginPx, marginPx, verticalMarginPx);

        // Password edit text, first.
        final AppCompatEditText actualPass = new AppCompatEditText(UserAccountViewActivity.this);
        // The current-password field is always shown.
        layout.addView(actualPass);
        actualPass.setHint(getString(R.string.actual_password));
        actualPass.setLayoutParams(params);
        actualPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // New password edit text with confirmation, second.
        final AppCompatEditText confirmPass = new AppCompatEditText(UserAccountViewActivity.this);
        // The confirmation field is always created but only added to the layout for a password
        // change, so its text is checked only in that case.
        if (password) {
            layout.addView(confirmPass);
            confirmPass.setHint(getString(R.string.confirm_new_password));
            confirmPass.setLayoutParams(params);
            confirmPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        passwordAlertBuilder.setView(layout);
        // The OK listener is null here because the default one would dismiss the dialog; onShow
        // installs one that can keep it open.
        passwordAlertBuilder.setCancelable(true)
                .setPositiveButton(R.string.ok, null);

        final AlertDialog passwordAlertDialog = passwordAlertBuilder.create();
        // The positive button only exists once the dialog is shown, so its click listener is
        // replaced here.
        passwordAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Check if the password is correct.
                        if (!actualPass.getText().toString().trim().equals(UserAccountHelper.loggedInPassword(UserAccountViewActivity.this))) {
                            // The entered current password is compared after trimming with the
                            // stored one; a mismatch shows an error and the dialog stays open.
                            actualPass.setError(getString(R.string.actual_password_wrong));
                        } else if (password && !confirmPass.getText().toString().trim().equals(passwordTxt.getText().toString().trim())) {
                            // Check if the passwords fields match.
                            confirmPass.setError(getString(R.string.password_not_match));
                        } else {
                            // Both checks passed, so the save starts; on success the post task's
                            // listener closes the activity.
                            saveToServerAndClose();
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        passwordAlertDialog.show();
    }

    /**
     * Resend email verification.
     */
    public void resendVerifyEmail(View view) {
        // The verify request uses the stored logged-in email, not the text in the email field.
        String urlString = StoreUrl.storeUrlWithUDIDFromRelativeUrlString(
                "store/users/verify.json",
                new BasicNameValuePair("email", UserAccountHelper.loggedInUser(this)),
                this);
        stopUserVerifyTask();
        // The banner shows as sent at once and stops being clickable, so it cannot be tapped again
        // while the request runs.
        setVerificationSent(true);
        // The task keeps this client, as onStop clears the field while it may still run.
        final IgnitedHttp client = this.client;
        userVerifyTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    // Only an HTTP 200 counts as sent; a ConnectException also counts as not sent.
                    return client.get(params[0], null, false, false, false).send().getStatusCode() == 200;
                } catch (ConnectException connectException) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // On failure the banner goes back to clickable and not sent so the user can try
                // again.
                if (!success) {
                    setVerificationSent(false);
                }
            }
        };
        userVerifyTask.execute(urlString);
    }

    /**
     * Whether the verification email was sent.
     *
     * @param sent true if sent, else false.
     */
    private void setVerificationSent(boolean sent) {
        // The banner can only be tapped while no email has been sent; colour and text follow the
        // same flag.
        verifyWarningView.setClickable(!sent);
        verifyWarningView.setBackgroundColor(ContextCompat.getColor(this,
                sent ? R.color.email_verification_sent : R.color.email_verification_not_sent));
        verifyWarningView.setText(getString(sent ? R.string.verify_email_sent : R.string.email_not_verified));
    }

    @SuppressLint("InlinedApi")
    public void changeAvatar(View v) {
        // The menu lists only what is possible: gallery if some app handles image GET_CONTENT,
        // camera if the device has one, remove if an image is tagged, and always cancel.
        final List<String> items = new ArrayList<>(4);

        final PackageManager packageManager = getPackageManager();
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        List<ResolveInfo> listGalleryApps = packageManager.queryIntentActivities(galleryIntent, 0);

        final String pickGalleryStr = getString(R.string.pick_gallery);
        if (!listGalleryApps.isEmpty()) items.add(pickGalleryStr);

        final String takePhotoStr = getString(R.string.take_photo);
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) items.add(takePhotoStr);

        final String removeStr = getString(R.string.remove);
        // Only a view with a tag, as set for a picked image, offers Remove.
        if (profileImage.getTag() != null) items.add(removeStr);

        items.add(getString(R.string.cancel));

        // Converted for setItems; the indexes of this array are the same as those of items.
        final CharSequence[] itemsArr = items.toArray(new CharSequence[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(UserAccountViewActivity.this);
        builder.setTitle(getString(R.string.change_avatar));
        builder.setItems(itemsArr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item is matched by its text, not its position, because the positions change
                // with which items were added; Cancel matches nothing and just dismisses.
                dialog.dismiss();
                // Take photo.
                if (items.get(which).equals(takePhotoStr)) {
                    // Without the camera permission it is requested first, and
                    // onRequestPermissionsResult opens the camera if it is granted.
                    if (ContextCompat.checkSelfPermission(UserAccountViewActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(UserAccountViewActivity.this,
                                new String[]{Manifest.permission.CAMERA}, Constants.REQUEST_CAMERA_PERMISSION_RESULT);
                    } else {
                        showCameraIntent();
                    }
                } else if (items.get(which).equals(pickGalleryStr)) {
                    // Pick photo from gallery.
                    if (ContextCompat.checkSelfPermission(UserAccountViewActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(UserAccountViewActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_GALLERY_PERMISSION_RESULT);
                    } else {
                        showGalleryIntent();
                    }
                } else if (items.get(which).equals(removeStr)) {
                    // Removing detaches the image listener so a load still running cannot put the
                    // old avatar back, marks the change, and clears the picked image, the user's
                    // picture and the tag.
                    profileImage.removeImageViewListener();
                    changesMade();
                    removeImage = true;
                    setPickedImage(null);
                    storeUser.setProfilePicture(null);
                    profileImage.setTag(null);
                    profileImage.setImageDrawable(ContextCompat.getDrawable(UserAccountViewActivity.this, R.drawable.noavatar));
                }
            }
        });
        builder.show();
    }

    /**
     * Takes ownership of the image: the previous pickedImage is recycled, and a non-square image
     * is center-cropped to a square.
     */
    private void setPickedImage(Bitmap image) {
        if (pickedImage != null) {
            pickedImage.recycle();
        }
        if (image == null) {
            pickedImage = null;
        } else {
            // The side is the smaller of MAX_AVATAR_SIZE and the image's shorter side; for 640x480
            // it is min(MAX_AVATAR_SIZE, 480).
            int resizeImageSize = Math.min(Constants.MAX_AVATAR_SIZE, Math.min(image.getHeight(), image.getWidth()));

            // A square image is kept at its own size, even above MAX_AVATAR_SIZE.
            if (image.getHeight() == image.getWidth()) {
                pickedImage = image;
            } else {
                // OPTIONS_RECYCLE_INPUT recycles the source bitmap, so callers must use
                // pickedImage afterwards and not the bitmap they passed in.
                pickedImage = ThumbnailUtils.extractThumbnail(image, resizeImageSize, resizeImageSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        }
    }

    private void showGalleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), Constants.ACTIVITY_SELECT_MEDIA_RESULT);
    }

    private void showCameraIntent() {
        // With no output location given, the camera returns a small bitmap in the "data" extra,
        // which onActivityResult reads.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, Constants.ACTIVITY_REQUEST_CAMERA_RESULT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.REQUEST_GALLERY_PERMISSION_RESULT:
                // One permission is requested at a time, so only the first result is checked; a
                // denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showGalleryIntent();
                }
                break;
            case Constants.REQUEST_CAMERA_PERMISSION_RESULT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCameraIntent();
                }
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any text change in the watched fields, including setText inside format, goes through
        // changesMade's isFormatting check.
        changesMade();
    }

    public void closeWithResult(boolean loggedOut) {
        // Clears the held user, flags, picked image and birthday, and empties the avatar view
        // before finishing.
        storeUser = null;
        removeImage = false;
        shouldSaveChanges = false;
        setPickedImage(null);
        birthday = null;
        profileImage.setTag(null);
        profileImage.setImageDrawable(null);

        finish();
    }

    private void startUserPostTask(StoreUser user, Bitmap image) {
        // Stops any earlier save so only one post runs at a time.
        stopUserPostTask();

        // The password is read from the field when the task starts; an empty value keeps the
        // stored password after success.
        final String newPassword = passwordTxt.getText().toString().trim();
        String urlString = StoreUrl.storeUrlWithUDIDFromRelativeUrlString("store/users/save.json",
                UserAccountHelper.userParameters(this, newPassword), true, this);
        userPostTask = new StoreUserPostTask(new StoreUserPostTask.StoreUserPostListener() {
            @Override
            public void onSuccess(StoreUser user) {
                // The saved user is stored through the helper with the new password, or the old
                // one when the field was empty, and the activity closes.
                UserAccountHelper.login(user,
                        newPassword.length() < 1 ? UserAccountHelper.loggedInPassword(UserAccountViewActivity.this) : newPassword,
                        UserAccountViewActivity.this);
                storeUser = user;
                UserAccountViewActivity.this.closeWithResult(true);
            }

            @Override
            public void onError() {
                // On failure the progress view is hidden, the edits stay, save is enabled again,
                // and a message dialog is shown.
                showProgressView(false, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(UserAccountViewActivity.this);
                builder.setMessage(getString(R.string.error_saving_profile));
                builder.create().show();
            }
        }, urlString, user, image, client);
        userPostTask.execute();
    }

    private void saveToServerAndClose() {
        // Without unsaved edits nothing is posted and the activity just closes.
        if (shouldSaveChanges) {
            showProgressView(true, getString(R.string.saving_user_profile));
            // The posted user is built fresh from the form; only the server id and the provider
            // come from the held user.
            final StoreUser user = new StoreUser();

            user.setServerId(storeUser.getServerId());
            int genderId = genderControl.getCheckedRadioButtonId();
            // With neither gender button checked, no gender is set on the posted user.
            switch (genderId) {
                case R.id.userMen:
                    user.setGender("male");
                    break;
                case R.id.userWomen:
                    user.setGender("female");
                    break;
            }
            user.setEmail(emailTxt.getText().toString());
            user.setFirstName(firstNameTxt.getText().toString());
            user.setLastName(lastNameTxt.getText().toString());
            user.setDisplayName(displayNameTxt.getText().toString());
            user.setWeb(webTxt.getText().toString());
            user.setBirthday(birthday);
            user.setProvider(storeUser.getProvider());

            Bitmap image = null;
            // A removed avatar deletes the cached file and posts no image; otherwise the bitmap
            // currently shown in the avatar view is sent.
            if (removeImage) {
                UserAccountHelper.removeAvatar(this);
            } else {
                image = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
            }
            startUserPostTask(user, image);
        } else {
            closeWithResult(false);
        }
    }

    /**
     * Starts the login activity.
     */
    private void showLoginView(boolean finish) {
        Intent intent = new Intent();
        intent.setClass(this, UserLoginViewActivity.class);
        // The result comes back to onActivityResult as ACTIVITY_LOGIN_USER_RESULT.
        startActivityForResult(intent, Constants.ACTIVITY_LOGIN_USER_RESULT);
    }

    private void setBirthdayButtonLabel(Date date) {
        // Both the field and the label are set here, so any change to one changes the other; null
        // shows only the word for birthday.
        birthday = date;
        if (date == null) {
            birthdayButton.setText(getString(R.string.birthday));
        } else {
            // Two lines: the birthday text, then the date, for example 05-03-1990.
            birthdayButton.setText(String.format("%s\n%s", getString(R.string.birthday), dateFormatter.format(birthday)));
        }
    }
}
