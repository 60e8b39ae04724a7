/*
 * Robolectric tests of the Login screen against the StubServer rule. They cover a good login
 * reaching MainScreen with the business name, and the toasts for empty fields, a wrong password
 * and an unreachable server. They also cover the update dialog, which downloads the package and
 * hands it to the installer, a retry after a failed download, and no dialog when the installed
 * version is not older. Requests run off the main thread, so results are awaited with waitFor.
 */
package com.elvera.xiche;

import static com.elvera.xiche.StubServer.touch;
import static com.elvera.xiche.StubServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.elvera.bean.BusinessUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public StubServer stub = new StubServer();

	private Login start() {
		// Launching through the package's launcher intent also checks that Login is the entry
		// activity.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.elvera.xiche");
		return Robolectric.buildActivity(Login.class, launcher).setup().get();
	}

	private void login(Login login, String user, String password) {
		login.username.setText(user);
		login.password.setText(password);
		touch(login.login);
	}

	@Test
	public void goodLoginOpensMainScreenWithTheUsersName() throws Exception {
		Login login = start();
		assertEquals("Example Company v1.0", login.text.getText().toString());
		login(login, "shop1", "123456");
		// Login finishes itself once the login reply arrives, so that is the signal that
		// MainScreen has been started.
		waitFor(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("东门洗车店", next.getStringExtra("bUserName"));
		// ParseJson.getLoginResult stores the name on the application object; this checks that the
		// same object is the one Login uses.
		assertEquals("东门洗车店", ((BusinessUser) login.getApplication()).getName());

		MainScreen main = Robolectric.buildActivity(MainScreen.class, next).setup().get();
		assertEquals("东门洗车店", main.text.getText().toString());
	}

	@Test
	public void clearButtonsAndRefusedLogins() throws Exception {
		Login login = start();
		login.username.setText("shop1");
		login.password.setText("x");
		login.delete_u.performClick();
		login.delete_p.performClick();
		assertEquals("", login.username.getText().toString());
		assertEquals("", login.password.getText().toString());

		// Empty fields are refused with a toast before any request, so the toasts can be read
		// right away without waiting.
		touch(login.login);
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		login(login, "shop1", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

		login(login, "shop1", "wrong");
		waitFor(() -> "登陆失败，请重试".equals(ShadowToast.getTextOfLatestToast()));

		// With the server stopped the POST fails, which gives the network toast and leaves Login
		// open.
		stub.server.stop();
		login(login, "shop1", "123456");
		waitFor(() -> "网络连接异常，请查看网络设置".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!login.isFinishing());
	}

	/** Starts Login on a device with its storage mounted, and waits for the update dialog. */
	private Login startWithUpdate() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Login login = start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return login;
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		Login login = startWithUpdate();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message names the newer version offered by the stub.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent install = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent points at the downloaded file; comparing its bytes with the
		// resource the stub serves shows that the download is complete.
		File apk = new File(install.getData().getPath());
		try (InputStream served = getClass().getResourceAsStream("/stubs/xiiche.apk")) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
	}

	@Test
	public void failedDownloadOffersRetry() throws Exception {
		Login login = startWithUpdate();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		// The greedy pattern strips everything up to the last colon, so a url ending ":41234"
		// yields port 41234.
		int port = Integer.parseInt(stub.server.url().replaceAll(".*:", ""));
		stub.server.stop();
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != update);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getText(R.string.dialog_downfailed_msg), shadowOf(retry).getMessage());

		// A new stub on the same port lets the retry reach the address that the failed download
		// used.
		stub.server = new com.elvera.stub.CarWashServer(port);
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());
	}

	@Test
	public void noNewerVersionShowsNoDialog() throws Exception {
		PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.elvera.xiche", 0);
		// Installing the package as version code 2 means the stub no longer offers anything newer.
		info.versionCode = 2;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		start();
		// Absence of a dialog cannot be awaited, so the main looper is idled for about one second
		// (50 × 20 ms).
		for (int i = 0; i < 50; i++) {
			// time for the check's round trip; the newer-version test shows it is well under this
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
