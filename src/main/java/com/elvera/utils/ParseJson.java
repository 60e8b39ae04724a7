package com.elvera.utils;

import com.elvera.bean.BusinessUser;
import com.elvera.bean.OrderEntity;
import com.elvera.bean.PayPageBean;
import com.elvera.bean.Survey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's replies. Each reply is a JSON object whose "code" is 0 on success; a reply
 * that cannot be read counts as code -1.
 */
public class ParseJson {

	/** Login: fills user's name and session id on success; returns the reply's code. */
	public static int getLoginResult(String json, BusinessUser user) {
		try {
			JSONObject jo = new JSONObject(json);
			int code = jo.getInt("code");
			if (code == 0) {
				user.setSid(jo.getString("sid"));
				user.setName(jo.getString("name"));
			}
			return code;
		} catch (JSONException e) {
			return -1;
		}
	}

	/**
	 * Price change: the business's prices, price type, price-change password and pending flag.
	 * A refused or unreadable reply leaves payBean as it was.
	 */
	public static void getPriceAdjust(String json, PayPageBean payBean) {
		try {
			JSONObject jo = new JSONObject(json);
			if (jo.getInt("code") == 0) {
				readPrices(jo, payBean);
				payBean.setSuperPwd(jo.getString("superPwd"));
				payBean.setApplyPriceFlag(jo.getInt("applyPriceFlag"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static int getModifyPriceRet(String json) {
		try {
			return new JSONObject(json).getInt("code");
		} catch (JSONException e) {
			return -1;
		}
	}

	/** Order history: the rows of the reply, or null when it cannot be read. */
	public static OrderEntity[] getOrderInfo(String json) {
		try {
			JSONArray orders = new JSONObject(json).getJSONArray("orders");
			OrderEntity[] ret = new OrderEntity[orders.length()];
			for (int i = 0; i < ret.length; i++) {
				JSONObject o = orders.getJSONObject(i);
				ret[i] = new OrderEntity(o.getString("mobile"), o.getString("amount"), o.getString("time"));
			}
			return ret;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A scanned card: {code, PayPageBean, Survey}; the bean and the survey only when code is 0.
	 */
	public static Object[] getScanInfo(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			int code = jo.getInt("code");
			if (code != 0) {
				return new Object[] {code, null, null};
			}
			PayPageBean payBean = new PayPageBean();
			readPrices(jo, payBean);
			payBean.setToken(jo.getString("token"));
			payBean.setMobile(jo.getString("mobile"));
			payBean.setCardBalance(jo.getDouble("balance"));
			payBean.setCardType(jo.getInt("cardType"));
			payBean.setEnableCustomPrice(jo.getBoolean("enableCustomPrice"));
			payBean.setPlateNumbers(jo.getJSONArray("plateNumbers"));
			JSONObject survey = jo.getJSONObject("survey");
			Survey sur = new Survey(survey.getInt("id"), survey.getInt("optionId1"), survey.getInt("optionId2"));
			return new Object[] {code, payBean, sur};
		} catch (JSONException e) {
			return new Object[] {-1, null, null};
		}
	}

	/** A payment: {code, the server's message}. */
	public static Object[] getDepositRet(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			return new Object[] {jo.getInt("code"), jo.optString("info")};
		} catch (JSONException e) {
			return new Object[] {-1, "支付失败，请重试"};
		}
	}

	private static void readPrices(JSONObject jo, PayPageBean payBean) throws JSONException {
		payBean.setPrice1(jo.getDouble("price1"));
		payBean.setPrice2(jo.getDouble("price2"));
		payBean.setPrice3(jo.getDouble("price3"));
		payBean.setPriceType(jo.getInt("priceType"));
	}
}
