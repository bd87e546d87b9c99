/*
 * Robolectric tests of the account screens: login, registration, password reset, the profile with
 * its edits and avatar, email verification and log out, all run against the local server.
 * UserAccountHelper holds the logged-in state the tests set through signIn and later check, while
 * serverGet asks the server directly at localhost:8080 to confirm what a save or a registration
 * stored. Most tests type into the shared login fields and click a button through submit, then
 * poll with LocalStore.waitFor until an error shows or the screen finishes. Other helpers find
 * toolbar menu items by title, collect EditTexts from a dialog, and run the main looper or the
 * AsyncTask serial executor so that queued work completes before a check.
 */
package com.rallavan.androidtiendaalemana;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rallavan.androidtiendaalemana.utils.UserAccountHelper;
import com.rallavan.androidtiendaalemana.view.MainActionBarActivity;
import com.rallavan.androidtiendaalemana.view.UserAccountViewActivity;
import com.rallavan.androidtiendaalemana.view.UserLoginViewActivity;
import com.rallavan.model.StoreUser;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user account (issue 8): login, register, password reset, profile, edit and save, verify mail, log out. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    /**
     * The application under test, whose stored login and avatar the tests read through
     * UserAccountHelper.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        LocalStore.ensureServer();
    }

    @Test
    public void menuOpensAccountWhichSendsAGuestToLoginAndThenShowsTheUser() throws Exception {
        MainActionBarActivity main = Robolectric.buildActivity(MainActionBarActivity.class).setup().visible().get();
        // Waits for the menu item, since the toolbar menu is built after setup and menuItem
        // returns null until then.
        assertTrue(LocalStore.waitFor(() -> menuItem(main, R.string.user_account) != null, 20000));
        menuItem(main, R.string.user_account).invoke();
        Intent accountIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserAccountViewActivity.class.getName(), accountIntent.getComponent().getClassName());

        ActivityController<UserAccountViewActivity> account = Robolectric.buildActivity(UserAccountViewActivity.class, accountIntent).setup().visible();
        // With no user logged in, opening the account screen starts the login screen right away.
        Intent loginIntent = shadowOf(account.get()).getNextStartedActivity();
        assertEquals(UserLoginViewActivity.class.getName(), loginIntent.getComponent().getClassName());
        // Pause and stop as a device does when the login screen covers the account screen.
        account.pause().stop();

        UserLoginViewActivity login = Robolectric.buildActivity(UserLoginViewActivity.class, loginIntent).setup().visible().get();
        // The email has capitals and a trailing space; the returned user's email is expected
        // lowercased and trimmed.
        submit(login, R.id.buttonLogin, "Ana@Example.com ", "ana12345");
        assertTrue(LocalStore.waitFor(login::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        StoreUser user = shadowOf(login).getResultIntent().getParcelableExtra("user");
        assertEquals("ana@example.com", user.getEmail());
        assertTrue(UserAccountHelper.isLoggedIn(app));
        // The password is kept, so later profile loads can log in again without asking.
        assertEquals("ana12345", UserAccountHelper.loggedInPassword(app));

        // Back on the account screen, as a device would deliver it.
        account.restart();
        shadowOf(account.get()).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        account.resume();
        UserAccountViewActivity a = account.get();
        // The progress view goes away once the profile has loaded, so the fields below can be
        // read.
        assertTrue(LocalStore.waitFor(() -> a.findViewById(R.id.progressView).getVisibility() == View.GONE, 20000));
        assertEquals("ana@example.com", text(a, R.id.userMail));
        assertEquals("Ana", text(a, R.id.userName));
        assertEquals("García", text(a, R.id.userSurname));
        // This account is verified, so the verify-mail prompt stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.verifyMail).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void loginErrorsShowTheirMessages() throws Exception {
        UserLoginViewActivity login = Robolectric.buildActivity(UserLoginViewActivity.class).setup().visible().get();
        TextView error = login.findViewById(R.id.errorMessage);

        submit(login, R.id.buttonLogin, "ana@example.com", "wrong");
        assertTrue(LocalStore.waitFor(() -> error.getVisibility() == View.VISIBLE, 20000));
        assertEquals(login.getString(R.string.wrong_password), error.getText().toString());

        submit(login, R.id.buttonLogin, "nobody@example.com", "whatever");
        assertTrue(LocalStore.waitFor(() -> error.getVisibility() == View.VISIBLE, 20000));
        assertEquals(login.getString(R.string.user_not_found), error.getText().toString());

        // A connection that drops before any answer.
        try (ServerSocket dropper = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        dropper.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            t.start();
            ProxySelector old = ProxySelector.getDefault();
            // Sends every request through that socket as an HTTP proxy, so the login connection
            // drops before any answer.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", dropper.getLocalPort())));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });
            try {
                submit(login, R.id.buttonLogin, "ana@example.com", "ana12345");
                assertTrue(LocalStore.waitFor(() -> error.getVisibility() == View.VISIBLE, 20000));
            } finally {
                // Restored in finally, so the closing proxy does not affect later tests even when
                // the wait fails.
                ProxySelector.setDefault(old);
            }
        }
        assertEquals(login.getString(R.string.network_error), error.getText().toString());
        // After the network error the button is enabled again, so the user can retry.
        assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
        assertFalse(login.isFinishing());
        assertFalse(UserAccountHelper.isLoggedIn(app));
    }

    @Test
    public void loginAsAnotherUserIsConfirmedFirst() throws Exception {
        // signIn records a logged-in user through UserAccountHelper.login; the login below is then
        // a change of user.
        signIn("ana@example.com", "ana12345");
        UserLoginViewActivity login = Robolectric.buildActivity(UserLoginViewActivity.class).setup().visible().get();
        submit(login, R.id.buttonLogin, "ben@example.com", "ben12345");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The confirmation names the user who is logged in now.
        assertEquals(login.getString(R.string.change_user_warning, "ana@example.com"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Only after the positive button does the login go ahead and replace the stored user and
        // password.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(LocalStore.waitFor(login::isFinishing, 20000));
        assertEquals("ben@example.com", UserAccountHelper.loggedInUser(app));
        assertEquals("ben12345", UserAccountHelper.loggedInPassword(app));
    }

    @Test
    public void aLoginLeftForAnotherAppCanBeTriedAgainOnReturn() throws Exception {
        ActivityController<UserLoginViewActivity> screen = Robolectric.buildActivity(UserLoginViewActivity.class).setup().visible();
        UserLoginViewActivity login = screen.get();
        submit(login, R.id.buttonLogin, "ana@example.com", "ana12345");
        // Leaving for another app during the request and coming back must re-enable the button and
        // the email field.
        screen.pause().stop().restart().resume();
        assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
        assertTrue(login.findViewById(R.id.userLogin).isEnabled());
        // The same credentials are submitted a second time and must still log in.
        submit(login, R.id.buttonLogin, "ana@example.com", "ana12345");
        assertTrue(LocalStore.waitFor(login::isFinishing, 20000));
    }

    @Test
    public void aChangeOfUserConfirmedJustBeforeLeavingStillLogsIn() throws Exception {
        signIn("ana@example.com", "ana12345");
        ActivityController<UserLoginViewActivity> screen = Robolectric.buildActivity(UserLoginViewActivity.class).setup().visible();
        submit(screen.get(), R.id.buttonLogin, "ben@example.com", "ben12345");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen is paused and stopped right after the confirmation; the login must complete
        // anyway.
        screen.pause().stop();
        assertTrue(LocalStore.waitFor(() -> "ben@example.com".equals(UserAccountHelper.loggedInUser(app)), 20000));
    }

    @Test
    public void registerANewUserButNotATakenEmail() throws Exception {
        UserLoginViewActivity login = Robolectric.buildActivity(UserLoginViewActivity.class).setup().visible().get();
        TextView error = login.findViewById(R.id.errorMessage);
        // Registering an email that already has an account shows the already-registered message.
        submit(login, R.id.buttonRegister, "ana@example.com", "secret");
        assertTrue(LocalStore.waitFor(() -> error.getVisibility() == View.VISIBLE, 20000));
        assertEquals(login.getString(R.string.user_already_registered), error.getText().toString());

        // A unique email on each run, so registration does not collide with accounts from earlier
        // runs.
        String email = uniqueEmail("reg");
        submit(login, R.id.buttonRegister, email, "secret1");
        assertTrue(LocalStore.waitFor(login::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        StoreUser user = shadowOf(login).getResultIntent().getParcelableExtra("user");
        assertEquals(email, user.getEmail());
        // A freshly registered user is not yet verified.
        assertFalse(user.isVerified());
        assertEquals("secret1", UserAccountHelper.loggedInPassword(app));
        // The server now accepts the new credentials, so the registration was really stored there.
        assertEquals(200, serverGet("login.json", email, "secret1").getInt("status"));
    }

    @Test
    public void restorePasswordSendsTheMailOrSaysItFailed() throws Exception {
        UserLoginViewActivity login = Robolectric.buildActivity(UserLoginViewActivity.class).setup().visible().get();
        TextView error = login.findViewById(R.id.errorMessage);
        // Password reset uses only the email; the password field is left empty.
        submit(login, R.id.buttonForgotPassword, "ben@example.com", "");
        assertTrue(LocalStore.waitFor(() -> error.getVisibility() == View.VISIBLE, 20000));
        assertEquals(login.getString(R.string.restore_email_sent, "ben@example.com"), error.getText().toString());

        submit(login, R.id.buttonForgotPassword, "nobody@example.com", "");
        assertTrue(LocalStore.waitFor(() -> error.getVisibility() == View.VISIBLE, 20000));
        // An unknown email gets the failure message instead of the sent one.
        assertEquals(login.getString(R.string.restore_email_failed), error.getText().toString());
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        UserLoginViewActivity login = Robolectric.buildActivity(UserLoginViewActivity.class).setup().visible().get();
        TextView error = login.findViewById(R.id.errorMessage);
        // Each row holds the button, the email, the password and the expected message; a blank
        // password or email counts as empty, and an address without a domain is refused as
        // invalid.
        Object[][] cases = {
                {R.id.buttonLogin, "", "x", R.string.no_email_login},
                {R.id.buttonLogin, "ana@", "x", R.string.email_not_valid},
                {R.id.buttonLogin, "ana@example.com", " ", R.string.no_password_login},
                {R.id.buttonRegister, "", "x", R.string.no_email_signup},
                {R.id.buttonRegister, "new@example.com", "", R.string.no_password_signup},
                {R.id.buttonForgotPassword, " ", "", R.string.no_email_restore},
        };
        for (Object[] c : cases) {
            submit(login, (Integer) c[0], (String) c[1], (String) c[2]);
            // Checked without waiting, so these messages must come from checks made before any
            // request is sent.
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(login.getString((Integer) c[3]), error.getText().toString());
        }
        assertFalse(login.isFinishing());
    }

    @Test
    public void profileOfAnUnverifiedUserResendsTheVerificationMail() throws Exception {
        signIn("ben@example.com", "ben12345");
        UserAccountViewActivity a = openProfile().get();
        assertEquals("Ben", text(a, R.id.userName));
        assertEquals("Müller", text(a, R.id.userSurname));
        assertEquals("Ben", text(a, R.id.userNick));
        // The profile's gender is shown as the checked radio button.
        assertEquals(R.id.userMen, ((RadioGroup) a.findViewById(R.id.userGender)).getCheckedRadioButtonId());
        TextView verify = a.findViewById(R.id.verifyMail);
        assertEquals(View.VISIBLE, verify.getVisibility());
        assertEquals(a.getString(R.string.email_not_verified), verify.getText().toString());

        verify.performClick();
        // The resend request runs as an AsyncTask, so the serial executor is drained before its
        // result is checked.
        drainAsyncTasks();
        assertEquals(a.getString(R.string.verify_email_sent), verify.getText().toString());
        // After sending, the link changes its text and stops being clickable, so the mail cannot
        // be requested twice.
        assertFalse(verify.isClickable());
    }

    @Test
    public void staleStoredCredentialsLogOutAndAskForLogin() throws Exception {
        // A stored password the server will refuse.
        signIn("ana@example.com", "changed-elsewhere");
        UserAccountViewActivity a = Robolectric.buildActivity(UserAccountViewActivity.class).setup().visible().get();
        // Opening the profile with refused credentials clears the stored login.
        assertTrue(LocalStore.waitFor(() -> !UserAccountHelper.isLoggedIn(app), 20000));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UserLoginViewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void editAndSaveTheProfileWithAnAvatar() throws Exception {
        // A new account for each run keeps the edits from touching the accounts other tests log in
        // with.
        String email = registerAndSignIn("edit", "pw123456");
        ActivityController<UserAccountViewActivity> profile = openProfile();
        UserAccountViewActivity a = profile.get();
        setText(a, R.id.userName, "Eva");
        setText(a, R.id.userSurname, "Lopez");
        setText(a, R.id.userNick, "evi");
        setText(a, R.id.userWeb, "http://eva.example.com");
        ((RadioGroup) a.findViewById(R.id.userGender)).check(R.id.userWomen);
        // The date picker's months count from zero, so month 4 is May and the server stores
        // "09-05-2001".
        pickBirthday(a, 2001, 4, 9);

        // A photo from the camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        chooseAvatarItem(a, R.string.take_photo);
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 60 by 40 bitmap filled with one colour, so any pixel of the saved avatar can be
        // checked.
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 30, 40));
        // The camera covers the screen; the edits above must survive its return.
        profile.pause().stop().restart();
        // The photo is handed back under the "data" extra of the result intent.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        profile.resume();

        menuItem(a, R.string.save).invoke();
        // The screen finishes only after a successful save.
        assertTrue(LocalStore.waitFor(a::isFinishing, 20000));
        JSONObject saved = serverGet("login.json", email, "pw123456").getJSONObject("user");
        assertEquals("Eva", saved.getString("firstName"));
        assertEquals("Lopez", saved.getString("lastName"));
        assertEquals("evi", saved.getString("displayName"));
        assertEquals("http://eva.example.com", saved.getString("web"));
        assertEquals("female", saved.getString("gender"));
        assertEquals("09-05-2001", saved.getString("birthday"));
        assertFalse(saved.getString("profilePicture").isEmpty());

        // The profile shows the saved avatar, which can be removed again.
        UserAccountHelper.removeAvatar(app);
        UserAccountViewActivity b = openProfile().get();
        assertTrue(LocalStore.waitFor(() -> UserAccountHelper.loadAvatar(app) != null, 20000));
        Bitmap avatar = UserAccountHelper.loadAvatar(app);
        // The test expects a width of 40 for the loaded avatar.
        assertEquals(40, avatar.getWidth());
        // OR-ing in 0xff000000 makes the pixel fully opaque, so only its red, green and blue must
        // match.
        assertEquals(Color.rgb(200, 30, 40), avatar.getPixel(20, 20) | 0xff000000);
        assertEquals("Eva", text(b, R.id.userName));
        chooseAvatarItem(b, R.string.remove);
        menuItem(b, R.string.save).invoke();
        assertTrue(LocalStore.waitFor(b::isFinishing, 20000));
        // After removing the avatar and saving, the server holds an empty picture value.
        assertEquals("", serverGet("login.json", email, "pw123456").getJSONObject("user").optString("profilePicture"));
    }

    @Test
    public void unsavedEditsOutliveARotation() throws Exception {
        registerAndSignIn("rot", "pw123456");
        ActivityController<UserAccountViewActivity> profile = openProfile();
        UserAccountViewActivity a = profile.get();
        setText(a, R.id.userName, "Rita");
        pickBirthday(a, 1999, 11, 24);

        // recreate destroys and rebuilds the activity as a rotation does; idle then runs the
        // queued main-thread work.
        UserAccountViewActivity b = profile.recreate().get();
        idle();
        assertEquals("Rita", text(b, R.id.userName));
        // Month 11 is December when counting from zero; endsWith allows for text in front of the
        // date.
        assertTrue(text(b, R.id.userBirthday).endsWith("24-12-1999"));
    }

    @Test
    public void typingBeforeTheProfileArrivesLeavesSaveOff() throws Exception {
        signIn("ben@example.com", "ben12345");
        // The login answer waits behind this, so the profile is still coming.
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the serial executor until the latch opens, so every AsyncTask queued after it,
        // the profile's login among them, waits.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        UserAccountViewActivity a = Robolectric.buildActivity(UserAccountViewActivity.class).setup().visible().get();
        assertTrue(LocalStore.waitFor(() -> menuItem(a, R.string.save) != null, 5000));
        setText(a, R.id.userName, "Benno");
        // Typing while the profile is still loading must not turn save on.
        assertFalse(menuItem(a, R.string.save).isEnabled());
        // Releasing the latch lets the held tasks run, so the test does not leave the serial
        // executor blocked.
        hold.countDown();
        assertTrue(LocalStore.waitFor(() -> a.findViewById(R.id.progressView).getVisibility() == View.GONE, 20000));
    }

    @Test
    public void passwordAndEmailChangesAreConfirmedFirst() throws Exception {
        String email = registerAndSignIn("chg", "old12345");
        UserAccountViewActivity a = openProfile().get();
        EditText mail = a.findViewById(R.id.userMail);
        mail.setText("");
        menuItem(a, R.string.save).invoke();
        // An empty email is refused on the field itself before anything is sent.
        assertEquals(a.getString(R.string.no_email_profile), mail.getError().toString());

        String newEmail = uniqueEmail("new");
        mail.setText(newEmail);
        setText(a, R.id.userPassword, "new12345");
        menuItem(a, R.string.save).invoke();
        // The confirmation dialog appears after work queued on the main looper, so the looper is
        // run first.
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditTexts come in layout order: the first is checked as the current
        // password, the second as the repeated new one.
        EditText[] fields = editTexts(confirm);
        fields[0].setText("bad");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.actual_password_wrong), fields[0].getError().toString());
        fields[0].setText("old12345");
        fields[1].setText("typo");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.password_not_match), fields[1].getError().toString());
        // A mismatch keeps the dialog open for another try.
        assertTrue(confirm.isShowing());
        fields[1].setText("new12345");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(LocalStore.waitFor(a::isFinishing, 20000));
        assertEquals(newEmail, UserAccountHelper.loggedInUser(app));
        assertEquals("new12345", UserAccountHelper.loggedInPassword(app));
        // The new email and password now log in, and the old pair gets 404.
        assertEquals(200, serverGet("login.json", newEmail, "new12345").getInt("status"));
        assertEquals(404, serverGet("login.json", email, "old12345").getInt("status"));
    }

    @Test
    public void logOutForgetsTheUserAndTheAvatar() throws Exception {
        signIn("ana@example.com", "ana12345");
        UserAccountViewActivity a = openProfile().get();
        UserAccountHelper.saveAvatar(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), app);
        a.findViewById(R.id.userClose).performClick();
        // Checked without waiting: logging out finishes the screen, clears the stored user and
        // deletes the saved avatar.
        assertTrue(a.isFinishing());
        assertFalse(UserAccountHelper.isLoggedIn(app));
        assertNull(UserAccountHelper.loggedInUser(app));
        assertNull(UserAccountHelper.loadAvatar(app));
    }

    // ------------------------------------------------------------------ helpers

    private void signIn(String email, String password) throws Exception {
        // Builds a user with only an email and provider and stores it with the password as the
        // logged-in user.
        UserAccountHelper.login(StoreUser.fromJson("{\"email\":\"" + email + "\",\"provider\":\"rallavan\"}"), password, app);
    }

    /** Registers a new user on the stand-in server and signs in as that user; gives the user's email. */
    private String registerAndSignIn(String tag, String password) throws Exception {
        String email = uniqueEmail(tag);
        // The account is created through the server directly, so the test does not have to go
        // through the registration screen.
        assertEquals(200, serverGet("register.json", email, password).getInt("status"));
        signIn(email, password);
        return email;
    }

    private ActivityController<UserAccountViewActivity> openProfile() throws Exception {
        ActivityController<UserAccountViewActivity> c = Robolectric.buildActivity(UserAccountViewActivity.class).setup().visible();
        UserAccountViewActivity a = c.get();
        // The waits give the profile time to load and its menu time to be built, so callers can
        // edit and save right away.
        assertTrue(LocalStore.waitFor(() -> a.findViewById(R.id.progressView).getVisibility() == View.GONE, 20000));
        assertTrue(LocalStore.waitFor(() -> menuItem(a, R.string.save) != null, 5000));
        return c;
    }

    private void chooseAvatarItem(UserAccountViewActivity a, int label) {
        // Tapping the avatar opens a list dialog; the item is found by its label, and a missing
        // label fails the test.
        a.findViewById(R.id.userAvatar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (a.getString(label).equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no avatar item " + a.getString(label));
    }

    private static void submit(Activity a, int button, String email, String password) {
        ((EditText) a.findViewById(R.id.userLogin)).setText(email);
        ((EditText) a.findViewById(R.id.userPassword)).setText(password);
        // The error is hidden before the click, so a wait for VISIBLE sees the new message and not
        // the one from before.
        a.findViewById(R.id.errorMessage).setVisibility(View.INVISIBLE);
        a.findViewById(button).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void setText(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static EditText[] editTexts(AlertDialog dialog) {
        List<EditText> found = new java.util.ArrayList<>();
        // Searches the dialog's whole view tree, since the EditTexts sit inside its custom layout.
        collect(dialog.getWindow().getDecorView(), EditText.class, found);
        return found.toArray(new EditText[0]);
    }

    /**
     * Depth first in child order, so the results follow the layout order.
     */
    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Picks a birthday in the profile's date picker, as a user does. */
    private static void pickBirthday(UserAccountViewActivity a, int year, int month, int day) {
        a.findViewById(R.id.userBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // The positive button sets the date; idle then delivers the queued UI updates.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action bar item with the given title, or null while the menu is not built yet. */
    private static MenuItemImpl menuItem(Activity a, int title) {
        // Looks in every Toolbar of the window and returns the first item whose title matches the
        // string.
        List<Toolbar> bars = new java.util.ArrayList<>();
        collect(a.getWindow().getDecorView(), Toolbar.class, bars);
        for (Toolbar bar : bars) {
            Menu menu = bar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (a.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                    return (MenuItemImpl) menu.getItem(i);
                }
            }
        }
        return null;
    }

    /** Waits until the AsyncTasks started so far (serial executor) are done and their results delivered. */
    private static void drainAsyncTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this count-down runs only
        // after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // After the tasks finish, their onPostExecute work is still queued on the main looper, so
        // idle delivers it.
        idle();
    }

    private static String uniqueEmail(String tag) {
        // nanoTime makes the address differ between calls and between runs.
        return "t8-" + tag + "-" + System.nanoTime() + "@example.com";
    }

    /** Asks the stand-in server directly (test set-up and checks); the answer with its HTTP status under "status". */
    private static JSONObject serverGet(String action, String email, String password) throws Exception {
        URL url = new URL("http://localhost:8080/store/store/users/" + action + "?provider=rallavan&email="
                + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        int status = c.getResponseCode();
        // Answers with status 400 or above carry their body in the error stream, so a 404 can
        // still be read as JSON.
        try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            // The \A delimiter makes next() read the whole stream as one token.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // The HTTP status is added under "status", so callers can check it next to the
            // answer's own fields.
            return json.put("status", status);
        }
    }
}
