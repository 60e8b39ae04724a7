package com.elvera.bean;

/**
 * One row of the order history: the customer's phone, the amount and the date-time.
 */
public class OrderEntity {
	private String cellphone;
	private String cost;
	private String datetime;

	public OrderEntity(String cellphone, String cost, String datetime) {
		this.cellphone = cellphone;
		this.cost = cost;
		this.datetime = datetime;
	}

	public String getCellphone() {
		return cellphone;
	}

	public String getCost() {
		return cost;
	}

	public String getDatetime() {
		return datetime;
	}
}
