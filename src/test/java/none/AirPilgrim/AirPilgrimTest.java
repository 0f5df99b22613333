/*
 * Robolectric tests drive the splash, Login, registration and main screens end to end against an
 * HTTP server on loopback port 8642. Each test starts a new server, so registered users never
 * carry over between tests. AsyncTasks are routed onto one single-thread executor. answered()
 * waits on that executor, then idles the main looper, so dialogs and started activities can be
 * checked. exits() turns System.exit into a catchable SecurityException, so a test can assert that
 * the app quits without stopping the JVM.
 */
package none.AirPilgrim;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.AirPilgrimServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AirPilgrimTest {

    /**
     * It is static so the static helpers can reach it. Because it has one thread, a task submitted
     * after a request runs only once that request is done.
     */
    static final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Set to null when a test has already stopped it, so stopServer skips it.
     */
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test has an empty user store, so user IDs start at 1 in every test.
        server = AirPilgrimServer.start(8642);
        // In paused looper mode, AsyncTasks then run here instead of on the default executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void splashOpensLoginAfterFiveSecondsThenExits() {
        Robolectric.buildActivity(logon_screen.class).setup();
        // Four seconds of virtual time is one short of the splash delay, so nothing has started
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(nextStarted());

        // The fifth second fires the delayed start, and the splash then calls System.exit.
        assertTrue(exits(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))));
        Intent intent = nextStarted();
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        assertEquals("Регистрация", login.textView7.getText().toString());
    }

    @Test
    public void loginAndPasswordFieldsDropDisallowedCharacters() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Each case gives the text typed, the text kept, and the cursor position. In "ab#c" the #
        // at index 2 is dropped and the cursor lands at 2, where it was.
        assertFiltered(login.editText4, "ab#c", "abc", 2);
        // The password field drops the space but keeps !, while registration's login field drops !
        // too.
        assertFiltered(login.editText5, "p a!ss", "pa!ss", 1);
        registration registration = Robolectric.buildActivity(registration.class).setup().get();
        assertFiltered(registration.editText7, "ab!cd", "abcd", 2);
        assertFiltered(registration.editText8, "pass№", "pass", 4);
    }

    @Test
    public void checksShowToasts() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.editText4.setText("abc");
        login.button.performClick();
        assertEquals("Длинна Логина должна быть от 4 до 16 символов", ShadowToast.getTextOfLatestToast());
        login.editText4.setText("abcd");
        login.editText5.setText("abc");
        login.button.performClick();
        assertEquals("Длинна Пароля должна быть от 4 до 16 символов", ShadowToast.getTextOfLatestToast());

        registration registration = Robolectric.buildActivity(registration.class).setup().get();
        fill(registration, "pilgrim", "secret", "pilgrim@mail");
        registration.button5.performClick();
        assertEquals("Неверный Email адрес", ShadowToast.getTextOfLatestToast());
        fill(registration, "pil", "secret", "pilgrim@mail.ru");
        registration.button5.performClick();
        assertEquals("Длинна Логина должна быть от 4 до 16 символов", ShadowToast.getTextOfLatestToast());
        fill(registration, "pilgrim", "sec", "pilgrim@mail.ru");
        registration.button5.performClick();
        assertEquals("Длинна Пароля должна быть от 4 до 16 символов", ShadowToast.getTextOfLatestToast());
        // None of the failed checks may lead to an alert dialog, which server replies produce in
        // other tests.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginAndRegistrationOpenEachOther() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.textView7.performClick();
        assertEquals(registration.class.getName(), nextStarted().getComponent().getClassName());
        // Each screen finishes itself as it opens the other.
        assertTrue(login.isFinishing());

        registration registration = Robolectric.buildActivity(registration.class).setup().get();
        registration.button7.performClick();
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(registration.isFinishing());
    }

    @Test
    public void backOpensQuitDialog() {
        for (Class<? extends android.app.Activity> screen : new Class[] {Login.class, registration.class}) {
            android.app.Activity activity = Robolectric.buildActivity(screen).setup().get();
            activity.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Хотите выйти из приложения?", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Idling lets the click's dismiss be processed before isShowing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertFalse(activity.isFinishing());

            // A second back press makes a new dialog. Its positive button must end in System.exit.
            activity.onBackPressed();
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(exits(() -> {
                again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }));
        }
    }

    @Test
    public void registrationStoresNewLoginAndRefusesTakenOne() {
        register("pilgrim", "secret", "pilgrim@mail.ru");
        // A successful registration shows no dialog, so the next line's message can only come from
        // the refusal.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The same login with another password and email is still refused.
        register("pilgrim", "other1", "other@mail.ru");
        assertEquals("Нет доступа", dialogMessage());
    }

    @Test
    public void signInOpensMainActivityOnlyWithRightPassword() {
        register("pilgrim", "secret", "pilgrim@mail.ru");
        signIn("pilgrim", "wrong1", false);
        assertNull(nextStarted());

        Login login = signIn("pilgrim", "secret", false);
        Intent intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pilgrim", intent.getStringExtra("Login"));
        // ID is 1 because pilgrim is the first user on this test's fresh server. 36 is the length
        // of a UUID in its standard text form.
        assertEquals("1", intent.getStringExtra("ID"));
        assertEquals(36, intent.getStringExtra("hashapp").length());
        assertEquals("Succed", intent.getStringExtra("Status"));
        assertTrue(login.isFinishing());

        // MainActivity is built from the captured intent to check that it shows the login extra.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("pilgrim", main.textView.getText().toString());
    }

    @Test
    public void bothScreensSayWhenServerIsDown() {
        server.stop(0);
        // With nothing listening, the request fails with an IOException and Connection yields
        // null.
        server = null;
        signIn("pilgrim", "secret", false);
        assertEquals("Сервер не доступен, повторите попытку позже", dialogMessage());
        // Cleared so the sign-in dialog cannot stand in for a missing registration dialog.
        ShadowAlertDialog.reset();
        register("pilgrim", "secret", "pilgrim@mail.ru");
        assertEquals("Сервер не доступен, повторите попытку позже", dialogMessage());
    }

    @Test
    public void slowEmptyReplyLeavesScreensFreeAndSaysServerIsDown() throws Exception {
        server.stop(0);
        // Replaces the user server on the same port with one that waits two seconds. It stays in
        // the server field, so stopServer still closes it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8642), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            // Length -1 means no body, so readLine returns null and Connection yields null.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.editText4.setText("pilgrim");
        login.editText5.setText("secret");
        registration registration = Robolectric.buildActivity(registration.class).setup().get();
        fill(registration, "pilgrim", "secret", "pilgrim@mail.ru");

        long start = System.nanoTime();
        login.button.performClick();
        registration.button5.performClick();
        // Both clicks return within a second though each reply takes two, so the requests do not
        // block the main thread.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        // The single thread runs the two requests one after the other, so this waits about four
        // seconds.
        answered();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertEquals("Сервер не доступен, повторите попытку позже", shadowOf((AlertDialog) dialog).getMessage().toString());
        }
    }

    @Test
    public void loginIsRememberedOnlyWhenCheckBoxIsSet() {
        register("pilgrim", "secret", "pilgrim@mail.ru");
        // A checked box on a successful sign-in saves the login, so a new Login screen starts
        // filled and checked.
        signIn("pilgrim", "secret", true);
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertTrue(again.checkbox14.isChecked());
        assertEquals("pilgrim", again.editText4.getText().toString());

        // Signing in again with the box unchecked clears the saved login.
        signIn("pilgrim", "secret", false);
        again = Robolectric.buildActivity(Login.class).setup().get();
        assertFalse(again.checkbox14.isChecked());
        assertEquals("", again.editText4.getText().toString());
    }

    /**
     * setText runs through the field's input filters, so the text read back is what the filter
     * kept.
     */
    static void assertFiltered(EditText editText, String typed, String kept, int cursor) {
        editText.setText(typed);
        assertEquals(kept, editText.getText().toString());
        assertEquals(cursor, editText.getSelectionStart());
    }

    static void fill(registration registration, String login, String password, String email) {
        registration.editText7.setText(login);
        registration.editText8.setText(password);
        registration.editText6.setText(email);
    }

    /**
     * Uses a new screen per call and waits for the reply, so any dialog is already shown on
     * return.
     */
    static void register(String login, String password, String email) {
        registration registration = Robolectric.buildActivity(registration.class).setup().get();
        fill(registration, login, password, email);
        registration.button5.performClick();
        answered();
    }

    /**
     * Always a new Login screen. The remember flag is set before the click so it applies to this
     * sign-in. The screen is returned so callers can check isFinishing.
     */
    static Login signIn(String login, String password, boolean remember) {
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        screen.editText4.setText(login);
        screen.editText5.setText(password);
        screen.checkbox14.setChecked(remember);
        screen.button.performClick();
        answered();
        return screen;
    }

    // ждёт ответа сервера и выполняет onPostExecute
    static void answered() {
        try {
            // The empty task queues behind any request already on the single thread, so get()
            // returns once that request has run.
            background.submit(() -> {}).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Completion is posted to the main looper, and idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Removes and returns the next intent passed to startActivity, so each call consumes one.
     * Gives null when none is left.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // System.exit(0) приложения останавливается исключением; true, если выход был
    static boolean exits(Runnable action) {
        // checkPermission allows everything, including setting the manager back to null in
        // finally. Only checkExit refuses.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The exception travels up through action.run() into the catch below, so the test
                // JVM keeps running.
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            // Restored whether or not the action exited, so later code can call System.exit
            // normally.
            System.setSecurityManager(null);
        }
    }
}
