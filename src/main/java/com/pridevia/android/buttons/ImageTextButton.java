package com.pridevia.android.buttons;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pridevia.android.core.PrideviaAPIRequestInterface;
import com.pridevia.radio.R;

/**
 * Overrides the ImageButton to incorporate an image that is then
 * transparently over layed n top of is a message id which can be
 * changed
 *  
 *
 */
public abstract class ImageTextButton extends ImageView {

	/** the tag for this class */
	private static final String TAG = ImageTextButton.class.getSimpleName();

	
	/** scale for drawing the current image */
	private float drawScale = 0.0f;

	/** the visibility of the button */
	private int visibility = View.VISIBLE;

	/** the root view for this button */
	private View rootView;
	
	/** the callback to handle request messging for this button */
	private PrideviaAPIRequestInterface APICallback;
	
	/** the current context for this button */
	protected Context context;

	public ImageTextButton(Context context, AttributeSet attrs) {

		super(context, attrs);
		// Overridden init methods run here, before any subclass constructor body or field
		// initializer.
		init(context, attrs);
	}

	public ImageTextButton(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Initialize the class variables from the attributes
	 */
	protected void init(Context context, AttributeSet attrs) throws Resources.NotFoundException {
		
		// save the context
		this.context = context;
		
		// get the attributes (text color, text, text size)
		TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.ImageTextButton);
		// Missing values fall back to blue and size 30.
		int textColor = a.getInt(R.styleable.ImageTextButton_textColor, Color.BLUE);
		// Null when the text attribute is absent.
		String text = a.getString(R.styleable.ImageTextButton_text);
		int textSize = a.getInt(R.styleable.ImageTextButton_textSize, 30);
		
		// set them
		setTextColor(textColor);
		setText(text);
		setTextSize(textSize);
		// The TypedArray is only valid until recycled, so every value is read before this.
		a.recycle();
	}

	/**
	 * @return the visibility
	 */
	public int getVisibility() {
		// Visibility is kept in this field as well as the View's own, and onDraw uses it to skip
		// the image.
		return visibility;
	}

	/**
	 * @param visibility the visibility to set
	 */
	public void setVisibility(int visibility) {
		this.visibility = visibility;
		super.setVisibility(visibility);
	}

	/**
	 * @return the rootView
	 */
	public View getRootView() {
		// Returns the stored view, which is null until setRootView is called, instead of the
		// hierarchy root.
		return rootView;
	}

	/**
	 * @param rootView the rootView to set
	 */
	public void setRootView(View rootView) {
		this.rootView = rootView;
	}

	/* Getters and setters for colors and images */
	// ------------------------------------------
	
	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
	
	public PrideviaAPIRequestInterface getAPICallback() {
		return APICallback;
	}

	public void setAPICallback(PrideviaAPIRequestInterface aPICallback) {
		APICallback = aPICallback;
	}

	/** the size of text to draw in pixels */
	private int textSize;
	
	/** the color of text to draw */
	private int textColor;
	
	/** the text of this button */
	private String text;
	
	/** the image for this button */
	private Bitmap image;
	
	protected void updateDimensions() {
		
		// nothing yet
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// get the intrinsic dimensions
		int intrinsicWidth = getImage().getWidth();
		int intrinsicHeight = getImage().getHeight();
		
		// choose the view's dimensions from the measure specs
		int width = 	choseDimension(widthMeasureSpec, intrinsicWidth);
		int height =	choseDimension(heightMeasureSpec, intrinsicHeight);
		
		// get the scale ratios based on the current dimensions
		float widthRatio = 	width / (float)intrinsicWidth;
		float heightRatio = 	height / (float)intrinsicHeight;
		
		// keep the image's aspect ratio, using the smaller ratio
		drawScale = widthRatio;
		
		if (widthRatio < heightRatio) {
			
			// the height needs adjusting
			height = (int)(intrinsicHeight * widthRatio);
			drawScale = widthRatio;
		}
		
		else if (heightRatio < widthRatio) {
			
			// the width needs adjusting
			width = (int)(intrinsicWidth * heightRatio);
			drawScale = heightRatio;
		}
		
		// set the new dimensions
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Choose one of the sizes based on the mode and preference
	 * @param measureSpec
	 * @param preferred
	 * @return
	 */
	private final int choseDimension(int measureSpec, int preferred) {

		// get the spec
		int mode = MeasureSpec.getMode(measureSpec);
		// UNSPECIFIED keeps the image's own size. AT_MOST takes the full limit, not the smaller of
		// the two, so the image scales up to fill it.
		int result = preferred;

		// consider the size
		switch (mode) {

		case MeasureSpec.EXACTLY:
		case MeasureSpec.AT_MOST:
			// get the size of the spec
			result = MeasureSpec.getSize(measureSpec);
			break;
		}

		// return
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// After the canvas is scaled by drawScale, both the bitmap rectangle and the text position
		// are multiplied by it, so both are given in the image's own size, which the scale turns
		// into the view's. The text is drawn even when the image is skipped.
		super.onDraw(canvas);
		
		// paint an image based on the type
		Bitmap image = getImage();
		Paint textPaint = new Paint();

		// set the paint basics
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(getTextColor());
		// Size in pixels before the canvas scale is applied.
		textPaint.setTextSize(getTextSize());
		// Right alignment puts the text's end at x, 20 units from the right edge and 40 above the
		// bottom.
		textPaint.setTextAlign(Paint.Align.RIGHT);

		// scale the canvas used to draw the image and scale the location of the text judgig by the offset
		// from that scale to the original unscaled dimensions of the canvas
		canvas.scale(drawScale, drawScale);

		// only draw if not invisible
		if (getVisibility() != View.INVISIBLE) {

			// Draw the image
			//
			canvas.drawBitmap(image, null, new Rect(0, 0, image.getWidth(), image.getHeight()), null);
		}

		// Draw the count
		//
		canvas.drawText(getText(), image.getWidth() - 20, image.getHeight() - 40, textPaint);
	}
}
