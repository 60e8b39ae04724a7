/*
 * Checks that ParseJson's reply readers turn HTML, empty, non-JSON or refused replies into a -1
 * code or null without filling the user or page bean. It also checks that HttpClient throws
 * IOException, rather than returning text, when the server rejects a login body that is not JSON.
 */
package com.elvera.xiche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.elvera.bean.BusinessUser;
import com.elvera.bean.PayPageBean;
import com.elvera.client.HttpClient;
import com.elvera.utils.ParseJson;

import org.junit.Rule;
import org.junit.Test;

import java.io.IOException;

/** What the screens get from replies that are refused, unreadable or not there. */
public class RepliesTest {
	/**
	 * Gives each test a fresh server on a free port, named in the xiche.server property.
	 */
	@Rule
	public StubServer stub = new StubServer();

	@Test
	public void unreadableOrRefusedRepliesCountAsFailures() {
		BusinessUser user = new BusinessUser();
		assertEquals(-1, ParseJson.getLoginResult("<html>502</html>", user));
		assertNull(user.getSid());
		// getScanInfo and getDepositRet return Object arrays whose first slot holds the code as an
		// Integer, hence the two casts.
		assertEquals(-1, (int) (Integer) ParseJson.getScanInfo("")[0]);
		assertEquals(-1, (int) (Integer) ParseJson.getDepositRet("oops")[0]);
		assertEquals(-1, ParseJson.getModifyPriceRet("{}"));
		assertNull(ParseJson.getOrderInfo("{\"code\":-1}"));

		// a refused price request leaves no password that any input could match
		PayPageBean bean = new PayPageBean();
		ParseJson.getPriceAdjust("{\"code\":-1,\"info\":\"请重新登录\"}", bean);
		assertNull(bean.getSuperPwd());
		assertEquals(0, bean.getApplyPriceFlag());
	}

	@Test
	public void anAnswerOtherThanOkIsAnError() {
		assertThrows(IOException.class, () -> HttpClient.sendPOSTRequestForInputStream("/mobile/login", "not json"));
	}
}
