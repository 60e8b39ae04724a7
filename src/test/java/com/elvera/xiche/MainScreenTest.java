/*
 * Robolectric tests of MainScreen against the StubServer rule, with shop1 already logged in on the
 * stub. They check that back asks before leaving, and that the price-change password dialog opens
 * ModifyPrice only with the right password. A valid price request becomes pending and blocks a
 * second one. History replaces MainScreen with a ten-row order list whose back button returns with
 * the business name.
 */
package com.elvera.xiche;

import static com.elvera.xiche.StubServer.touch;
import static com.elvera.xiche.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public StubServer stub = new StubServer();
	private MainScreen main;

	@Before
	public void logIn() throws Exception {
		// Logs in on the stub first, so the screen's requests carry a session the stub accepts.
		stub.login("shop1", "123456");
		main = Robolectric.buildActivity(MainScreen.class,
				new Intent().putExtra("bUserName", "东门洗车店")).setup().get();
	}

	@Test
	public void backKeyAndBackButtonAskBeforeLeaving() throws Exception {
		// Both the back key and the back button must open the same exit question.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出？", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling lets the negative button's dismiss take effect before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());

		touch(main.backButton);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出？", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only the positive button leaves the screen.
		waitFor(main::isFinishing);
	}

	/** Touches priceChange and enters the password in the dialog that the reply opens. */
	private Dialog askPriceChange(String password) throws Exception {
		touch(main.priceChange);
		// The dialog appears only after the price-change reply arrives, hence the wait.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.pay).performClick();
		return dialog;
	}

	@Test
	public void priceChangeNeedsTheRightPassword() throws Exception {
		// An empty password and a wrong one each leave a toast; "8888" starts ModifyPrice with the
		// prices and price type from the reply.
		askPriceChange("");
		assertEquals("请输入改价密码", ShadowToast.getTextOfLatestToast());
		askPriceChange("1234");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		askPriceChange("8888");
		Intent modify = shadowOf(main).getNextStartedActivity();
		assertEquals(ModifyPrice.class.getName(), modify.getComponent().getClassName());
		assertEquals(35.0, modify.getDoubleExtra("price2", 0), 0);
		// priceType 1 is the type that getPriceTypeName shows as "标准价", which the next test checks
		// on ModifyPrice.
		assertEquals(1, modify.getIntExtra("priceType", 0));
	}

	@Test
	public void priceChangeIsSentAndThenPending() throws Exception {
		askPriceChange("8888");
		ModifyPrice modify = Robolectric.buildActivity(ModifyPrice.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("25.0元", modify.stander.getText().toString());
		assertEquals("45.0元", modify.seven.getText().toString());
		assertTrue(modify.current_charge_modify_name.getText().toString().contains("标准价"));

		modify.ok.performClick();
		// An empty price field is refused at once, with no request.
		assertEquals("请输入要修改的价格", ShadowToast.getTextOfLatestToast());
		modify.modify_suv.setText("0");
		modify.ok.performClick();
		// The toast for zero arrives only after waiting, and nothing becomes pending.
		waitFor(() -> "价格必须是大于0的数字".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(stub.server.hasPendingAdjustment("shop1"));

		modify.modify_suv.setText("38");
		modify.info.setText("成本上涨");
		// A positive price with a reason is accepted and the stub then records a pending request
		// for shop1.
		modify.ok.performClick();
		waitFor(() -> "申请调价成功，请等待审核".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(stub.server.hasPendingAdjustment("shop1"));

		// While a request is pending, touching price change gives a toast instead of the password
		// dialog.
		touch(main.priceChange);
		waitFor(() -> "您以提交过申请，请等待答复".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void historyShowsTheLastTenOrdersAndBackReturns() throws Exception {
		touch(main.history);
		// History finishes MainScreen as it opens the order list.
		waitFor(main::isFinishing);
		Intent next = shadowOf(main).getNextStartedActivity();
		OrderListScreen orders = Robolectric.buildActivity(OrderListScreen.class, next).setup().get();
		ListView list = orders.findViewById(R.id.list_view);
		assertEquals(10, list.getAdapter().getCount());
		// getView with a null convertView makes ListAdapter inflate a fresh row, so single rows
		// can be read without a layout pass.
		TextView phone = list.getAdapter().getView(0, null, list).findViewById(R.id.cellphone);
		assertEquals("13900000012", phone.getText().toString());
		TextView last = list.getAdapter().getView(9, null, list).findViewById(R.id.datetime);
		assertEquals("2026-12-03 10:06:00", last.getText().toString());

		touch(orders.backButton);
		// The order list's back button starts MainScreen again with the business name it was
		// given.
		Intent back = shadowOf(orders).getNextStartedActivity();
		assertEquals(MainScreen.class.getName(), back.getComponent().getClassName());
		assertEquals("东门洗车店", back.getStringExtra("bUserName"));
	}
}
