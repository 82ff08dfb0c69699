/*
 * Holds one track as an immutable value object, assembled through the nested Builder and then only
 * read. A caller fills a Builder, either fresh or copied from an existing Track, chains setters,
 * and calls build(), which hands the Builder to the private constructor that copies each Builder
 * field into the matching final field. Because nothing can be changed after construction, a
 * changed track is made by seeding a Builder with the old Track, overriding some values and
 * building again. Two Tracks count as the same track, and hash alike, purely by identity, so any
 * other field may differ between equal instances.
 */
package com.pridevia.android.core.api;

public final class Track {

	/**
	 * Every field is public and final, so readers access the values directly and no instance can
	 * change after construction; adding a field means touching the field list, both constructors
	 * here, both Builder constructors, a new setter and possibly toString.
	 */
	public final String amazonBuyLink;
	public final String amazonBuyPrice;
	public final String artist;
	public final String artistUrlName;
	public final boolean dedicatable;
	public final boolean dedicated;
	public final boolean dedicatedFromMe;
	public final boolean favorited;
	public final boolean favoriteable;
	public final boolean featured;
	public final boolean rocketable;
	public final boolean bombable;
	/**
	 * The only field that equals and hashCode consult, so it decides whether two Tracks are the
	 * same track, for example when one is used as a key in a HashMap or HashSet.
	 */
	public final String identity;
	public final String imageSizeOneUrl;
	public final String imageSizeTwoUrl;
	public final String imageSizeThreeUrl;
	public final String imageSizeFourUrl;
	public final String imageSizeFiveUrl;
	public final String imageSizeSixUrl;
	public final String imageSizeSevenUrl;
	public final boolean inCurrentCatalog;
	public final boolean isNewInCatalog;
	public final boolean blocked;
	public final String itunesBuyLink;
	public final String itunesBuyPrice;
	public final String lastPlayTime;
	public final int rocketAgeInSeconds;
	public final int rocketLifeRemainingSeconds;
	public final boolean rocketed;
	public final String rocketerClient;
	public final String rocketerIdentity;
	public final int score;
	public final String title;
	public final int totalNumPlays;
	public final String userGender;
	public final int vote;
	public final int onAirPopularity;
	public final int onAirPopularitySensitivityForNegativePopularity;
	public final int onAirPopularitySensitivityForPositivePopularity;
	public final String onAirRocketerDisplayName;
	public final String onAirRocketerGender;
	public final String onAirRocketerPhotoSizeTwoUrl;
	public final String onAirRocketerPhotoSizeFourUrl;
	public final String onAirRocketerUserName;
	public final int onAirVote;
	public final boolean onAirVoteable;
	public final String mediaType;
	public final boolean onAirRocketed;
	public final int numRocketsForRocketPlay;
	public final int numRocketsForRocketFullRocks;
	public final int onAirRemainingSeconds;
	public final int playDuration;
	public final String onAirRocketerClient;
	public final String onAirRocketerIdentity;
	public final String stationIdentity;
	public final String album;

