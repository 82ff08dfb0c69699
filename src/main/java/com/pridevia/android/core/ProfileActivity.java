/*
 * Shows the current user's profile page (display name, join date, three activity counts, about-me
 * text, profile photo and up to four favorite-track images) and lets the user edit the about-me
 * text, replace the photo from the gallery or camera, and play a signature audio clip. Loading
 * starts in onReadyAndVisible, which runs the user-properties runner and a favorites request;
 * their callbacks push view updates through runOnUiThread, and onNoLongerVisible blanks the views
 * again. The photo popup, onActivityResult and the upload callbacks share the popup image and
 * spinner fields, and the camera's MediaStore URI is kept in a field that is saved across
 * recreation. A fling detector on the scroll container remembers the last two swipes and animates
 * an icon across an overlay when a horizontal swipe and a vertical swipe follow each other.
 */
package com.pridevia.android.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridevia.android.core.api.GetFavoriteTracksRequest;
import com.pridevia.android.core.api.GetUserPropertiesRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.SetAboutMeRequest;
import com.pridevia.android.core.api.SetUserImageRequest;
import com.pridevia.android.core.api.Track;
import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.GameService;
import com.pridevia.audio.PrideviaUserSignaturePlayer.OnCompletionListener;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.radio.R;
import com.pridevia.utils.PrideviaToast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * When hosted inside a PrideviaTabWidget parent, the menu and back keys are forwarded to that
 * parent rather than handled here.
 */
public class ProfileActivity extends AbstractPrideviaActivity {
    public static final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult from the photo popup; onActivityResult picks
     * the upload source by comparing against them.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int CAMERA_TAKE_PHOTO = 2;
    /**
     * Upper bound on about-me characters, checked when Send is pressed; longer text is rejected
     * whole, not truncated, and nothing is sent.
     */
    private static final int MAX_ABOUT_ME_LENGTH = 1000;
    /**
     * Sizes favoriteImages, bounds the listener loop, and is the page size asked of
     * GetFavoriteTracksRequest, so changing it needs matching image views in the layout and in
     * onCreate.
     */
    private static final int NUM_FAVORITES_DISPLAYED = 4;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; the
     * swipe-history reset and the overlay clearing both run through it.
     */
    public Handler h = new Handler();
    /**
     * A fling counts as a swipe only when it moves more than 120 pixels along one axis and its
     * speed on that axis exceeds 200 pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * One runner instance is kept and run again each time the page becomes ready and visible.
     */
    private GetUserPropertiesRequestRunner getUserPropertiesRunner = new GetUserPropertiesRequestRunner();

    /**
     * Filesystem path resolved from the last gallery pick; it is the empty string when the
     * provider gave no path.
     */
    private String selectedImagePath;

    private TextView displayName;
    private TextView joinDate;
    private TextView totalRocketsFired;
    private TextView totalRocketsPlayed;
    private TextView totalVotes;
    private ImageView profileImage;
    private ImageView playButton;
    private ProgressBar playButtonSpinner;
    /**
     * Filled in index order by setFavoriteImages, so slot 0 holds the most recently favorited
     * track's image.
     */
    private ImageView[] favoriteImages = new ImageView[NUM_FAVORITES_DISPLAYED];
    private EditText aboutMe;
    private ImageView overlay;
    private ScrollView profilePageContainer;

    /**
     * The styled " (Edit)" suffix appended after the about-me text; its length is what the edit
     * popup subtracts to recover the bare text.
     */
    private SpannableStringBuilder span;
    private boolean isKeyboardExpanded;

    /**
     * These two containers are swapped back to body-visible, keyboard-buttons-hidden by
     * onDiscardClick.
     */
    private View profileBodyContainer;
    private View keyboardButtonsContainer;
    private GestureDetector gestureDetector;

    //a volatile member for the signature URL, which will be null until loaded
    private volatile Uri signatureUrl;
    //full screen profile photo popup
    private ImageView profilePopupImage;
    /**
     * Both fields are replaced each time the photo popup opens and are read later by the network
     * callbacks; they stay null until a popup has been opened in this activity instance, which
     * onActivityResult checks.
     */
    private ProgressBar profilePopupImageSpinner;

    /**
     * The MediaStore row created just before the camera is launched; the camera writes the photo
     * to it, and the row is looked up again to find the file to upload.
     */
    private Uri imageUri;

