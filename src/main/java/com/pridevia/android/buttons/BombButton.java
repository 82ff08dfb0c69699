package com.pridevia.android.buttons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;

import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.radio.R;

/**
 * Used as the button displays for the current station tracks in the group list
 *
 */
public class BombButton extends ImageTextButton {

	/** the tag for this class */
	public static final String TAG = BombButton.class.getSimpleName();

	/** the unique identifer for the station this button is using */
	private String stationIdentity;

	/** the unique identifier for the track image this button is using */
	private String trackIdentity;

	/** the handler to post back to the ui thread */
	private Handler h;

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

	public BombButton(Context context, AttributeSet attrs) {

		super(context, attrs);
		// The base constructor has already called init below, so this handler is not yet assigned
		// while init runs.
		h = new Handler();
	}

	public BombButton(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		h = new Handler();
	}

	/**
	 * This runs inside the ImageTextButton constructor, before this class's constructor body.
	 */
	@Override
	public void init(Context context, AttributeSet attrs) throws Resources.NotFoundException {
		super.init(context, attrs);

		Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.powerup_bomb_large);
		// decodeResource returns null on failure. Throwing here stops onMeasure from later
		// dereferencing a null image.
		if (image == null) throw new Resources.NotFoundException("could not decode resource");

		setImage(image);

		// The count is read once. For 3 bombs the label is "3", and it stays so until setText is
		// called again.
		int bombs = PrideviaUserProperties.getInstance().getCurrentNumBombs();
		setText(bombs + "");
	}
}
