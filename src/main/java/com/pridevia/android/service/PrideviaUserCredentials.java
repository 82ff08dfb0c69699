/*
 * Carries one user's sign-in data in public mutable fields, filled through a chained Builder.
 */
package com.pridevia.android.service;

/**
 * The credentials the current user signed in with, kept by LocalStateManager so that GameService
 * can sign in again.
 */
public final class PrideviaUserCredentials {

	/**
	 * These are the only two sign-in kinds. Every field below may still be left null when
	 * building.
	 */
	public enum LoginType {
		PRIDEVIA, FACEBOOK
	}

	public LoginType loginType;
	public String userNameEmailOrIdentity;
	public String password;
	public String facebookUid;
	public String facebookAccessToken;

	public static final class Builder {
		/**
		 * The builder fills this single instance, and build returns it without copying. Setters
		 * called after build therefore change credentials already handed out.
		 */
		private final PrideviaUserCredentials credentials = new PrideviaUserCredentials();

		public Builder setLoginType(LoginType loginType) {
			credentials.loginType = loginType;
			return this;
		}

		public Builder setUserNameEmailOrIdentity(String userNameEmailOrIdentity) {
			credentials.userNameEmailOrIdentity = userNameEmailOrIdentity;
			return this;
		}

		public Builder setPassword(String password) {
			credentials.password = password;
			return this;
		}

		public Builder setFacebookUid(String facebookUid) {
			credentials.facebookUid = facebookUid;
			return this;
		}

		public Builder setFacebookAccessToken(String facebookAccessToken) {
			credentials.facebookAccessToken = facebookAccessToken;
			return this;
		}

		public PrideviaUserCredentials build() {
			return credentials;
		}
	}
}
