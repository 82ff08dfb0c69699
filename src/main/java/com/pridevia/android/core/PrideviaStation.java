/*
 * Client-side station model, filled from an API Station or through setters. Equality and hashing
 * use identity alone, so two instances with the same identity count as one in sets and maps even
 * if their other fields differ. broadcasting is never copied from Station; it changes only through
 * its setter. getGenresString joins genre names for display.
 */
package com.pridevia.android.core;

import com.pridevia.android.core.api.Genre;
import com.pridevia.android.core.api.Station;
import com.pridevia.android.core.api.TrendingStationGenre;

import java.util.Arrays;

public class PrideviaStation {
  private boolean broadcasting;
  private boolean favorited;

  // Station info
  private String identity;
  private String name;
  private int radioactivity;
  private int numUsersOnline;
  private String websiteSkinAssetRoot;
  private boolean tuneable;
  private String type;
  private TrendingStationGenre[] currentGenres;
  private Genre[] genres;


  public PrideviaStation() {}

  /**
   * Copies every field except broadcasting, which stays false. The genre arrays are stored as the
   * same references, not copies.
   */
  public PrideviaStation(Station station) {
    this.setIdentity(station.identity);
    this.setName(station.name);
    this.setRadioactivity(station.radioactivity);
    this.setNumUsersOnline(station.numUsersOnline);
    this.setWebsiteSkinAssetRoot(station.websiteSkinAssetRoot);
    this.setTuneable(station.tuneable);
    this.setType(station.type);
    this.setCurrentGenres(station.currentGenres);
    this.setFavorited(station.favorited);
    this.setGenres(station.genres);
  }

  public void setGenres(Genre[] genres) {
    this.genres = genres;
  }

  public Genre[] getGenres() {
    return genres;
  }

  /**
   * Joins names with "/" and no trailing slash, so genres Pop and Rock give "Pop/Rock". A null or
   * empty array gives an empty string.
   */
  public String getGenresString() {
    StringBuilder sb;
    String retval = "";
    if (genres != null) {
      sb = new StringBuilder();
      for (int i = 0; i < genres.length; i++) {
        sb.append(genres[i].name);
        if(i != genres.length-1){
          sb.append('/');
        }
      }
      retval = sb.toString();
    }
    return retval;
  }

  public boolean isBroadcasting() {
    return broadcasting;
  }

  public void setBroadcasting(boolean broadcasting) {
    this.broadcasting = broadcasting;
  }

  public boolean isFavorited() {
    return favorited;
  }

  public void setFavorited(boolean favorited) {
    this.favorited = favorited;
  }

  public String getIdentity() {
    return identity;
  }

  public void setIdentity(String identity) {
    this.identity = identity;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getRadioactivity() {
    return radioactivity;
  }

  public void setRadioactivity(int radioactivity) {
    this.radioactivity = radioactivity;
  }

  public int getNumUsersOnline() {
    return numUsersOnline;
  }

  public void setNumUsersOnline(int numUsersOnline) {
    this.numUsersOnline = numUsersOnline;
  }

  public String getWebsiteSkinAssetRoot() {
    return websiteSkinAssetRoot;
  }

  public void setWebsiteSkinAssetRoot(String websiteSkinAssetRoot) {
    this.websiteSkinAssetRoot = websiteSkinAssetRoot;
  }

  public boolean isTuneable() {
    return tuneable;
  }

  public void setTuneable(boolean tuneable) {
    this.tuneable = tuneable;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public TrendingStationGenre[] getCurrentGenres() {
    return currentGenres;
  }

  public void setCurrentGenres(TrendingStationGenre[] currentGenres) {
    this.currentGenres = currentGenres;
  }

  /**
   * Uses identity alone, which keeps it consistent with equals. A null identity hashes to 31 (31 *
   * 1 + 0).
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((identity == null) ? 0 : identity.hashCode());
    return result;
  }

  /**
   * The getClass check means a subclass instance never equals a PrideviaStation. Two stations
   * whose identities are both null are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PrideviaStation other = (PrideviaStation) obj;
    if (identity == null) {
      if (other.identity != null)
        return false;
    } else if (!identity.equals(other.identity))
      return false;
    return true;
  }

  /**
   * Leaves out broadcasting and genres.
   */
  @Override
  public String toString() {
    return "PrideviaStation [identity=" + identity + ", name=" + name + ", radioactivity=" + radioactivity + ", numUsersOnline="
            + numUsersOnline + ", websiteSkinAssetRoot=" + websiteSkinAssetRoot + ", tuneable=" + tuneable + ", type=" + type
            + ", currentGenres=" + Arrays.toString(currentGenres) + ", favorited=" + favorited + "]";
  }
}