	/**
	 * The only way the Builder creates a Track: each value is copied one by one from the Builder,
	 * so later setter calls on that Builder do not reach a Track already built. Any field left out
	 * here would stay at its Java default, because the compiler only insists that each final field
	 * is assigned, not that it is assigned from the builder.
	 */
	private Track(Builder builder) {
		this.amazonBuyLink = builder.amazonBuyLink;
		this.amazonBuyPrice = builder.amazonBuyPrice;
		this.artist = builder.artist;
		this.artistUrlName = builder.artistUrlName;
		this.dedicatable = builder.dedicatable;
		this.dedicated = builder.dedicated;
		this.dedicatedFromMe = builder.dedicatedFromMe;
		this.favorited = builder.favorited;
		this.favoriteable = builder.favoriteable;
		this.featured = builder.featured;
		this.rocketable = builder.rocketable;
		this.bombable = builder.bombable;
		this.identity = builder.identity;
		this.imageSizeOneUrl = builder.imageSizeOneUrl;
		this.imageSizeTwoUrl = builder.imageSizeTwoUrl;
		this.imageSizeThreeUrl = builder.imageSizeThreeUrl;
		this.imageSizeFourUrl = builder.imageSizeFourUrl;
		this.imageSizeFiveUrl = builder.imageSizeFiveUrl;
		this.imageSizeSixUrl = builder.imageSizeSixUrl;
		this.imageSizeSevenUrl = builder.imageSizeSevenUrl;
		this.inCurrentCatalog = builder.inCurrentCatalog;
		this.isNewInCatalog = builder.isNewInCatalog;
		this.blocked = builder.blocked;
		this.itunesBuyLink = builder.itunesBuyLink;
		this.itunesBuyPrice = builder.itunesBuyPrice;
		this.lastPlayTime = builder.lastPlayTime;
		this.rocketAgeInSeconds = builder.rocketAgeInSeconds;
		this.rocketLifeRemainingSeconds = builder.rocketLifeRemainingSeconds;
		this.rocketed = builder.rocketed;
		this.rocketerClient = builder.rocketerClient;
		this.rocketerIdentity = builder.rocketerIdentity;
		this.score = builder.score;
		this.title = builder.title;
		this.totalNumPlays = builder.totalNumPlays;
		this.userGender = builder.userGender;
		this.vote = builder.vote;
		this.onAirPopularity = builder.onAirPopularity;
		this.onAirPopularitySensitivityForNegativePopularity = builder.onAirPopularitySensitivityForNegativePopularity;
		this.onAirPopularitySensitivityForPositivePopularity = builder.onAirPopularitySensitivityForPositivePopularity;
		this.onAirRocketerDisplayName = builder.onAirRocketerDisplayName;
		this.onAirRocketerGender = builder.onAirRocketerGender;
		this.onAirRocketerPhotoSizeTwoUrl = builder.onAirRocketerPhotoSizeTwoUrl;
		this.onAirRocketerPhotoSizeFourUrl = builder.onAirRocketerPhotoSizeFourUrl;
		this.onAirRocketerUserName = builder.onAirRocketerUserName;
		this.onAirVote = builder.onAirVote;
		this.onAirVoteable = builder.onAirVoteable;
		this.mediaType = builder.mediaType;
		this.onAirRocketed = builder.onAirRocketed;
		this.numRocketsForRocketPlay = builder.numRocketsForRocketPlay;
		this.numRocketsForRocketFullRocks = builder.numRocketsForRocketFullRocks;
		this.onAirRemainingSeconds = builder.onAirRemainingSeconds;
		this.playDuration = builder.playDuration;
		this.onAirRocketerClient = builder.onAirRocketerClient;
		this.onAirRocketerIdentity = builder.onAirRocketerIdentity;
		this.stationIdentity = builder.stationIdentity;
		this.album = builder.album;
	}

	/**
	 * Private no-argument constructor; every field is left at its default value.
	 */
	@SuppressWarnings("unused")
	private Track() {
		// Java requires every final field to be assigned in each constructor, which is why each
		// default is written out here instead of being left implicit. The result differs from new
		// Builder().build(): here strings are null, while the Builder's no-argument constructor
		// starts them as empty strings.
		this.amazonBuyLink = null;
		this.amazonBuyPrice = null;
		this.artist = null;
		this.artistUrlName = null;
		this.dedicatable = false;
		this.dedicated = false;
		this.dedicatedFromMe = false;
		this.favorited = false;
		this.favoriteable = false;
		this.featured = false;
		this.rocketable = false;
		this.bombable = false;
		this.identity = null;
		this.imageSizeOneUrl = null;
		this.imageSizeTwoUrl = null;
		this.imageSizeThreeUrl = null;
		this.imageSizeFourUrl = null;
		this.imageSizeFiveUrl = null;
		this.imageSizeSixUrl = null;
		this.imageSizeSevenUrl = null;
		this.inCurrentCatalog = false;
		this.isNewInCatalog = false;
		this.blocked = false;
		this.itunesBuyLink = null;
		this.itunesBuyPrice = null;
		this.lastPlayTime = null;
		this.rocketAgeInSeconds = 0;
		this.rocketLifeRemainingSeconds = 0;
		this.rocketed = false;
		this.rocketerClient = null;
		this.rocketerIdentity = null;
		this.score = 0;
		this.title = null;
		this.totalNumPlays = 0;
		this.userGender = null;
		this.vote = 0;
		this.onAirPopularity = 0;
		this.onAirPopularitySensitivityForNegativePopularity = 0;
		this.onAirPopularitySensitivityForPositivePopularity = 0;
		this.onAirRocketerDisplayName = null;
		this.onAirRocketerGender = null;
		this.onAirRocketerPhotoSizeTwoUrl = null;
		this.onAirRocketerPhotoSizeFourUrl = null;
		this.onAirRocketerUserName = null;
		this.onAirVote = 0;
		this.onAirVoteable = false;
		this.mediaType = null;
		this.onAirRocketed = false;
		this.numRocketsForRocketPlay = 0;
		this.numRocketsForRocketFullRocks = 0;
		this.onAirRemainingSeconds = 0;
		this.playDuration = 0;
		this.onAirRocketerClient = null;
		this.onAirRocketerIdentity = null;
		this.stationIdentity = null;
		this.album = null;
	}

