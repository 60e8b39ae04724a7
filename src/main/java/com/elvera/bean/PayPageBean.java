/*
 * Holds what ParseJson reads from two server replies. getPriceAdjust fills the three prices,
 * priceType, superPwd and applyPriceFlag; getScanInfo makes a new bean and fills the prices and
 * priceType, then the card's token, mobile, balance, type, custom-price switch and plate numbers.
 * Fields the reply does not carry keep their Java defaults (0, false, null).
 */
package com.elvera.bean;

import org.json.JSONArray;

/**
 * What the server tells about a business's prices (price change) and about a scanned card
 * (payment).
 */
public class PayPageBean {
	/** Names of the price types 1, 2 and 3. */
	private static final String[] PRICE_TYPE_NAMES = {"标准价", "会员价", "优惠价"};

	private double price1;
	private double price2;
	private double price3;
	private int priceType;
	private String superPwd;
	private int applyPriceFlag;
	private String token;
	private String mobile;
	private double cardBalance;
	private int cardType;
	private boolean enableCustomPrice;
	/**
	 * Starts as an empty array, so the getter returns a usable array even before a scan reply has
	 * set it.
	 */
	private JSONArray plateNumbers = new JSONArray();

	/**
	 * Maps priceType 1, 2 and 3 to array index 0, 1 and 2, so 1 gives "标准价". Any other value,
	 * including the default 0 that a bean has before readPrices runs, gives "" instead of
	 * throwing.
	 */
	public String getPriceTypeName() {
		return priceType >= 1 && priceType <= PRICE_TYPE_NAMES.length ? PRICE_TYPE_NAMES[priceType - 1] : "";
	}

	public double getPrice1() {
		return price1;
	}

	public void setPrice1(double price1) {
		this.price1 = price1;
	}

	public double getPrice2() {
		return price2;
	}

	public void setPrice2(double price2) {
		this.price2 = price2;
	}

	public double getPrice3() {
		return price3;
	}

	public void setPrice3(double price3) {
		this.price3 = price3;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public String getSuperPwd() {
		return superPwd;
	}

	public void setSuperPwd(String superPwd) {
		this.superPwd = superPwd;
	}

	public int getApplyPriceFlag() {
		return applyPriceFlag;
	}

	public void setApplyPriceFlag(int applyPriceFlag) {
		this.applyPriceFlag = applyPriceFlag;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public double getCardBalance() {
		return cardBalance;
	}

	public void setCardBalance(double cardBalance) {
		this.cardBalance = cardBalance;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public boolean isEnableCustomPrice() {
		return enableCustomPrice;
	}

	public void setEnableCustomPrice(boolean enableCustomPrice) {
		this.enableCustomPrice = enableCustomPrice;
	}

	public JSONArray getPlateNumbers() {
		return plateNumbers;
	}

	public void setPlateNumbers(JSONArray plateNumbers) {
		this.plateNumbers = plateNumbers;
	}
}
