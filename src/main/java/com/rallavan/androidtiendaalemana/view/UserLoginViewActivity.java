/*
 * Lets the user log in, register or ask for a password reset from one form, sending each request
 * through an IgnitedHttp client that exists from onStart to onStop. The login, register and
 * restore buttons check the trimmed email first; login and register also need a password. If the
 * email differs from the last logged-in user, a confirmation dialog runs first, and that user's
 * synced books are removed on a background thread before the request. Login and register both go
 * through requestUser to a StoreUserRequestTask, whose listener calls loginSuccess or loginFailed.
 * startLoading locks the form while a request runs. On success the user is saved, a book sync
 * starts, and the activity finishes with RESULT_OK and the user in the "user" extra.
 */
package com.rallavan.androidtiendaalemana.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.provider.CloudLibraryManager;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.androidtiendaalemana.utils.UserAccountHelper;
import com.rallavan.model.StoreException;
import com.rallavan.model.StoreUser;
import com.rallavan.util.Constants;
import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.download.StoreUserRequestTask;
import com.rallavan.util.http.IgnitedHttp;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class UserLoginViewActivity extends AppCompatActivity {

	private static final String TAG = UserLoginViewActivity.class.getName();

	/**
	 * At most one login or register request is kept; starting another cancels this one first and
	 * detaches its listener.
	 */
	private StoreUserRequestTask userRequestTask;
	/**
	 * The password reset request, cancelled and cleared by stopUserRestoreTask whenever a new
	 * reset starts or the activity stops.
	 */
	private AsyncTask<String, Void, Boolean> userRestoreTask;

	/**
	 * Exists only between onStart and onStop; a request task started outside that window makes its
	 * own client.
	 */
	private IgnitedHttp client;

	/**
	 * Source of the credentials; loginSuccess reads the password field again when it saves the
	 * account, so its text must still be in place then.
	 */
	private AppCompatEditText emailTxt, passwordTxt;
	/**
	 * Shared status line that shows both errors and the reset confirmation, with its colour set
	 * for each message.
	 */
	private AppCompatTextView errorMsg;
	private AppCompatButton loginBtn;
	private AppCompatButton registerBtn;
	private AppCompatButton restoreBtn;

	private ProgressBar progressBar;

	private ViewGroup containerView;
	/**
	 * These decoration views are hidden by the layout listener in onCreate when the visible window
	 * is short.
	 */
	private ViewGroup loginDecoration;
	private AppCompatImageView loginIcon;

	private AppCompatImageView loginExplain;
	private AppCompatTextView loginExplainLabel;

	@Override
	public void onStart() {
		super.onStart();

		// Setup Ignited
		client = new IgnitedHttp(this, true);
		// Responses are cached on disk under "rest", and gzip is turned on for every request made
		// while the activity is started.
		client.enableResponseDiskCache(this, MemoryAndDiskLruCache.DISK_CACHE_SDCARD, "rest");
		client.setGzipEncodingEnabled(true);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Tasks are stopped before the client is released because they may still be using it.
		stopUserRequestTask();
		stopUserRestoreTask();
		// A stopped request never reports back, so the form is enabled again for a new try.
		startLoading(false);

		// Clean up Ignited
		if (client != null) {
			client.release();
			client = null;
		}
	}

	/**
	 * Builds the login.json or register.json URL from the form parameters and runs a
	 * StoreUserRequestTask. Any earlier task is cancelled first, so only the newest request can
	 * reach loginSuccess or loginFailed.
	 */
	private void startUserRequestTask(List<NameValuePair> params, boolean register) {
		// Stop previous
		stopUserRequestTask();

		// Start new task
		String url = StoreUrl.storeUrlWithUDIDFromRelativeUrlString(register ? "store/users/register.json" : "store/users/login.json", params, true, this);

		userRequestTask = new StoreUserRequestTask(new StoreUserRequestTask.StoreUserRequestListener() {

			@Override
			public void onSuccess(StoreUser user) {
				loginSuccess(user);
			}

			@Override
			public void onError(StoreException e) {
				if (Constants.DO_LOGGING) Log.e(TAG, "Login task failed", e);
				loginFailed(e);
			}

		}, url, client);

		// With no client (started after onStop) the task makes its own from this context.
		userRequestTask.execute(this);
	}

	/**
	 * Cancels with interruption and detaches the listener, so a response that was already in
	 * flight does not update the form or finish the activity.
	 */
	private void stopUserRequestTask() {
		if (userRequestTask != null) {
			userRequestTask.cancel(true);
			userRequestTask.removeListener();
			userRequestTask = null;
		}
	}

	private void stopUserRestoreTask() {
		if (userRestoreTask != null) {
			userRestoreTask.cancel(true);
			userRestoreTask = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The close icon takes the place of the up arrow; pressing it is handled in
        // onOptionsItemSelected as a cancel.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.action_close);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
		    actionBar.setTitle(getString(R.string.user_account));
        }

		setContentView(R.layout.user_login);

		errorMsg = (AppCompatTextView)findViewById(R.id.errorMessage);
		// INVISIBLE rather than GONE keeps the message's space, so the form does not shift when an
		// error appears.
		errorMsg.setVisibility(View.INVISIBLE);

		emailTxt = (AppCompatEditText)findViewById(R.id.userLogin);
		passwordTxt = (AppCompatEditText)findViewById(R.id.userPassword);

		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		loginBtn = (AppCompatButton)findViewById(R.id.buttonLogin);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onLoginClick(view);
			}

		});

		registerBtn = (AppCompatButton)findViewById(R.id.buttonRegister);
		registerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onRegisterClick(view);
			}

		});

		restoreBtn = (AppCompatButton)findViewById(R.id.buttonForgotPassword);
		restoreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onRestorePasswordClick(view);
			}

		});

		findViewById(R.id.buttonUseTerms).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onUserTermsClick(view);
			}

		});
        containerView = (ViewGroup) findViewById(R.id.viewContainer);
        loginDecoration = (ViewGroup) findViewById(R.id.loginIconDecoration);
        loginIcon = (AppCompatImageView) findViewById(R.id.loginIcon);

        loginExplain = (AppCompatImageView)findViewById(R.id.loginExplainIcon);
		loginExplainLabel = (AppCompatTextView)findViewById(R.id.loginExplainLabel);

        // Runs on every layout pass, including when the soft keyboard shrinks the visible frame,
        // so decoration comes and goes with the space left for the form.
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                containerView.getWindowVisibleDisplayFrame(r);

                float contentHeight = r.bottom - r.top;
                // The dp thresholds are converted to pixels for this screen. At density 2.0 the
                // limits are 1000px and 900px: a 950px frame hides the explanation but keeps the
                // icon, and an 850px frame hides both.
                boolean hideExplanation = contentHeight < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, getResources().getDisplayMetrics());
                boolean hideLoginIcon = (r.bottom - r.top) < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 450, getResources().getDisplayMetrics());
                loginDecoration.setVisibility(hideLoginIcon ? View.GONE : View.VISIBLE);
                loginIcon.setVisibility(hideLoginIcon ? View.GONE : View.VISIBLE);
				loginExplain.setVisibility(hideExplanation ? View.GONE : View.VISIBLE);
				loginExplainLabel.setVisibility(hideExplanation ? View.GONE : View.VISIBLE);
            }
        });
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Closing from the action bar reports RESULT_CANCELED with an empty intent, so the caller
        // gets no user.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showErrorMessage(String message) {
        showErrorMessage(message, R.color.error_text_color);
    }

    /**
     * Every message clears the password field, including the reset confirmation. The color
     * argument is a colour resource id that is resolved here.
     */
    private void showErrorMessage(String message, int color) {
        errorMsg.setTextColor(ContextCompat.getColor(this, color));
        passwordTxt.setText(null);
        errorMsg.setText(message);
        errorMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the progress bar and the enabled state of the inputs and the three action buttons
     * together. The terms button is not touched.
     */
    private void startLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        loginBtn.setEnabled(!show);
        registerBtn.setEnabled(!show);
        restoreBtn.setEnabled(!show);
        emailTxt.setEnabled(!show);
        passwordTxt.setEnabled(!show);
    }

	public void onUserTermsClick(View view) {
		Intent termsViewIntent = new Intent(this, WebViewActivity.class);
		termsViewIntent.setData(Uri.parse(getString(R.string.terms_and_legal)));
		startActivity(termsViewIntent);
	}

	/**
	 * Only a valid email is needed. Unlike login and register, the email is trimmed but not
	 * lower-cased before it is sent.
	 */
	public void onRestorePasswordClick(View view) {
		errorMsg.setVisibility(View.INVISIBLE);

		final String email = emailTxt.getText().toString().trim();

        if (email.length() == 0) {
            showErrorMessage(getString(R.string.no_email_restore));
            return;
        }

        if (!UserAccountHelper.validateEmail(email)) {
            showErrorMessage(getString(R.string.email_not_valid));
            return;
        }

		String url = StoreUrl.storeUrlWithUDIDFromRelativeUrlString("store/users/password.json", new BasicNameValuePair("email", email), this);

		// Start request task
		stopUserRestoreTask();		// Stop any previous
		startLoading(true);
		// The task keeps this client, as onStop clears the field while it may still run.
		final IgnitedHttp client = this.client;

		userRestoreTask = new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... strings) {
				try {
					// Only an HTTP 200 counts as success. A ConnectException is turned into false,
					// which shows the failure message instead of crashing the task.
					return client.get(strings[0], null, false, false, false).send().getStatusCode() == 200;
				} catch (ConnectException e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
                // A cancelled AsyncTask never reaches onPostExecute, which is why onStop unlocks
                // the form itself.
                startLoading(false);

				if (success) {
                    // The confirmation uses the primary text colour so it does not read as an
                    // error, although it goes through the same method.
                    showErrorMessage(getString(R.string.restore_email_sent, email), R.color.primary_text_color);
				} else {
					showErrorMessage(getString(R.string.restore_email_failed));
				}
			}

		}.execute(url);
	}

	/**
	 * Checks run in this order: empty email, invalid email, then empty password. The first failure
	 * shows its message and stops, and the email is lower-cased before any check.
	 */
	public void onRegisterClick(View view) {
		errorMsg.setVisibility(View.INVISIBLE);

		// Validate fields
		final String email = emailTxt.getText().toString().trim().toLowerCase();
		String password = passwordTxt.getText().toString().trim();

		if (email.length() == 0) {
            showErrorMessage(getString(R.string.no_email_signup));
			return;
		}

		if (!UserAccountHelper.validateEmail(email)) {
            showErrorMessage(getString(R.string.email_not_valid));
			return;
		}

		if (password.length() == 0) {
            showErrorMessage(getString(R.string.no_password_signup));
			return;
		}

		// When the account changes, the dialog cannot be dismissed by tapping outside. Yes passes
		// the raw field text on to startLoginUser, which trims and lower-cases it again. No only
		// closes the dialog, and the form is still enabled.
		if (UserAccountHelper.isUserChanged(email, this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.change_user).setMessage(getString(R.string.change_user_warning, UserAccountHelper.lastLoggedInUser(this)))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startLoginUser(emailTxt.getText().toString(), passwordTxt.getText().toString(), true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();
		} else {
            startLoading(true);
            registerUser(email, password);
        }

	}

	/**
	 * Follows the same steps as onRegisterClick, with login-specific messages and register set to
	 * false.
	 */
	public void onLoginClick(View view) {
		errorMsg.setVisibility(View.INVISIBLE);

		// Validate fields
		final String email = emailTxt.getText().toString().trim().toLowerCase();
		String password = passwordTxt.getText().toString().trim();

		if (email.length() == 0) {
			showErrorMessage(getString(R.string.no_email_login));
			return;
		}

		if (!UserAccountHelper.validateEmail(email)) {
			showErrorMessage(getString(R.string.email_not_valid));
			return;
		}

		if (password.length() == 0) {
            showErrorMessage(getString(R.string.no_password_login));
			return;
		}

		if (UserAccountHelper.isUserChanged(email, this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.change_user).setMessage(getString(R.string.change_user_warning, UserAccountHelper.lastLoggedInUser(this)))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startLoginUser(emailTxt.getText().toString(), passwordTxt.getText().toString(), false);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();
		} else {
            startLoading(true);
            loginUser(email, password);
        }
	}

    /**
     * Locks the form, then on a new thread removes the books synced for the previous user. Back on
     * the UI thread, where the other paths also start their requests, it logs in or registers.
     */
    private void startLoginUser(final String email, final String password, final boolean register) {
        startLoading(true);
        final String trimmedEmail = email.trim().toLowerCase();
        final String trimmedPassword = password.trim();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // lastLoggedInUser is read here, before loginSuccess replaces the stored account,
                // so the books removed belong to the previous user.
                CloudLibraryManager.getInstance().removeUserSyncedBooks(UserLoginViewActivity.this, UserAccountHelper.lastLoggedInUser(UserLoginViewActivity.this));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(register) {
                            registerUser(trimmedEmail, trimmedPassword);
                        } else {
                            loginUser(trimmedEmail, trimmedPassword);
                        }
                    }
                });
            }
        }).start();
    }

	private void loginUser(String emailAddress, String password) {
		requestUser(emailAddress, password, false);
	}

	private void registerUser(String emailAddress, String password) {
		requestUser(emailAddress, password, true);
	}

	private void requestUser(String emailAddress, String password, boolean isRegister) {
		// Capacity 3 matches the email, password and provider id sent with both login and
		// register.
		List<NameValuePair> params = new ArrayList<>(3);
		params.add(new BasicNameValuePair("email", emailAddress));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("provider", StoreUser.LMLoginProvider.LMLoginProviderRallaVan.id));

		requestWithParameters(params, isRegister);
	}

	private void requestWithParameters(List<NameValuePair> params, boolean isRegister) {
		startUserRequestTask(params, isRegister);
	}

	private void loginSuccess(StoreUser user) {
		// Save user
		UserAccountHelper.login(user, passwordTxt.getText().toString().trim(), this);
		CloudLibraryManager.getInstance().syncBooksWithServer(this);

        if (Constants.DO_LOGGING) Log.v(TAG, "Login success, returning user to account view");

		// Return to previous view with user object
		Intent result = new Intent();
		// putExtra needs a Parcelable, so the returned user is cast for the result.
		result.putExtra("user", (Parcelable) user);

		setResult(RESULT_OK, result);
		finish();
	}

	private String errorMessageFromResponse(StoreException e, String defaultMessage) {
		// The server's message is used only when its error code is non-zero and the text is not
		// blank. For example, code 0 gives the default, code 7 with "  " gives the default, and
		// code 7 with "Account locked" shows that text.
		return (e.getErrorCode() != 0 && e.getLocalizedMessage() != null && e.getLocalizedMessage().trim().length() > 0) ? e.getLocalizedMessage() : defaultMessage;
	}

	private void loginFailed(StoreException e) {
		// Determine error message to display
		int statusCode = e.getStatusCode();

		String userMessage;
		// Status codes map to default messages: 409 to already registered, 403 to wrong password,
		// 404 to user not found, 503 to network error, and anything else to server error.
		switch (statusCode) {
			case HttpURLConnection.HTTP_CONFLICT:
				userMessage = errorMessageFromResponse(e, getString(R.string.user_already_registered));
				break;
			case HttpURLConnection.HTTP_FORBIDDEN:
				userMessage = errorMessageFromResponse(e, getString(R.string.wrong_password));
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				userMessage = errorMessageFromResponse(e, getString(R.string.user_not_found));
				break;
			case HttpURLConnection.HTTP_UNAVAILABLE:
				userMessage = errorMessageFromResponse(e, getString(R.string.network_error));
				break;
			default:
				userMessage = errorMessageFromResponse(e, getString(R.string.server_error));
				break;
		}

		showErrorMessage(userMessage);
		// The form is unlocked after the message so the user can correct the input and try again.
		startLoading(false);
	}

}
