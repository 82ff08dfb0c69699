package com.pridevia.android.chat;

import java.util.regex.Pattern;

/**
 * 
 * This one catches arrays of chat emoticons and emoji.
 * 
 */
public class EmoticonsJson {
	
    /**
     * Sorts by group, then by image file name. An entry with a null group is compared by image
     * name alone.
     */
    public static class EmoticonsArrayEntry implements Comparable<EmoticonsArrayEntry> {
    	/**
    	 * e.g.: "o:)"
    	 */
    	public String shortcode;
    	/**
    	 * e.g.: "awesome.png"
    	 */
    	public String img;
    	/**
    	 * image height
    	 */
    	public int h;
    	/**
    	 * image width
    	 */
    	public int w;
    	/**
    	 * e.g.: "Cartoonists"
    	 */
    	public String group;
    	/**
    	 * e.g.: "((?:^|\\s))(8\\-\\))(?:$|\\s)"
    	 */
    	public String regex;
    	
    	/*
    	 * Pridevia-specific fields. 
    	 */
    	
    	public transient Pattern pattern;
    	public transient String url;
    	
    	/**
    	 * Until this is called, pattern stays null.
    	 */
    	public void compile() {
    		this.pattern = Pattern.compile(this.regex);
    	}

		/**
		 * No separator is added: prefix "icons/" and img "awesome.png" give "icons/awesome.png".
		 */
		public void completeImgUrl(String prefix) {
			this.url = prefix + this.img;
		}

		@Override
		public int compareTo(EmoticonsArrayEntry other) {
			int ret = 0;
			
			if (this.group != null && other.group != null) {
				ret = this.group.compareTo(other.group);
			} else if (this.group != other.group) {
				// an entry without a group comes before the grouped ones
				ret = (this.group == null) ? -1 : 1;
			}
			if (ret == 0) {
				ret = this.img.compareTo(other.img);
			}
			
			return ret;
		}
    }
    
    public EmoticonsArrayEntry[] icons;
}