	/**
	 * Kept consistent with equals by hashing identity alone, so any two equal Tracks always get
	 * the same hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a null identity the term is 0, giving 31 * 1 + 0 = 31; otherwise the result is 31
		// plus the String hash, and overflow simply wraps in int arithmetic, which is harmless for
		// a hash.
		result = prime * result + ((identity == null) ? 0 : identity.hashCode());
		return result;
	}

	/**
	 * Compares identity alone, so two Tracks with the same identity are equal even if their
	 * titles, votes or remaining seconds differ, and a stale snapshot equals a fresh one of the
	 * same track.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class check rejects any object that is not a Track; since Track is final, no
		// subclass can reach this point either.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Track other = (Track) obj;
		// A null identity equals only another null identity, and the else branch cannot throw
		// because identity is known to be non-null there.
		if (identity == null) {
			if (other.identity != null) {
				return false;
			}
		} else if (!identity.equals(other.identity)) {
			return false;
		}
		return true;
	}

	/**
	 * A mutable staging area whose fields mirror Track's; it has no synchronization, so one
	 * instance should be filled from a single thread before build() is called.
	 */
	public static final class Builder {
		private String amazonBuyLink;
		private String amazonBuyPrice;
		private String artist;
		private String artistUrlName;
		private boolean dedicatable;
		private boolean dedicated;
		private boolean dedicatedFromMe;
		private boolean favorited;
		private boolean favoriteable;
		private boolean featured;
		private boolean rocketable;
		private boolean bombable;
		private String identity;
		private String imageSizeOneUrl;
		private String imageSizeTwoUrl;
		private String imageSizeThreeUrl;
		private String imageSizeFourUrl;
		private String imageSizeFiveUrl;
		private String imageSizeSixUrl;
		private String imageSizeSevenUrl;
		private boolean inCurrentCatalog;
		private boolean isNewInCatalog;
		private boolean blocked;
		private String itunesBuyLink;
		private String itunesBuyPrice;
		private String lastPlayTime;
		private int rocketAgeInSeconds;
		private int rocketLifeRemainingSeconds;
		private boolean rocketed;
		private String rocketerClient;
		private String rocketerIdentity;
		private int score;
		private String title;
		private int totalNumPlays;
		private String userGender;
		private int vote;
		private int onAirPopularity;
		private int onAirPopularitySensitivityForNegativePopularity;
		private int onAirPopularitySensitivityForPositivePopularity;
		private String onAirRocketerDisplayName;
		private String onAirRocketerGender;
		private String onAirRocketerPhotoSizeTwoUrl;
		private String onAirRocketerPhotoSizeFourUrl;
		private String onAirRocketerUserName;
		private int onAirVote;
		private boolean onAirVoteable;
		private String mediaType;
		private boolean onAirRocketed;
		private int numRocketsForRocketPlay;
		private int numRocketsForRocketFullRocks;
		private int onAirRemainingSeconds;
		private int playDuration;
		private String onAirRocketerClient;
		private String onAirRocketerIdentity;
		private String stationIdentity;
		private String album;
		