    /**
     * Sends every touch on the scroll container to the gesture detector.
     */
    View.OnTouchListener gestureListener;

    // Get tracker.
    private Tracking tracking;

    /**
     * Builds the page: restores a pending camera URI, prepares the edit suffix, and wires the
     * swipe detector, photo popup, favorites clicks and about-me editor. No profile data is
     * requested here; the views stay empty until onReadyAndVisible loads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera's row outlives an activity that is recreated while the camera is in front.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        // Logs the current user identity at verbose level for debugging.
        Log.v("MNF", "my identity: " + PrideviaUserProperties.getInstance().getCurrentUserIdentity());
        tracking = Tracking.get(this);

        setContentView(R.layout.profile_page);
        // The spans cover index 1 to the end, so the leading space stays plain and only "(Edit)"
        // gets medium text size, the jelligreen colour and an underline.
        span = new SpannableStringBuilder(" (Edit)");
        span.setSpan(new TextAppearanceSpan(this,
                android.R.style.TextAppearance_Medium),
                1,
                span.length(),
                0);
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.jelligreen)),
                1,
                span.length(),
                0);
        span.setSpan(new UnderlineSpan(), 1, span.length(), 0);

        overlay = (ImageView) findViewById(R.id.viewOverlay);
        profilePageContainer = (ScrollView) findViewById(R.id.profilePageContainer);
        gestureDetector = new GestureDetector(new MyGestureDetector());

        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // onFling here returns false, so the detector's verdict never consumes the event and the
        // ScrollView still scrolls normally.
        profilePageContainer.setOnTouchListener(gestureListener);
        displayName = (TextView) findViewById(R.id.username);
        joinDate = (TextView) findViewById(R.id.joinDate);
        totalRocketsFired = (TextView) findViewById(R.id.totalRocketsFired);
        totalRocketsPlayed = (TextView) findViewById(R.id.totalRocketsPlayed);
        totalVotes = (TextView) findViewById(R.id.totalVotes);
        profileImage = (ImageView) findViewById(R.id.profileImage);

        //when the image is clicked on profile page, pop up a full screen image to chose from
        //camera or select picture
        View.OnClickListener imageClick = new View.OnClickListener() {
            public void onClick(View v) {
                View photoPopupView = getLayoutInflater().inflate(R.layout.profile_photo_popup, null);

                profilePopupImageSpinner = (ProgressBar) photoPopupView.findViewById(R.id.profilePhotoSpinner);
                // The spinner stays up until the large-photo request either loads an image or
                // fails.
                profilePopupImageSpinner.setVisibility(View.VISIBLE);

                // The fourth argument makes the popup focusable; with outside touches enabled and
                // a background drawable set, a tap outside the popup dismisses it.
                final PopupWindow photoPopup = new PopupWindow(photoPopupView, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,true);
                photoPopup.setOutsideTouchable(true);
                photoPopup.setTouchable(true);
                photoPopup.setAnimationStyle(android.R.style.Animation_Dialog);
                photoPopup.setBackgroundDrawable(new BitmapDrawable());

                profilePopupImage = (ImageView) photoPopupView.findViewById(R.id.profilePhoto);

                Button cancel = (Button) photoPopupView.findViewById(R.id.cancelButton);
                cancel.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        photoPopup.dismiss();
                    }
                });

                Button choosePhoto = (Button) photoPopupView.findViewById(R.id.chosePhotoButton);
                choosePhoto.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // The chooser wraps a GET_CONTENT request for any image type; the picked
                        // content URI comes back in onActivityResult under SELECT_PICTURE.
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                    }
                });

                Button takePhoto = (Button) photoPopupView.findViewById(R.id.takePhotoButton);
                takePhoto.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {

                        // Used only as the title metadata of the MediaStore row, not as a real
                        // file name.
                        String fileName = "new-photo-name.jpg";
                        //create parameters for Intent with file
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, fileName);
                        values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");

                        //if external storage is mounted
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            //store content values
                            imageUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );

                            //create new intent
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            //set photo file path and quality
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                            startActivityForResult(intent, CAMERA_TAKE_PHOTO);
                        }
                        else {
                            PrideviaToast.makeText(
                                        ProfileActivity.this, "Unable to access mounted storage", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Shown before the request is started, so the spinner is visible while the larger
                // photo is fetched.
                photoPopup.showAtLocation(profilePageContainer, Gravity.CENTER, 0, 0);

                //populate the popup window with the larger (seven) picture
                String[] properties = new String[1];
                // Only the large photo URL is requested for the popup; gender arrives in the
                // response and is used for the fallback image.
                properties[0] = "photoSizeSevenUrl";

                // Asks for the current user's properties on the current station. Every branch of
                // the callback hands view work to runOnUiThread, and every branch hides the
                // spinner.
                getGameService().startRequest(new GetUserPropertiesRequest(properties, PrideviaUserProperties.getInstance().getCurrentStationIdentity(),PrideviaUserProperties.getInstance().getCurrentUserIdentity()),
                        new PrideviaTransportCallback<GetUserPropertiesRequest, GetUserPropertiesRequest.Response>() {
                            @Override
                            public void onTransportSuccess(GetUserPropertiesRequest request,
                                                           final GetUserPropertiesRequest.Response response) {
                                if(response.result) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A missing or invalid URL falls back to the default
                                            // male or female picture according to gender.
                                            loadImage(profilePopupImage, response.photoSizeSevenUrl, response.gender);
                                            profilePopupImageSpinner.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                                else {
                                    // A rejected call logs the reason map's error entry and the
                                    // action, then ends exactly like a transport failure: spinner
                                    // hidden and a toast.
                                    String errMsg = "Service Call failed with error: " + response.reasonMap.get("error") +
                                            " response.action: " + response.action;
                                    Log.w(TAG, errMsg);
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run() {
                                            profilePopupImageSpinner.setVisibility(View.INVISIBLE);
                                            PrideviaToast.makeText(ProfileActivity.this, "Get Profile Photo Failed", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTransportFailure(GetUserPropertiesRequest request) {
                                String errMsg = "UserProperties service call failed";
                                Log.w(TAG, errMsg);
                                runOnUiThread(new Runnable()
                                {
                                    public void run() {
                                        profilePopupImageSpinner.setVisibility(View.INVISIBLE);
                                        PrideviaToast.makeText(ProfileActivity.this, "Get Profile Photo Failed", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                );
            }
        };

        // The photo and its edit label share one click handler, so either opens the same popup.
        profileImage.setOnClickListener(imageClick);
        TextView editProfileText = (TextView) findViewById(R.id.editProfileImage);
        editProfileText.setOnClickListener(imageClick);


        profileBodyContainer = findViewById(R.id.profileBodyContainer);

        keyboardButtonsContainer = findViewById(R.id.keyboardButtonsContainer);

        playButton = (ImageView) findViewById(R.id.playButton);
        playButtonSpinner = (ProgressBar) findViewById(R.id.playButtonSpinner);

        favoriteImages[0] = (ImageView) findViewById(R.id.favoritesImageOne);
        favoriteImages[1] = (ImageView) findViewById(R.id.favoritesImageTwo);
        favoriteImages[2] = (ImageView) findViewById(R.id.favoritesImageThree);
        favoriteImages[3] = (ImageView) findViewById(R.id.favoritesImageFour);

        View.OnClickListener favClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every favorite thumbnail launches the same VIEW intent for a fixed URI; which
                // thumbnail was tapped is not passed along.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://favorites/"));
                startActivity(i);
            }
        };
        for (int i = 0; i < NUM_FAVORITES_DISPLAYED; i++) {
            favoriteImages[i].setOnClickListener(favClickListener);
        }


        aboutMe = (EditText) findViewById(R.id.aboutMeText);
        // Disabled until the user-properties callback has filled in the text with its suffix and
        // enabled it, so the editor cannot open before the text exists.
        aboutMe.setEnabled(false);
        OnTouchListener abListener = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The popup opens only on ACTION_UP. Returning true for every event consumes all
                // touches, so the EditText on the page never takes focus or raises the keyboard
                // itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    View popupView = getLayoutInflater().inflate(R.layout.about_me_popup, null);
                    // A new popup is built on every tap; nothing is reused between edits.
                    final PopupWindow editPopup = new PopupWindow(popupView);
                    editPopup.setFocusable(true);

                    Button cancel = (Button) popupView.findViewById(R.id.cancelButton);
                    cancel.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            editPopup.dismiss();
                            // Cancel hides the keyboard through the page container's window token
                            // and discards whatever was typed.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(profilePageContainer.getWindowToken(), 0);
                        }
                    });

                    final EditText editText = (EditText) popupView.findViewById(R.id.aboutMeText);
                    // Returning false lets the EditText still handle the touch, for example to
                    // place the cursor, after the keyboard has been requested.
                    editText.setOnTouchListener(new OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            return false;
                        }
                    });
                    // Strips the trailing suffix by length. For example, "Hi there (Edit)" has 15
                    // characters; minus the 7 of " (Edit)" leaves 8, giving "Hi there". Text
                    // holding only the suffix gives 0, and the empty text left by
                    // onNoLongerVisible gives -7; both fall to the empty branch.
                    String aboutMeStr = aboutMe.getText().toString();
                    if (aboutMeStr.length()-span.length() > 0) {
                        editText.setText(aboutMeStr.substring(0, aboutMeStr.length()-span.length()));
                    } else {
                        editText.setText("");
                    }


                    Button send = (Button) popupView.findViewById(R.id.sendButton);
                    send.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // More than 1000 characters closes the popup with an error toast, and
                            // the typed text is lost; exactly 1000 is allowed.
                            if (editText.getText().toString().length() > MAX_ABOUT_ME_LENGTH) {
                                PrideviaToast.makeText(ProfileActivity.this, "Error: About me text is too long!", Toast.LENGTH_LONG).show();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(profilePageContainer.getWindowToken(), 0);
                                editPopup.dismiss();
                            } else {
                                // Sent without a callback, so the page shows the new text at once
                                // whatever the server does with it.
                                getGameService().startRequest(new SetAboutMeRequest(editText.getText().toString()));
                                aboutMe.setText(editText.getText().toString());
                                // The suffix is appended again so that the next edit can strip it
                                // by length.
                                aboutMe.append(span);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(profilePageContainer.getWindowToken(), 0);
                                editPopup.dismiss();
                            }
                        }
                    });

                    // Sized to its content and centred, with the same outside-tap dismissal set-up
                    // as the photo popup.
                    editPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                    editPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                    editPopup.setOutsideTouchable(true);
                    editPopup.setTouchable(true);
                    editPopup.setAnimationStyle(android.R.style.Animation_Dialog);
                    editPopup.setBackgroundDrawable(new BitmapDrawable());
                    editPopup.showAtLocation(profilePageContainer, Gravity.CENTER, 0, 0);
                }
                return true;
            }
        };

        aboutMe.setOnTouchListener(abListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a timed tracking event that onPause ends, so each visible stretch of the page is
        // measured once.
        tracking.logEvent(Tracking.Event.ACTIVITY_PROFILE, true);
    }

    @Override
    protected void onPause() {
        // The timed event is closed before the superclass pause work runs.
        tracking.endTimedEvent(Tracking.Event.ACTIVITY_PROFILE);

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so a camera result delivered to a recreated activity
        // still knows which MediaStore row to read.
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Each time the page becomes ready and visible, reloads the profile through the runner and
     * asks for NUM_FAVORITES_DISPLAYED favorite tracks, sorted by favorited time descending,
     * carrying only the imageSizeFourUrl property.
     */
    @Override
    public void onReadyAndVisible() {
        super.onReadyAndVisible();

        getUserPropertiesRunner.run();

        GetFavoriteTracksRequest request = new GetFavoriteTracksRequest(1, NUM_FAVORITES_DISPLAYED, "byFavoritedTimeDescending", false, new String[]{"imageSizeFourUrl"}, GetFavoriteTracksRequest.DEFAULT_STATION_IDENTITY);
        getGameService().startRequest(request, new PrideviaTransportCallback<GetFavoriteTracksRequest, GetFavoriteTracksRequest.Response>() {
            @Override
            public void onTransportSuccess(GetFavoriteTracksRequest request, final GetFavoriteTracksRequest.Response response) {
                if (response.result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Images are bound on the UI thread. A rejected call or a transport
                            // failure is only logged, leaving the thumbnails as they were, which
                            // is blank after onNoLongerVisible.
                            List<Track> favoriteTracks = response.tracks;
                            setFavoriteImages(favoriteTracks);
                        }
                    });
                } else {
                    Log.i(TAG, "Service Call failed with error: " + response.reasonMap + " response.action: " + response.action);
                }
            }

