package com.elvera.xiche;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elvera.bean.BusinessUser;
import com.elvera.client.HttpClient;
import com.elvera.stub.CarWashServer;
import com.elvera.utils.ParseJson;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the car-wash server's stand-in for each test on a free loopback port and points the
 * app's "xiche.server" setting at it.
 */
public class StubServer extends ExternalResource {
	CarWashServer server;

	@Override
	protected void before() throws Throwable {
		server = new CarWashServer(0);
		System.setProperty("xiche.server", server.url());
	}

	@Override
	protected void after() {
		server.stop();
		System.clearProperty("xiche.server");
	}

	/** Logs the business in as Login does, filling the application's user. */
	BusinessUser login(String account, String password) throws Exception {
		BusinessUser user = (BusinessUser) RuntimeEnvironment.getApplication();
		String reply = HttpClient.sendPOSTRequestForInputStream(user.getString(R.string.action_login),
				"{\"account\":\"" + account + "\",\"password\":\"" + password + "\"}");
		if (ParseJson.getLoginResult(reply, user) != 0) {
			throw new AssertionError(reply);
		}
		return user;
	}

	/** Runs the main looper until the condition holds: the app's requests run on other threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** A finger put down on the view, which the screens' touch listeners act on. */
	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
	}
}
