// Stand-in for the backend SDK's user (com.eldavik.android, served by no registry): login
// succeeds for a user name with a password and makes the user the one the server serves.
package com.eldavik.android;

public class BaasUser {
	private final String name;
	private String password;

	private BaasUser(String name) {
		this.name = name;
	}

	public static BaasUser withUserName(String name) {
		return new BaasUser(name);
	}

	public BaasUser setPassword(String password) {
		this.password = password;
		return this;
	}

	public void login(BaasHandler<BaasUser> handler) {
		EldaVik box = EldaVik.getDefault();
		if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
			box.answer(handler, BaasResult.<BaasUser>failure("user name and password needed"));
			return;
		}
		box.user = this;
		box.answer(handler, BaasResult.success(this));
	}

	@Override
	public String toString() {
		return name;
	}
}