            @Override
            public void onTransportFailure(GetFavoriteTracksRequest request) {
                Log.e(TAG, "GetFavoriteTracksRequest transport failed");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed pickers are ignored. Both request codes are only launched from the
        // photo popup, which sets the spinner field; an activity recreated meanwhile has no popup,
        // so its views are made again, unshown, for the upload to report to.
        if(resultCode == RESULT_OK) {
            if (profilePopupImageSpinner == null) {
                View photoPopupView = getLayoutInflater().inflate(R.layout.profile_photo_popup, null);
                profilePopupImageSpinner = (ProgressBar) photoPopupView.findViewById(R.id.profilePhotoSpinner);
                profilePopupImage = (ImageView) photoPopupView.findViewById(R.id.profilePhoto);
            }
            profilePopupImageSpinner.setVisibility(View.VISIBLE);
            // One callback serves both gallery and camera uploads. On success it fetches both
            // photo sizes again and loads them into the popup image and the page's profile image;
            // on every failure path it hides the spinner.
            PrideviaTransportCallback newImageCallback = new PrideviaTransportCallback<SetUserImageRequest, SetUserImageRequest.Response>() {
                @Override
                public void onTransportSuccess(SetUserImageRequest request, SetUserImageRequest.Response response) {
                    //refresh the image with a get user property
                    String[] properties = new String[2];
                    // Both sizes are requested so the large popup photo and the small page photo
                    // refresh together.
                    properties[0] = "photoSizeSevenUrl";
                    properties[1] = "photoSizeFourUrl";

                    getGameService().startRequest(new GetUserPropertiesRequest(properties, PrideviaUserProperties.getInstance().getCurrentStationIdentity(),PrideviaUserProperties.getInstance().getCurrentUserIdentity()),
                            new PrideviaTransportCallback<GetUserPropertiesRequest, GetUserPropertiesRequest.Response>() {
                                @Override
                                public void onTransportSuccess(GetUserPropertiesRequest request,
                                                               final GetUserPropertiesRequest.Response response) {
                                    if(response.result) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // These calls have no gender fallback, so an invalid
                                                // URL leaves the current image in place instead of
                                                // showing a default picture.
                                                loadImage(profilePopupImage, response.photoSizeSevenUrl);
                                                loadImage(profileImage, response.photoSizeFourUrl);
                                                profilePopupImageSpinner.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                    }
                                    else {
                                        // The failure is logged and the spinner hidden, but no
                                        // toast is shown on this path, unlike a failed upload.
                                        String errMsg = "Service Call failed with error: " + response.reasonMap.get("error") +
                                                " response.action: " + response.action;
                                        Log.w(TAG, errMsg);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                profilePopupImageSpinner.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onTransportFailure(GetUserPropertiesRequest request) {
                                    String errMsg = "UserProperties service call failed";
                                    Log.w(TAG, errMsg);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            profilePopupImageSpinner.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }
                    );
                }



                @Override
                public void onTransportFailure(SetUserImageRequest request) {
                    // Also called directly with a null request when the gallery gave no path; it
                    // never reads its argument, so the same toast and spinner reset apply.
                    runOnUiThread(new Runnable()
                    {
                        public void run() {
                            profilePopupImageSpinner.setVisibility(View.INVISIBLE);
                            PrideviaToast.makeText(ProfileActivity.this, "New Image Upload Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };

            if (requestCode == SELECT_PICTURE) {
                // getPath returns "" when no path comes back. Both "" and null skip the upload, which
                // then fails as a lost upload does.
                Uri selectedImageUri = data.getData();
                selectedImagePath = getPath(selectedImageUri);
                if(selectedImagePath != null && !selectedImagePath.equals("")) {
                    File pic = new File(selectedImagePath);
                    getGameService().startRequest(new SetUserImageRequest(pic), newImageCallback);
                } else {
                    newImageCallback.onTransportFailure(null);
                }
            }
            else if (requestCode == CAMERA_TAKE_PHOTO) {
                // The camera branch resolves the file from the saved MediaStore row instead of the
                // returned intent, because the photo was written to that row's URI.
                File image = convertImageUriToFile(imageUri, this);
                getGameService().startRequest(new SetUserImageRequest(image), newImageCallback);
            }
        }
    }

    /**
     * Queries the given content URI for its file path, id and orientation columns and returns a
     * File for the first row's path, or null when the query finds no row. getColumnIndexOrThrow
     * throws IllegalArgumentException if the provider lacks a requested column.
     */
    public static File convertImageUriToFile (Uri imageUri, Activity activity)  {
        Cursor cursor = null;
        try {
            String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.ORIENTATION };
            cursor = activity.getContentResolver().query( imageUri,
                    proj, // Which columns to return
                    null,       // WHERE clause; which rows to return (all rows)
                    null,       // WHERE clause selection arguments (none)
                    null); // Order-by clause
            int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int orientation_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
            // moveToFirst is false on an empty result, which leads to the null return.
            if (cursor.moveToFirst()) {
                String orientation =  cursor.getString(orientation_ColumnIndex);
                return new File(cursor.getString(file_ColumnIndex));
            }
            return null;
        } finally {
            // The finally block closes the cursor on every exit, including the early return and a
            // thrown column error.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Audio.Media.DATA names the same file path column as image rows, so this works for picked
     * images. A provider without that column, or with no row, gives "" as no cursor does.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Audio.Media.DATA };

        // managedQuery hands the cursor's lifecycle to the activity, which is why it is not closed
        // here.
        Cursor cursor = this.managedQuery(uri, projection, null, null, null);
        String path = "";
        if (cursor != null)
        {
            int column_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            // getColumnIndex returns -1 for a missing column, so both a missing column and an
            // empty cursor leave path as "".
            if (column_index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
        }
        return path;
    }

    public void goToFavorites(View v) {
    }

    /**
     * Blanks every profile view when the page leaves view so stale data isn't shown on return;
     * onReadyAndVisible fills them again. Clearing aboutMe also removes the suffix.
     */
    @Override
    public void onNoLongerVisible() {
        displayName.setText("");
        joinDate.setText("");
        totalRocketsFired.setText("");
        totalRocketsPlayed.setText("");
        totalVotes.setText("");
        profileImage.setImageDrawable(null);
        for (int i = 0; i < favoriteImages.length; i ++) {
            favoriteImages[i].setImageDrawable(null);
        }
        aboutMe.setText("");
    }

    /**
     * Binds at most as many images as there are slots; with two tracks, slots 0 and 1 are loaded
     * and slots 2 and 3 keep what they held.
     */
    private void setFavoriteImages(List<Track> favoriteTracks) {
        int numFavorites = Math.min(favoriteTracks.size(), favoriteImages.length);
        for (int index = 0; index < numFavorites; index ++) {
            Track track = favoriteTracks.get(index);
            loadImage(favoriteImages[index], track.imageSizeFourUrl);
        }
    }

    //returns true if the url is valid and the image load was started, false otherwise
    private boolean loadImage(ImageView view, String url) {
        ImageLoader imageLoader = ImageLoader.get(this);
        boolean loaded;

        // null is checked first; URLUtil.isValidUrl then rejects strings without a recognised
        // scheme, and for those the view is left untouched and false is returned.
        if (url != null && URLUtil.isValidUrl(url)) {
            imageLoader.bind(view, url, null);
            loaded = true;
        }
        else {
            loaded = false;
        }
        return loaded;

    }

    /**
     * Falls back to a bundled picture only when no load was started. A null gender or "male" gives
     * the male default; any other value, including "female" or an empty string, gives the female
     * default.
     */
    private void loadImage(ImageView view, String url, String gender) {
        if (!loadImage(view, url)) {
            if (gender == null || gender.equals("male")) {
                view.setImageResource(R.drawable.profile_default_male);
            }
            else {
                view.setImageResource(R.drawable.profile_default_female);
            }
        }
    }

    @Override
    public void onAudioPlaybackServiceConnected(AudioPlaybackService svc) {
        super.onAudioPlaybackServiceConnected(svc);
    }

    /**
     * Does nothing until the properties callback has set signatureUrl. Otherwise the play button
     * is swapped for a spinner, and the completion listener swaps them back on the UI thread;
     * while hidden, the button cannot be tapped to start a second playback.
     */
    public void playSig(View v) {
        if(signatureUrl != null) {
            playButton.setVisibility(View.INVISIBLE);
            playButtonSpinner.setVisibility(View.VISIBLE);

            getAudioPlaybackService().playUri(signatureUrl, new OnCompletionListener() {
                public void onCompletion() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            playButton.setVisibility(View.VISIBLE);
                            playButtonSpinner.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
        }
    }

    public void onSendClick(View v) {
    }

    /**
     * Hides the keyboard and restores the normal body layout, showing the profile body and hiding
     * the keyboard buttons.
     */
    public void onDiscardClick(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(aboutMe.getWindowToken(), 0);
        keyboardButtonsContainer.setVisibility(View.INVISIBLE);
        profileBodyContainer.setVisibility(View.VISIBLE);
    }

    /**
     * MENU is forwarded to the hosting tab widget when there is one and is reported as handled
     * even when there is no parent; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.v(TAG, "MENU down pressed");
            final PrideviaTabWidget prideviaTabWidget = (PrideviaTabWidget) getParent();
            if (prideviaTabWidget != null) {
                prideviaTabWidget.notifyMenuPressed(keyCode, event);
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Back is handed to the hosting tab widget when there is one; only a stand-alone activity uses
     * the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        final PrideviaTabWidget prideviaTabWidget = (PrideviaTabWidget) getParent();
        if (prideviaTabWidget != null) {
            prideviaTabWidget.onBackPressed();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * NONE marks an empty slot in the swipe history, either at start or after a reset.
     */
    public enum SwipeDirection {
        UP,DOWN,LEFT,RIGHT,NONE
    }
    /**
     * Keeps the two most recent swipes: each new swipe shifts the previous one into
     * gestureBeforeLast.
     */
    class MyGestureDetector extends SimpleOnGestureListener {

        private SwipeDirection lastGesture = SwipeDirection.NONE;
        private SwipeDirection gestureBeforeLast = SwipeDirection.NONE;
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Horizontal tests come first, so a diagonal fling passing both axes counts as
                // LEFT or RIGHT. Example: from x=400 to x=200 at velocityX -900 gives
                // 400-200=200>120 and 900>200, so LEFT. A fling whose y decreases is recorded as
                // DOWN and the reverse as UP; checkEasterEgg only compares axes, so the labels
                // don't change its outcome.
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    gestureBeforeLast = lastGesture;
                    lastGesture = SwipeDirection.LEFT;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    gestureBeforeLast = lastGesture;
                    lastGesture = SwipeDirection.RIGHT;
                } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    gestureBeforeLast = lastGesture;
                    lastGesture = SwipeDirection.DOWN;
                } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    gestureBeforeLast = lastGesture;
                    lastGesture = SwipeDirection.UP;
                } else {
                    // Flings below either threshold change nothing: no history shift, no reset
                    // posted and no check.
                    return false;
                }
                // forget the gesture history after a second
                h.postDelayed(new Runnable() {
                    public void run() {

                        gestureBeforeLast = SwipeDirection.NONE;
                        lastGesture = SwipeDirection.NONE;
                    }
                }, 1000);
            }catch (Exception e) {
            }
            // The check runs right after the history shifts, so a qualifying pair triggers before
            // any pending reset can clear it.
            checkEasterEgg();
            return false;
        }

        /**
         * Fires when the last two swipes lie on different axes, such as UP then LEFT; two swipes
         * on the same axis, such as LEFT then RIGHT, do not. The history is cleared on firing, so
         * a following third swipe has only NONE before it and cannot retrigger at once.
         */
        private void checkEasterEgg() {
            boolean showEasterEgg = false;
            if ((lastGesture == SwipeDirection.LEFT || lastGesture == SwipeDirection.RIGHT) &&
                (gestureBeforeLast == SwipeDirection.UP || gestureBeforeLast == SwipeDirection.DOWN)) {
                    showEasterEgg = true;
            } else if ((lastGesture == SwipeDirection.UP || lastGesture == SwipeDirection.DOWN) &&
                    (gestureBeforeLast == SwipeDirection.LEFT || gestureBeforeLast == SwipeDirection.RIGHT)) {
                showEasterEgg = true;
            }

            if (showEasterEgg) {
                lastGesture = SwipeDirection.NONE;
                gestureBeforeLast = SwipeDirection.NONE;

                // The overlay shows the app icon drawable only while the animation runs; it is
                // cleared afterwards.
                overlay.setImageDrawable(getResources().getDrawable(R.drawable.icon));
                AnimationSet anims = new AnimationSet(true);
                // The horizontal position runs from -0.3 to 1.3 of the parent's width at a
                // constant half parent height over 6000 ms, so the icon enters beyond the left
                // edge and leaves past the right edge.
                Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.3F, Animation.RELATIVE_TO_PARENT,1.3F,Animation.RELATIVE_TO_PARENT,.5F,
                        Animation.RELATIVE_TO_PARENT,.5F);
                translate.setDuration(6000);

                // The icon swings between -30 and 30 degrees about its own centre, 300 ms per
                // swing, reversing each time, for 20 repeats.
                Animation rotate = new RotateAnimation(-30.0f,30.0f,RotateAnimation.RELATIVE_TO_SELF,.5f,RotateAnimation.RELATIVE_TO_SELF, .5f);
                rotate.setDuration(300);
                rotate.setRepeatMode(RotateAnimation.REVERSE);
                rotate.setRepeatCount(20);

                anims.addAnimation(rotate);
                anims.addAnimation(translate);
                // The set shares its interpolator with its children, so both movement and swing
                // run at constant speed.
                anims.setInterpolator(new LinearInterpolator());
                anims.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // The icon is removed one second after the animation ends, through the
                        // same handler used for the swipe resets.
                        h.postDelayed(new Runnable() {
                            public void run() {

                                overlay.setImageDrawable(null);
                            }
                        }, 1000);

                    }
                });
                overlay.startAnimation(anims);
            }
        }
    }



    /**
     * Supplies the request and the game service to the shared runner base class and applies a
     * successful response to the page views.
     */
    private class GetUserPropertiesRequestRunner extends
            AbstractPrideviaRequestRunner<GetUserPropertiesRequest,
                    GetUserPropertiesRequest.Response> {

        @Override
        public void onTransportSuccess(GetUserPropertiesRequest request,
                                       final GetUserPropertiesRequest.Response response) {

            Log.v(TAG, "GetUserPropertiesRequest transport succeeded");
            if (response.result) {

                // The response date is parsed as year-month-day hour:minute:second in GMT and
                // shown as month-day-year. The output format uses the device's default time zone,
                // so the shown day can differ from the GMT day near midnight.
                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                SimpleDateFormat newFormat = new SimpleDateFormat("MM-dd-yyyy");

                originalFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = null;
                String joinDateText = "";
                try {
                    // A parse failure leaves date null, and the join date field is then shown
                    // empty rather than failing the whole update.
                    date = originalFormat.parse(response.creationDate);
                } catch (ParseException e) {
                    Log.e(TAG, "invalid date format");
                } finally {
                    if (date != null) {
                        joinDateText = newFormat.format(date);
                    }
                }

                // Written on the callback thread and read by playSig on the UI thread, which is
                // why the field is volatile.
                signatureUrl = response.signatureUrl == null ? null : Uri.parse(response.signatureUrl);

                // A final copy lets the UI runnable capture the formatted value.
                final String joinDateText1 = joinDateText;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "user display name: " + response.displayName + " join date: " + response.creationDate);

                        displayName.setText(response.displayName);
                        joinDate.setText(joinDateText1);
                        // The counts are concatenated onto "" to turn them into text for setText.
                        totalRocketsFired.setText("" + response.totalNumRockets);
                        totalRocketsPlayed.setText("" + response.totalNumRocketsPlayed);
                        totalVotes.setText("" + response.totalNumVotes);
                        // The suffix must go after the server text and editing is enabled only
                        // after that, so that the popup's length-based stripping works.
                        aboutMe.setText(response.aboutMe);
                        aboutMe.append(span);
                        aboutMe.setEnabled(true);

                        // Uses the small photo size with the gender fallback, so users with no
                        // valid photo URL still get a default picture.
                        loadImage(profileImage, response.photoSizeFourUrl, response.gender);
                    }
                });

            } else {
                // A rejected response is only logged; the views stay as onNoLongerVisible left
                // them, blank, and aboutMe stays disabled if it was never enabled.
                Log.w(TAG, "failed GetUserPropertiesRequest " + response.reasonMap);
            }
        }

        @Override
        protected GameService getGameService() {
            // Lends the activity's game service to the runner base class.
            return ProfileActivity.this.getGameService();
        }

        @Override
        protected GetUserPropertiesRequest getRequest() {
            Log.i(TAG, "running rockets and bombs request");
            // Builds a request with the no-argument constructor, unlike the popup requests, which
            // list their properties and identities explicitly.
            return new GetUserPropertiesRequest();
        }
    }

}
