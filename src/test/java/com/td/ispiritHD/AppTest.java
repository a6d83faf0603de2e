/*
 * Drives the app's screens under Robolectric against a local OA server process that is started
 * once for the class from stubs/OaServer.java. The login-screen tests seed the "login"
 * SharedPreferences and start ispiritHD or Popupwindow. They act through small helpers that click
 * labelled views, type into fields and read the next started intent, then check alerts, intents
 * and saved values. The oamain tests go through login and open, which wait for the background
 * login thread to either load a page or finish the screen. All tests share the server, its one
 * user alice with password secret, and the attachment 7/voice.amr.
 */
package com.td.ispiritHD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Kept so stopServer can destroy the process after the last test.
	 */
	private static Process server;
	private static String url;

	/** The OA stand-in of stubs/, with one user and one voice attachment. */
	@BeforeClass
	public static void startServer() throws Exception {
		// The layout OaServer reads: users.txt with "name password" lines, and attachments under
		// DIR/<id>/<name>.
		File dir = Files.createTempDirectory("oa").toFile();
		Files.writeString(new File(dir, "users.txt").toPath(), "alice secret\n");
		new File(dir, "7").mkdir();
		Files.write(new File(dir, "7/voice.amr").toPath(), new byte[] {1, 2, 3});
		// The port is chosen beforehand because the server takes it as an argument, and url is
		// built from it.
		String port = String.valueOf(freePort());
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OaServer.java",
				port, dir.getPath()).redirectErrorStream(true).start();
		// OaServer prints its single line only after server.start(), so this read blocks until the
		// server listens; it returns null if the process ends without output.
		assertNotNull(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
		url = "http://127.0.0.1:" + port;
	}

	/**
	 * Binding port 0 makes the OS pick a free port. The socket closes on return so the server can
	 * bind the port, and until then nothing listens there, which the unanswered-login case relies
	 * on.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * findViewsWithText also matches text that merely contains word, so only an exact match is
	 * clicked; the test fails if none matches.
	 */
	private static void click(Activity screen, String word) {
		ArrayList<View> views = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(views, word, View.FIND_VIEWS_WITH_TEXT);
		for (View view : views) {
			if (((TextView) view).getText().toString().equals(word)) {
				view.performClick();
				return;
			}
		}
		fail("no " + word);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Null when the screen started no activity.
	 */
	private static Intent next(Activity screen) {
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startRestoresSavedLogin() {
		// The blank address in slot 2 is expected to be dropped, leaving 2 entries. Saved position
		// 1 then selects slot 3's "外网", so the position counts kept entries, not slots.
		prefs().edit().putString("username", "alice").putString("password", "pw").putBoolean("savepwd", true)
				.putString("p_name1", "内网").putString("p_address1", "http://a")
				.putString("p_name2", "空").putString("p_address2", " ")
				.putString("p_name3", "外网").putString("p_address3", "http://c")
				.putInt("spinnerposition", 1).commit();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.td.ispiritHD");
		assertEquals(ispiritHD.class.getName(), launch.getComponent().getClassName());
		ispiritHD login = start(ispiritHD.class, launch);
		assertEquals("alice", text(login, R.id.Username));
		assertEquals("pw", text(login, R.id.Password));
		assertTrue(((CheckBox) login.findViewById(R.id.savepwd)).isChecked());
		assertFalse(((CheckBox) login.findViewById(R.id.autologin)).isChecked());
		Spinner address = (Spinner) login.findViewById(R.id.address);
		assertEquals(2, address.getCount());
		assertEquals("内网", address.getItemAtPosition(0));
		assertEquals("外网", address.getSelectedItem());
	}

	@Test
	public void loginNeedsUsernameThenAddress() {
		ispiritHD login = start(ispiritHD.class, new Intent());
		click(login, "登录");
		assertEquals("请输入用户名", alert());
		type(login, R.id.Username, "alice");
		click(login, "登录");
		assertEquals("请输入OA地址", alert());
		assertNull(next(login));
	}

	@Test
	public void loginStartsOamainWithChosenAddress() {
		prefs().edit().putString("p_name1", "内网").putString("p_address1", "http://a")
				.putString("p_name2", "外网").putString("p_address2", "http://b").commit();
		ispiritHD login = start(ispiritHD.class, new Intent());
		type(login, R.id.Username, "alice");
		type(login, R.id.Password, "pw");
		((Spinner) login.findViewById(R.id.address)).setSelection(1);
		click(login, "登录");
		Intent oa = next(login);
		assertEquals(oamain.class.getName(), oa.getComponent().getClassName());
		assertEquals("alice", oa.getStringExtra("USERNAME"));
		assertEquals("pw", oa.getStringExtra("PASSWORD"));
		assertEquals("http://b", oa.getStringExtra("URL"));
		assertEquals("alice", prefs().getString("username", null));
		assertTrue(login.isFinishing());
		// A fresh login screen shows an empty password because savepwd was left unchecked, even
		// though the username was saved.
		assertEquals("", text(start(ispiritHD.class, new Intent()), R.id.Password));
	}

	@Test
	public void autoLoginUnlessReloginOrError() {
		prefs().edit().putString("username", "alice").putBoolean("autologin", true)
				.putString("p_name1", "内网").putString("p_address1", "http://a").commit();
		// Either extra, RELOGIN or error, keeps a saved auto-login from starting oamain; error
		// also shows the wrong-password alert.
		assertNull(next(start(ispiritHD.class, new Intent().putExtra("RELOGIN", "back"))));
		assertNull(next(start(ispiritHD.class, new Intent().putExtra("error", 1))));
		assertEquals("用户名或密码错误，请重新登录", alert());
		Intent oa = next(start(ispiritHD.class, new Intent()));
		assertEquals(oamain.class.getName(), oa.getComponent().getClassName());
		assertEquals("http://a", oa.getStringExtra("URL"));
		// With the only address removed, auto-login does not start and the screen asks for an
		// address instead.
		prefs().edit().remove("p_address1").commit();
		assertNull(next(start(ispiritHD.class, new Intent())));
		assertEquals("请输入OA地址", alert());
	}

	@Test
	public void addressEditorSavesAndLoginScreenReloads() {
		ispiritHD login = start(ispiritHD.class, new Intent());
		type(login, R.id.Username, "bob");
		click(login, "网络设置");
		// The settings screen is started for a result, and this same intent is reused to start
		// both editors and to deliver the result back.
		Intent edit = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(Popupwindow.class.getName(), edit.getComponent().getClassName());

		Popupwindow cancelled = start(Popupwindow.class, edit);
		type(cancelled, R.id.p_address1, "http://x");
		// Cancelling finishes the editor without writing the typed address.
		click(cancelled, "返回");
		assertTrue(cancelled.isFinishing());
		assertFalse(prefs().contains("p_address1"));

		Popupwindow editor = start(Popupwindow.class, edit);
		type(editor, R.id.p_name1, "内网");
		type(editor, R.id.p_address1, "http://a");
		type(editor, R.id.p_address3, "http://c");
		editor.findViewById(R.id.button1).performClick();
		// Slot 3 has an address but no name and is expected to get the name "网络3"; slot 2 has
		// neither and stays empty. Result code 1 then makes the login screen reload the spinner to
		// two entries while keeping the typed username.
		assertEquals("网络3", prefs().getString("p_name3", null));
		assertEquals("", prefs().getString("p_name2", null));
		assertEquals(1, shadowOf(editor).getResultCode());
		shadowOf(login).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		Spinner address = (Spinner) login.findViewById(R.id.address);
		assertEquals(2, address.getCount());
		assertEquals("网络3", address.getItemAtPosition(1));
		assertEquals("bob", text(login, R.id.Username));
	}

	@Test
	public void exitBringsUpHomeAndEndsProcess() {
		ispiritHD login = start(ispiritHD.class, new Intent());
		final int[] status = {-1};
		// checkPermission is left empty so installing the manager and running under it is allowed.
		// checkExit records the code and throws, so System.exit lands in the catch instead of
		// ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			click(login, "退出");
			fail("the process was not ended");
		} catch (RuntimeException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		// Before exiting, the app must have started an intent in the home category.
		assertTrue(next(login).hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void backAsksBeforeFinishing() {
		ispiritHD login = start(ispiritHD.class, new Intent());
		back(login);
		assertEquals("确定退出程序吗?", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the dialog's queued work so that the dismissal and the
		// finish can be observed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(login.isFinishing());
		back(login);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
	}

	@Test
	public void tappingBackgroundHidesKeyboard() {
		// For both screens, a click on the content's first child must hide the keyboard that was
		// just shown.
		for (Activity screen : new Activity[] {start(ispiritHD.class, new Intent()), start(Popupwindow.class, new Intent())}) {
			InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(screen.getCurrentFocus(), 0);
			assertTrue(shadowOf(imm).isSoftInputVisible());
			((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
			assertFalse(shadowOf(imm).isSoftInputVisible());
		}
	}

	/** Logs in from the login screen against the stand-in, with auto-login chosen, and opens oamain. */
	private static oamain login(String password) throws InterruptedException {
		prefs().edit().putString("p_name1", "本机").putString("p_address1", url).commit();
		ispiritHD login = start(ispiritHD.class, new Intent());
		type(login, R.id.Username, "alice");
		type(login, R.id.Password, password);
		((CheckBox) login.findViewById(R.id.autologin)).setChecked(true);
		click(login, "登录");
		return open(next(login));
	}

	private static oamain open(Intent intent) throws InterruptedException {
		oamain oa = start(oamain.class, intent);
		// Waits at most 200 × 50 ms = 10 s. Each pass idles the main looper so the Runnable posted
		// by the login thread through runOnUiThread runs. The loop ends once a URL is loaded
		// (login succeeded) or the screen is finishing (relogin).
		for (int i = 0; i < 200 && page(oa).getLastLoadedUrl() == null && !oa.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return oa;
	}

	private static ShadowWebView page(oamain oa) {
		return shadowOf((WebView) oa.findViewById(R.id.webView1));
	}

	@Test
	public void loginOpensSessionPageWithPlayVoice() throws Exception {
		ShadowWebView page = page(login("secret"));
		// \Q...\E matches url literally, and \w+ matches the session id, which OaServer sends as
		// 32 hex digits.
		assertTrue(page.getLastLoadedUrl().matches("\\Q" + url + "/ispirit/index.php?P=\\E\\w+"));
		assertTrue(page.getJavascriptInterface("PlayVoice") instanceof PlayVoice);
	}

	@Test
	public void refusedOrUnansweredLoginReturnsWithError() throws Exception {
		oamain refused = login("wrong");
		assertTrue(refused.isFinishing());
		Intent back = next(refused);
		assertEquals(1, back.getIntExtra("error", 0));
		// Back on the login screen with error 1, it shows the alert instead of logging in again,
		// despite the saved auto-login.
		assertNull(next(start(ispiritHD.class, back)));
		assertEquals("用户名或密码错误，请重新登录", alert());

		// freePort gives a port nothing listens on, so the POST fails, Login returns null, and
		// error 1 comes back just as for a refused login.
		oamain unanswered = open(new Intent().putExtra("USERNAME", "alice").putExtra("PASSWORD", "secret")
				.putExtra("URL", "http://127.0.0.1:" + freePort()));
		assertEquals(1, next(unanswered).getIntExtra("error", 0));
	}

	@Test
	public void backFromOamainReturnsWithoutAutoLogin() throws Exception {
		oamain oa = login("secret");
		back(oa);
		assertTrue(oa.isFinishing());
		Intent relogin = next(oa);
		assertNotNull(relogin.getStringExtra("RELOGIN"));
		assertNull(next(start(ispiritHD.class, relogin)));
	}

	@Test
	public void voiceMessageDownloadsPlaysAndStops() throws Exception {
		ShadowWebView page = page(login("secret"));
		// The session id is everything after "P=" in the loaded URL; for example,
		// ".../index.php?P=ab12" gives "ab12".
		String session = page.getLastLoadedUrl().substring(page.getLastLoadedUrl().indexOf("P=") + 2);
		PlayVoice voice = (PlayVoice) page.getJavascriptInterface("PlayVoice");
		// Fetches attachment 7/voice.amr through down.php; the returned path and its bytes must
		// match what startServer wrote.
		String path = voice.getvoicefile("7", "voice.amr", session, url);
		assertTrue(path.endsWith("/TongDa/MessageVoice/voice.amr"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));

		final MediaPlayer[] player = new MediaPlayer[1];
		// The create listener captures the MediaPlayer that PlayVoice makes. The info provider
		// gives every source 1000 ms of duration and 0 ms of preparation delay, so the shadow
		// player can prepare and start.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Calling stop before any play checks that stopping with nothing playing does not throw.
		voice.stop();
		voice.play(path);
		assertTrue(player[0].isPlaying());
		voice.stop();
		// stop is expected to pause the player, not stop or release it.
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player[0]).getState());

		try {
			// down.php answers 404 for a missing file; getvoicefile must throw and leave no
			// none.amr behind.
			voice.getvoicefile("7", "none.amr", session, url);
			fail("a missing attachment was returned as a file");
		} catch (IOException expected) {
		}
		assertFalse(new File(new File(path).getParentFile(), "none.amr").exists());
		try {
			// A name that climbs out of the voice folder must be refused with an IOException
			// carrying this message.
			voice.getvoicefile("7", "../7/voice.amr", session, url);
			fail("a name outside the voice folder was written");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().startsWith("Invalid attachment name"));
		}
	}
}