		/**
		 * Seeds every field from an existing Track so a caller can change a few values and build a
		 * modified copy. Passing null throws NullPointerException on the first field read, and
		 * Strings are shared by reference, which is harmless because String is immutable.
		 */
		public Builder(final Track prototype) {
			this.amazonBuyLink = prototype.amazonBuyLink;
			this.amazonBuyPrice = prototype.amazonBuyPrice;
			this.artist = prototype.artist;
			this.artistUrlName = prototype.artistUrlName;
			this.dedicatable = prototype.dedicatable;
			this.dedicated = prototype.dedicated;
			this.dedicatedFromMe = prototype.dedicatedFromMe;
			this.favorited = prototype.favorited;
			this.favoriteable = prototype.favoriteable;
			this.featured = prototype.featured;
			this.rocketable = prototype.rocketable;
			this.bombable = prototype.bombable;
			this.identity = prototype.identity;
			this.imageSizeOneUrl = prototype.imageSizeOneUrl;
			this.imageSizeTwoUrl = prototype.imageSizeTwoUrl;
			this.imageSizeThreeUrl = prototype.imageSizeThreeUrl;
			this.imageSizeFourUrl = prototype.imageSizeFourUrl;
			this.imageSizeFiveUrl = prototype.imageSizeFiveUrl;
			this.imageSizeSixUrl = prototype.imageSizeSixUrl;
			this.imageSizeSevenUrl = prototype.imageSizeSevenUrl;
			this.inCurrentCatalog = prototype.inCurrentCatalog;
			this.isNewInCatalog = prototype.isNewInCatalog;
			this.blocked = prototype.blocked;
			this.itunesBuyLink = prototype.itunesBuyLink;
			this.itunesBuyPrice = prototype.itunesBuyPrice;
			this.lastPlayTime = prototype.lastPlayTime;
			this.rocketAgeInSeconds = prototype.rocketAgeInSeconds;
			this.rocketLifeRemainingSeconds = prototype.rocketLifeRemainingSeconds;
			this.rocketed = prototype.rocketed;
			this.rocketerClient = prototype.rocketerClient;
			this.rocketerIdentity = prototype.rocketerIdentity;
			this.score = prototype.score;
			this.title = prototype.title;
			this.totalNumPlays = prototype.totalNumPlays;
			this.userGender = prototype.userGender;
			this.vote = prototype.vote;
			this.onAirPopularity = prototype.onAirPopularity;
			this.onAirPopularitySensitivityForNegativePopularity = prototype.onAirPopularitySensitivityForNegativePopularity;
			this.onAirPopularitySensitivityForPositivePopularity = prototype.onAirPopularitySensitivityForPositivePopularity;
			this.onAirRocketerDisplayName = prototype.onAirRocketerDisplayName;
			this.onAirRocketerGender = prototype.onAirRocketerGender;
			this.onAirRocketerPhotoSizeTwoUrl = prototype.onAirRocketerPhotoSizeTwoUrl;
			this.onAirRocketerPhotoSizeFourUrl = prototype.onAirRocketerPhotoSizeFourUrl;
			this.onAirRocketerUserName = prototype.onAirRocketerUserName;
			this.onAirVote = prototype.onAirVote;
			this.onAirVoteable = prototype.onAirVoteable;
			this.mediaType = prototype.mediaType;
			this.onAirRocketed = prototype.onAirRocketed;
			this.numRocketsForRocketPlay = prototype.numRocketsForRocketPlay;
			this.numRocketsForRocketFullRocks = prototype.numRocketsForRocketFullRocks;
			this.onAirRemainingSeconds = prototype.onAirRemainingSeconds;
			this.playDuration = prototype.playDuration;
			this.onAirRocketerClient = prototype.onAirRocketerClient;
			this.onAirRocketerIdentity = prototype.onAirRocketerIdentity;
			this.stationIdentity = prototype.stationIdentity;
			this.album = prototype.album;
		}
		
