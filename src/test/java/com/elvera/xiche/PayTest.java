/*
 * Robolectric tests of the scan-to-pay flow against the StubServer rule, with shop1 logged in on
 * the stub. A synthetic camera frame carrying a QR code drives the scanner into Pay. Pay shows the
 * card from the scan reply, sets the amount by vehicle type and hands amount, level and token to
 * ConfirmPay. ConfirmPay charges the card and records an order. Refused cards, refused or failed
 * payments and the accelerometer listener's lifetime are checked too.
 */
package com.elvera.xiche;

import static com.elvera.xiche.StubServer.touch;
import static com.elvera.xiche.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.elvera.bean.BusinessUser;
import com.elvera.bean.OrderEntity;
import com.elvera.client.HttpClient;
import com.elvera.utils.ParseJson;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
	@Rule
	public StubServer stub = new StubServer();

	@Before
	public void logIn() throws Exception {
		stub.login("shop1", "123456");
		// the device plays the app's sounds: Robolectric's MediaPlayer needs them registered
		for (int sound : new int[] {R.raw.beep, R.raw.tada}) {
			// Each sound is registered under the resource URI that MediaPlayer.create looks up,
			// with a length of 300 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.elvera.xiche/" + sound),
					new ShadowMediaPlayer.MediaInfo(300, 0));
		}
	}

	/** A preview frame (NV21) whose luminance shows the QR code of text. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		// NV21 holds width×height luminance bytes followed by half as many chroma bytes; for
		// 640×480 that is 460800 bytes. The chroma part stays zero because the scanner reads only
		// luminance.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Dark modules become luminance 0 and light ones 255, giving the reader full
				// contrast.
				frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}

	@Test
	public void scannedQrCodeOpensPay() throws Exception {
		MainScreen main = Robolectric.buildActivity(MainScreen.class,
				new Intent().putExtra("bUserName", "东门洗车店")).setup().get();
		touch(main.scanRCode);
		Intent scanning = shadowOf(main).getNextStartedActivity();
		CameraTestActivity scan = Robolectric.buildActivity(CameraTestActivity.class, scanning).setup().get();
		Camera.Size size = scan.camera.getParameters().getPreviewSize();
		// A frame with no code makes decoding fail, so the scanner stays open.
		shadowOf(scan.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertTrue(!scan.isFinishing());
		// The QR frame is decoded in the same callback, which starts Pay and finishes the scanner.
		shadowOf(scan.camera).invokePreviewCallback(frame("CARD-GOOD", size.width, size.height));
		assertTrue(scan.isFinishing());
		Intent pay = shadowOf(scan).getNextStartedActivity();
		assertEquals(Pay.class.getName(), pay.getComponent().getClassName());
		assertEquals("CARD-GOOD", pay.getStringExtra("Code"));
		assertEquals("东门洗车店", pay.getStringExtra("bUserName"));

		// A second scanner built from the same intent checks that the back key returns to
		// MainScreen with the name the intent carried.
		CameraTestActivity again = Robolectric.buildActivity(CameraTestActivity.class, scanning).setup().get();
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("东门洗车店", shadowOf(again).getNextStartedActivity().getStringExtra("bUserName"));
	}

	/** Opens Pay for the card, as the scanner does, and waits for the server's answer. */
	private Pay pay(String card) throws Exception {
		Pay pay = Robolectric.buildActivity(Pay.class, new Intent().putExtra("Code", card)
				.putExtra("bUserName", "东门洗车店")).setup().get();
		// A card that cannot be used finishes Pay, and a good one fills the mobile field, so
		// either ends the wait.
		waitFor(() -> pay.isFinishing() || pay.mobile.getText().length() > 0);
		return pay;
	}

	/** Chooses a vehicle type in Pay's option dialog. */
	private static void choose(Pay pay, int type) {
		pay.option.performClick();
		// The option dialog's choices are found by their view ids.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(type).performClick();
	}

	@Test
	public void payShowsTheCardAndSetsTheAmountByVehicleType() throws Exception {
		Pay pay = pay("CARD-GOOD");
		assertEquals("13800000001", pay.mobile.getText().toString());
		assertEquals("卡内余额：500.0", pay.remain.getText().toString());
		assertEquals("当前收费标准：标准价", pay.charge_list.getText().toString());
		GridView plates = pay.findViewById(R.id.gridview);
		// The second plate from the scan reply is shown in grid position 1.
		TextView plate = plates.getAdapter().getView(1, null, plates).findViewById(R.id.chepai);
		assertEquals("京B54321", plate.getText().toString());
		// Before any choice the amount is the standard price from the scan reply.
		assertEquals("25.0", pay.cash.getText().toString());

		choose(pay, R.id.suv);
		assertEquals("35.0", pay.cash.getText().toString());
		pay.confirm.performClick();
		Intent confirm = shadowOf(pay).getNextStartedActivity();
		assertEquals(ConfirmPay.class.getName(), confirm.getComponent().getClassName());
		assertEquals("35.0", confirm.getStringExtra("cashAmount"));
		// Choosing the SUV type sends level "2" and its price as the amount.
		assertEquals("2", confirm.getStringExtra("payLevel1234"));
		assertTrue(confirm.getStringExtra("token").length() > 0);
	}

	@Test
	public void unusableCardsReturnToTheScanner() throws Exception {
		Pay pay = pay("CARD-EXPIRED");
		// An expired card is refused with a toast, and Pay goes back to the scanner.
		assertEquals("洗车卡已过期", ShadowToast.getTextOfLatestToast());
		assertEquals(CameraTestActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

		Pay trial = pay("CARD-TRIAL");
		// A trial card opens Pay but cannot choose the "other" payment option.
		choose(trial, R.id.other);
		assertEquals("体验卡无法使用其他支付方式", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closedPayStopsListeningToTheAccelerometer() {
		ActivityController<Pay> pay = Robolectric.buildActivity(Pay.class, new Intent().putExtra("Code", "CARD-GOOD"));
		SensorManager sensors = (SensorManager) pay.get().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before setup so that Pay finds it when it registers its
		// listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		pay.setup();
		assertTrue(shadowOf(sensors).hasListener(pay.get()));
		pay.destroy();
		// Destroying Pay must unregister its listener.
		assertFalse(shadowOf(sensors).hasListener(pay.get()));
	}

	/** Pay for the card at the standard price, then ConfirmPay as Pay opens it. */
	private ConfirmPay confirm(String card) throws Exception {
		Pay pay = pay(card);
		pay.confirm.performClick();
		return Robolectric.buildActivity(ConfirmPay.class, shadowOf(pay).getNextStartedActivity()).setup().get();
	}

	@Test
	public void confirmedPaymentIsChargedAndRecorded() throws Exception {
		ConfirmPay confirm = confirm("CARD-GOOD");
		assertEquals("本次消费：25.0", confirm.amount.getText().toString());
		// Touching the bad rating before paying exercises the survey path together with the
		// payment.
		touch(confirm.badComm);
		confirm.amountPassword.setText("1234");
		confirm.payButton.performClick();
		waitFor(() -> "支付成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("本次成功支付25.0元", shadowOf(done).getMessage());
		// The standard price of 25.0 is taken from the 500.0 balance, leaving 475.0.
		assertEquals(475.0, stub.server.card("CARD-GOOD").getDouble("balance"), 0);

		BusinessUser user = (BusinessUser) confirm.getApplication();
		// The order list is fetched directly with the session id from the application object; the
		// payment just made is the first row.
		OrderEntity[] orders = ParseJson.getOrderInfo(HttpClient.sendPOSTRequestForInputStream(
				confirm.getString(R.string.action_orderlist), "{\"sid\":\"" + user.getSid() + "\"}"));
		assertEquals("13800000001", orders[0].getCellphone());
		assertEquals("25.0", orders[0].getCost());

		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The success dialog's OK button finishes ConfirmPay and returns to the scanner.
		waitFor(confirm::isFinishing);
		assertEquals(CameraTestActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cardCodeWithQuotesIsPaidAsScanned() throws Exception {
		ConfirmPay confirm = confirm("CARD-\"VIP\"");
		confirm.amountPassword.setText("1234");
		confirm.payButton.performClick();
		waitFor(() -> "支付成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The stub charged the card whose code includes the quotes, so the code reached it
		// unchanged inside the JSON body.
		assertEquals(75.0, stub.server.card("CARD-\"VIP\"").getDouble("balance"), 0);
	}

	@Test
	public void refusedOrFailedPaymentSaysWhy() throws Exception {
		ConfirmPay confirm = confirm("CARD-GOOD");
		confirm.amountPassword.setText("0000");
		confirm.payButton.performClick();
		// A wrong payment password is refused with a toast, and the balance stays at 500.0.
		waitFor(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(500.0, stub.server.card("CARD-GOOD").getDouble("balance"), 0);
		// The pay button is clickable again after a refusal, so the user can retry.
		assertTrue(confirm.payButton.isClickable());

		stub.server.stop();
		confirm.payButton.performClick();
		// With the server stopped the request fails, giving the network toast, and the button
		// stays usable.
		waitFor(() -> "网络异常，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(confirm.payButton.isClickable());

		// with no card read, Pay has no prices to offer
		Pay offline = Robolectric.buildActivity(Pay.class, new Intent().putExtra("Code", "CARD-GOOD")).setup().get();
		// Waits until the loading dialog has closed after the failed scan request.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		offline.option.performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
