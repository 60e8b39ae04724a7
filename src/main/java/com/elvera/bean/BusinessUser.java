package com.elvera.bean;

import android.app.Application;

/**
 * The application object. It holds the logged-in business user, which
 * ParseJson.getLoginResult fills in after a successful login.
 */
public class BusinessUser extends Application {
	private String name;
	private String sid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
}