		/**
		 * Only the String fields are set here; booleans stay false and ints stay 0, their Java
		 * defaults. So a Track built without any setter call has empty strings rather than nulls,
		 * and callers can call String methods on its text fields without null checks.
		 */
		public Builder() {
			this.amazonBuyLink = "";
			this.amazonBuyPrice = "";
			this.artist = "";
			this.artistUrlName = "";
			// Starting identity as an empty string means two Tracks built without setIdentity
			// share the same identity and therefore compare equal and hash alike.
			this.identity = "";
			this.imageSizeOneUrl = "";
			this.imageSizeTwoUrl = "";
			this.imageSizeThreeUrl = "";
			this.imageSizeFourUrl = "";
			this.imageSizeFiveUrl = "";
			this.imageSizeSixUrl = "";
			this.imageSizeSevenUrl = "";
			this.itunesBuyLink = "";
			this.itunesBuyPrice = "";
			this.lastPlayTime = "";
			this.rocketerClient = "";
			this.rocketerIdentity = "";
			this.title = "";
			this.userGender = "";
			this.onAirRocketerDisplayName = "";
			this.onAirRocketerGender = "";
			this.onAirRocketerPhotoSizeTwoUrl = "";
			this.onAirRocketerPhotoSizeFourUrl = "";
			this.onAirRocketerUserName = "";
			this.mediaType = "";
			this.onAirRocketerClient = "";
			this.onAirRocketerIdentity = "";
			this.stationIdentity = "";
			this.album = "";
		}
		
		/**
		 * Each call returns a new Track holding the Builder's current values, so one Builder can
		 * build several Tracks, each keeping its own values; later setter calls do not touch
		 * Tracks already built.
		 */
		public Track build() {
			return new Track(this);
		}
		
		/**
		 * Like every setter below, this stores the value without validation and returns this so
		 * calls can be chained; passing null is accepted and replaces the empty-string default
		 * with null.
		 */
		public Builder setAmazonBuyLink(String val) {
			this.amazonBuyLink = val;
			return this;
		}

		public Builder setAmazonBuyPrice(String val) {
			this.amazonBuyPrice = val;
			return this;
		}

		public Builder setArtist(String val) {
			this.artist = val;
			return this;
		}

		public Builder setArtistUrlName(String val) {
			this.artistUrlName = val;
			return this;
		}

		public Builder setDedicatable(boolean val) {
			this.dedicatable = val;
			return this;
		}

		public Builder setDedicated(boolean val) {
			this.dedicated = val;
			return this;
		}

		public Builder setDedicatedFromMe(boolean val) {
			this.dedicatedFromMe = val;
			return this;
		}

		public Builder setFavorited(boolean val) {
			this.favorited = val;
			return this;
		}

		public Builder setFavoriteable(boolean val) {
			this.favoriteable = val;
			return this;
		}

		public Builder setFeatured(boolean val) {
			this.featured = val;
			return this;
		}

		public Builder setRocketable(boolean val) {
			this.rocketable = val;
			return this;
		}

		public Builder setBombable(boolean val) {
			this.bombable = val;
			return this;
		}

		/**
		 * Overrides the field that decides equality and hashing, so changing it on a Builder
		 * copied from a Track yields a Track that is no longer equal to the prototype.
		 */
		public Builder setIdentity(String val) {
			this.identity = val;
			return this;
		}

		public Builder setImageSizeOneUrl(String val) {
			this.imageSizeOneUrl = val;
			return this;
		}

		public Builder setImageSizeTwoUrl(String val) {
			this.imageSizeTwoUrl = val;
			return this;
		}

		public Builder setImageSizeThreeUrl(String val) {
			this.imageSizeThreeUrl = val;
			return this;
		}

		public Builder setImageSizeFourUrl(String val) {
			this.imageSizeFourUrl = val;
			return this;
		}

		public Builder setImageSizeFiveUrl(String val) {
			this.imageSizeFiveUrl = val;
			return this;
		}

