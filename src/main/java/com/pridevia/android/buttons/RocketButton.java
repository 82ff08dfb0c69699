package com.pridevia.android.buttons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.radio.R;

/**
 * Rocket counterpart of BombButton: same layout, rocket image and rocket count.
 */
public class RocketButton extends ImageTextButton {

	/** the unique identifer for the station this button is using */
	private String stationIdentity;
	
	/** the unique identifier for the track image this button is using */
	private String trackIdentity;
	
	/** the group position in the dialog for the track this button represents */
	private int groupPosition;
	
	
	/** the unique identifier for the station this button is using */
	public String getStationIdentity() {
	
		return stationIdentity;
	}
	
	
	public void setStationIdentity(String stationIdentity) {
	
		this.stationIdentity = stationIdentity;
	}
	
	
	public String getTrackIdentity() {
	
		return trackIdentity;
	}
	
	
	public void setTrackIdentity(String trackIdentity) {
	
		this.trackIdentity = trackIdentity;
	}
	
	
	public int getGroupPosition() {
	
		return groupPosition;
	}
	
	
	public void setGroupPosition(int groupPosition) {
	
		this.groupPosition = groupPosition;
	}
	


	public RocketButton(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}
	
	public RocketButton(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
	}
	
	@Override
	public void init(Context context, AttributeSet attrs) throws Resources.NotFoundException {
		super.init(context, attrs);

		Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.powerup_rocket_large);
		// decodeResource returns null on failure. Throwing keeps onMeasure from using a null
		// image.
		if (image == null) throw new Resources.NotFoundException("could not decode resource");
		
		setImage(image);
		
		// Read once during construction; the label does not follow later changes.
		int rockets = PrideviaUserProperties.getInstance().getCurrentNumRockets();
		setText(rockets + "");
	}

}
