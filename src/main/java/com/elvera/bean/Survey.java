package com.elvera.bean;

/**
 * The rating survey sent with a card's scan info: its id and the ids of its two options
 * (option 1 bad, option 2 good).
 */
public class Survey {
	private int id;
	private int option_id1;
	private int option_id2;

	public Survey(int id, int option_id1, int option_id2) {
		this.id = id;
		this.option_id1 = option_id1;
		this.option_id2 = option_id2;
	}

	public int getId() {
		return id;
	}

	public int getOption_id1() {
		return option_id1;
	}

	public int getOption_id2() {
		return option_id2;
	}
}