		public Builder setImageSizeSixUrl(String val) {
			this.imageSizeSixUrl = val;
			return this;
		}

		public Builder setImageSizeSevenUrl(String val) {
			this.imageSizeSevenUrl = val;
			return this;
		}

		public Builder setInCurrentCatalog(boolean val) {
			this.inCurrentCatalog = val;
			return this;
		}
		
		public Builder setBlocked(boolean val) {
			this.blocked = val;
			return this;
		}

		/**
		 * The setter name drops the "is" prefix, but it writes the isNewInCatalog field.
		 */
		public Builder setNewInCatalog(boolean val) {
			this.isNewInCatalog = val;
			return this;
		}

		public Builder setItunesBuyLink(String val) {
			this.itunesBuyLink = val;
			return this;
		}

		public Builder setItunesBuyPrice(String val) {
			this.itunesBuyPrice = val;
			return this;
		}

		public Builder setLastPlayTime(String val) {
			this.lastPlayTime = val;
			return this;
		}

		/**
		 * Ints are stored as given with no range check, so negative or zero values pass straight
		 * through to the built Track.
		 */
		public Builder setRocketAgeInSeconds(int val) {
			this.rocketAgeInSeconds = val;
			return this;
		}

		public Builder setRocketLifeRemainingSeconds(int val) {
			this.rocketLifeRemainingSeconds = val;
			return this;
		}

		public Builder setRocketed(boolean val) {
			this.rocketed = val;
			return this;
		}

		public Builder setRocketerClient(String val) {
			this.rocketerClient = val;
			return this;
		}

		public Builder setRocketerIdentity(String val) {
			this.rocketerIdentity = val;
			return this;
		}

		public Builder setScore(int val) {
			this.score = val;
			return this;
		}

		public Builder setTitle(String val) {
			this.title = val;
			return this;
		}

		public Builder setTotalNumPlays(int val) {
			this.totalNumPlays = val;
			return this;
		}

		public Builder setUserGender(String val) {
			this.userGender = val;
			return this;
		}

		public Builder setVote(int val) {
			this.vote = val;
			return this;
		}

		public Builder setOnAirPopularity(int val) {
			this.onAirPopularity = val;
			return this;
		}

		public Builder setOnAirPopularitySensitivityForNegativePopularity(int val) {
			this.onAirPopularitySensitivityForNegativePopularity = val;
			return this;
		}

		public Builder setOnAirPopularitySensitivityForPositivePopularity(int val) {
			this.onAirPopularitySensitivityForPositivePopularity = val;
			return this;
		}

		public Builder setOnAirRocketerDisplayName(String val) {
			this.onAirRocketerDisplayName = val;
			return this;
		}

		public Builder setOnAirRocketerGender(String val) {
			this.onAirRocketerGender = val;
			return this;
		}

		public Builder setOnAirRocketerPhotoSizeTwoUrl(String val) {
			this.onAirRocketerPhotoSizeTwoUrl = val;
			return this;
		}

		public Builder setOnAirRocketerPhotoSizeFourUrl(String val) {
			this.onAirRocketerPhotoSizeFourUrl = val;
			return this;
		}

		public Builder setOnAirRocketerUserName(String val) {
			this.onAirRocketerUserName = val;
			return this;
		}

		public Builder setOnAirVote(int val) {
			this.onAirVote = val;
			return this;
		}

		public Builder setOnAirVoteable(boolean val) {
			this.onAirVoteable = val;
			return this;
		}

		public Builder setMediaType(String val) {
			this.mediaType = val;
			return this;
		}

		public Builder setOnAirRocketed(boolean val) {
			this.onAirRocketed = val;
			return this;
		}

		public Builder setNumRocketsForRocketPlay(int val) {
			this.numRocketsForRocketPlay = val;
			return this;
		}

		public Builder setNumRocketsForRocketFullRocks(int val) {
			this.numRocketsForRocketFullRocks = val;
			return this;
		}

		public Builder setOnAirRemainingSeconds(int val) {
			this.onAirRemainingSeconds = val;
			return this;
		}

		public Builder setPlayDuration(int val) {
			this.playDuration = val;
			return this;
		}

		public Builder setOnAirRocketerClient(String val) {
			this.onAirRocketerClient = val;
			return this;
		}

		public Builder setOnAirRocketerIdentity(String val) {
			this.onAirRocketerIdentity = val;
			return this;
		}

		public Builder setStationIdentity(String val) {
			this.stationIdentity = val;
			return this;
		}
		
		/**
		 * Sets the field copied into Track.album by the private constructor.
		 */
		public Builder setAlbum(String val) {
			this.album = val;
			return this;
		}
	}

	/**
	 * Builds the text by plain string concatenation, so any String field that is null prints as
	 * the word null and empty strings show as nothing after the equals sign.
	 */
	@Override
	public String toString() {
		return "Track [amazonBuyLink=" + amazonBuyLink + ", amazonBuyPrice=" + amazonBuyPrice
				+ ", artist=" + artist + ", artistUrlName=" + artistUrlName + ", dedicatable="
				+ dedicatable + ", dedicated=" + dedicated + ", dedicatedFromMe=" + dedicatedFromMe
				+ ", favorited=" + favorited + ", favoriteable=" + favoriteable + ", featured=" + featured
				+ ", rocketable=" + rocketable + ", bombable=" + bombable + ", identity=" + identity
				+ ", imageSizeOneUrl=" + imageSizeOneUrl + ", imageSizeTwoUrl=" + imageSizeTwoUrl
				+ ", imageSizeThreeUrl=" + imageSizeThreeUrl + ", imageSizeFourUrl=" + imageSizeFourUrl
				+ ", imageSizeFiveUrl=" + imageSizeFiveUrl + ", imageSizeSixUrl=" + imageSizeSixUrl
				+ ", imageSizeSevenUrl=" + imageSizeSevenUrl + ", inCurrentCatalog=" + inCurrentCatalog
				+ ", isNewInCatalog=" + isNewInCatalog
				+ ", itunesBuyLink=" + itunesBuyLink + ", itunesBuyPrice="
				+ itunesBuyPrice + ", lastPlayTime=" + lastPlayTime
				+ ", rocketAgeInSeconds=" + rocketAgeInSeconds
				+ ", rocketLifeRemainingSeconds=" + rocketLifeRemainingSeconds + ", rocketed="
				+ rocketed + ", rocketerClient=" + rocketerClient + ", rocketerIdentity="
				+ rocketerIdentity + ", score=" + score + ", title=" + title
				+ ", totalNumPlays=" + totalNumPlays + ", userGender=" + userGender + ", vote="
				+ vote + ", onAirPopularity=" + onAirPopularity
				+ ", onAirPopularitySensitivityForNegativePopularity="
				+ onAirPopularitySensitivityForNegativePopularity
				+ ", onAirPopularitySensitivityForPositivePopularity="
				+ onAirPopularitySensitivityForPositivePopularity
				+ ", onAirRocketerDisplayName=" + onAirRocketerDisplayName
				+ ", onAirRocketerGender=" + onAirRocketerGender
				+ ", onAirRocketerPhotoSizeTwoUrl=" + onAirRocketerPhotoSizeTwoUrl
				+ ", onAirRocketerPhotoSizeFourUrl=" + onAirRocketerPhotoSizeFourUrl
				+ ", onAirRocketerUserName=" + onAirRocketerUserName + ", onAirVote=" + onAirVote
				+ ", onAirVoteable=" + onAirVoteable + ", mediaType=" + mediaType + ", onAirRocketed="
				+ onAirRocketed + ", numRocketsForRocketPlay=" + numRocketsForRocketPlay
				+ ", numRocketsForRocketFullRocks=" + numRocketsForRocketFullRocks
				+ ", onAirRemainingSeconds=" + onAirRemainingSeconds + ", playDuration=" + playDuration
				+ ", onAirRocketerClient=" + onAirRocketerClient + ", onAirRocketerIdentity="
				+ onAirRocketerIdentity + ", stationIdentity=" + stationIdentity + "]";
	}
}
