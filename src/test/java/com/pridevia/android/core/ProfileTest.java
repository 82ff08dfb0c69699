/*
 * Exercises the profile screen of a signed-in user: reading and editing the about-me text,
 * uploading a profile photo picked from the gallery or taken with the camera, the failures of that
 * upload, keeping a camera result across activity recreation, and playing the user's signature
 * clip. Each test opens the profile through the menu and drives it through its views and popup
 * windows. It then checks the outcome against what GetUserPropertiesRequest returns. The nested
 * Images provider answers for the "media" authority, so gallery and camera results map to real
 * files in the cache directory whose bytes can be compared with the photo the server serves.
 */
package com.pridevia.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevia.AppHost;
import com.pridevia.android.core.api.GetUserPropertiesRequest;
import com.pridevia.radio.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * J16: the profile of the signed-in user, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private AppHost host;
	private Activity profile;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn("alex", "rainbow1");
		host.launch();
		profile = host.menu(R.id.profileItem);
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void showsProfileAndSavesAboutMe() throws Exception {
		String screen = AppHost.screen(profile);
		// AppHost.screen renders each visible text in brackets, and the about-me label carries its
		// (Edit) suffix inside the same text.
		assertTrue(screen, screen.contains("[alex]") && screen.contains("[Here for the loud guitars. (Edit)]"));
		assertNotNull(image(R.id.profileImage));
		// alex has two favourite tracks: two covers of four
		assertNotNull(image(R.id.favoritesImageOne));
		assertNotNull(image(R.id.favoritesImageTwo));
		// A cover is set only on slots that have a favourite, so with two favourites the third
		// slot has no drawable.
		assertNull(image(R.id.favoritesImageThree));

		// The edit field opens prefilled with the saved text.
		assertEquals("Here for the loud guitars.", editAboutMe().getText().toString());
		saveAboutMe("Synths now.");
		assertTrue(AppHost.screen(profile).contains("[Synths now. (Edit)]"));
		assertEquals("Synths now.", host.request(new GetUserPropertiesRequest()).aboutMe);
		// text in any script reaches the server as it was typed
		editAboutMe();
		saveAboutMe("Синтезаторы, 合成器");
		assertEquals("Синтезаторы, 合成器", host.request(new GetUserPropertiesRequest()).aboutMe);

		profile.findViewById(R.id.favoritesImageTwo).performClick();
		Intent link = shadowOf(host.app).getNextStartedActivity();
		assertEquals("jelliradio://favorites/", link.getDataString());
		// Resolving through the package manager shows the tab widget is the activity registered
		// for this link.
		assertEquals(PrideviaTabWidget.class.getName(), host.app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
	}

	@Test
	public void aboutMeTakesAtMostAThousandCharacters() throws Exception {
		// 1001 characters, one over the limit: the save is refused with a toast and the server
		// keeps the old text.
		char[] text = new char[1001];
		Arrays.fill(text, 'a');
		editAboutMe();
		saveAboutMe(new String(text));
		assertEquals("Error: About me text is too long!", toast());
		assertEquals("Here for the loud guitars.", host.request(new GetUserPropertiesRequest()).aboutMe);

		editAboutMe();
		// Exactly 1000 characters, the limit itself, is stored whole.
		saveAboutMe(new String(text, 0, 1000));
		assertEquals(1000, host.request(new GetUserPropertiesRequest()).aboutMe.length());
	}

	@Test
	public void uploadsPhotoFromGalleryAndCamera() throws Exception {
		// Registers Images under the media authority, so MediaStore URIs queried by the app reach
		// it.
		Images images = Robolectric.setupContentProvider(Images.class, "media");
		// The camera path checks external storage state; mounted lets it start the camera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// the host's part: the gallery answers with the image picked, the camera writes to EXTRA_OUTPUT
		photoPopup().findViewById(R.id.chosePhotoButton).performClick();
		// The click only starts the chooser; the image has to exist by the time the result is
		// returned, not before.
		Uri picked = images.add(new byte[] {1, 2, 3});
		// returnResult answers the pending request with this result and hands back the intent that
		// was started, here a chooser that wraps the pick intent in EXTRA_INTENT.
		Intent chooser = host.returnResult(profile, Activity.RESULT_OK, new Intent().setData(picked));
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// photoAtServer downloads the served photo, so byte equality shows the picked file itself
		// was uploaded.
		assertArrayEquals(new byte[] {1, 2, 3}, photoAtServer());

		View popup = photoPopup();
		popup.findViewById(R.id.takePhotoButton).performClick();
		Intent camera = shadowOf(profile).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data, and the app reads the file behind the EXTRA_OUTPUT
		// uri it passed, so that file is written before the result; images.file maps the uri's id
		// to its file.
		Files.write(images.file((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), new byte[] {4, 5});
		host.returnResult(profile, Activity.RESULT_OK, null);
		assertArrayEquals(new byte[] {4, 5}, photoAtServer());
		// The upload spinner is hidden again once the upload completes.
		assertEquals(View.INVISIBLE, popup.findViewById(R.id.profilePhotoSpinner).getVisibility());
	}

	@Test
	public void photoErrors() throws Exception {
		Images images = Robolectric.setupContentProvider(Images.class, "media");
		// With storage removed the camera is never started: only a toast appears.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		photoPopup().findViewById(R.id.takePhotoButton).performClick();
		assertEquals("Unable to access mounted storage", toast());
		assertNull(shadowOf(profile).getNextStartedActivityForResult());

		// the picked image is gone before it is sent
		View popup = photoPopup();
		popup.findViewById(R.id.chosePhotoButton).performClick();
		Uri picked = images.add(new byte[] {1});
		// The provider keeps the row but the file is gone, so reading the image fails at upload
		// time.
		images.file(picked).delete();
		host.returnResult(profile, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("New Image Upload Failed", toast());
		assertEquals(View.INVISIBLE, popup.findViewById(R.id.profilePhotoSpinner).getVisibility());
		// The photo URL still ends in version 0, so no upload reached the server.
		assertTrue(host.request(new GetUserPropertiesRequest()).photoSizeFourUrl.endsWith("/photo/user_1.jpg?v=0"));

		// the gallery answers with an image that the media store has no row for
		popup = photoPopup();
		popup.findViewById(R.id.chosePhotoButton).performClick();
		// Id 99 lies past every file Images holds, so its query returns an empty cursor.
		host.returnResult(profile, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)));
		assertEquals(View.INVISIBLE, popup.findViewById(R.id.profilePhotoSpinner).getVisibility());
		assertEquals("New Image Upload Failed", toast());
	}

	@Test
	public void aPhotoTakenWhileTheScreenIsRecreatedIsUploaded() throws Exception {
		Images images = Robolectric.setupContentProvider(Images.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		photoPopup().findViewById(R.id.takePhotoButton).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
		// As the camera would, the test writes the photo to the output uri before the activity is
		// recreated.
		Files.write(images.file((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), new byte[] {6, 7});
		// low on memory, Android recreates the screen behind the camera from its saved state
		Bundle saved = new Bundle();
		// onSaveInstanceState is protected, so it is called reflectively to capture the bundle the
		// system would keep.
		ReflectionHelpers.callInstanceMethod(profile, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, saved));
		// The new instance knows the output uri only from that bundle, because the camera result
		// below carries no data.
		ActivityController<ProfileActivity> recreated = Robolectric.buildActivity(ProfileActivity.class).setup(saved);
		host.settle();
		// The result goes to the recreated instance under the original request code.
		recreated.get().onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		host.settle();
		assertArrayEquals(new byte[] {6, 7}, photoAtServer());
		// This activity was built outside the host, so the test ends its lifecycle itself.
		recreated.pause().stop().destroy();
	}

	@Test
	public void playsSignature() throws Exception {
		// the host's part: the device's media player plays the clip at the stand-in's URL
		String signature = host.request(new GetUserPropertiesRequest()).signatureUrl;
		// MediaInfo(2000, 0) is a 2000 ms clip with no preparation delay, registered for the exact
		// signature URL so the shadow player can open it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(signature), new ShadowMediaPlayer.MediaInfo(2000, 0));
		View play = profile.findViewById(R.id.playButton);
		play.performClick();
		host.settle(200);
		// While the clip plays, the button is hidden and its spinner shown.
		assertEquals(View.INVISIBLE, play.getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.playButtonSpinner).getVisibility());
		// Three seconds of main-looper time carry the 2000 ms clip past its end, after which the
		// button is shown again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, play.getVisibility());
	}

	private Object image(int id) {
		// Returns null for an image slot with nothing set.
		return ((ImageView) profile.findViewById(id)).getDrawable();
	}

	private EditText editAboutMe() {
		View aboutMe = profile.findViewById(R.id.aboutMeText);
		// Sends a tap as a touch-down and touch-up pair on the label, then reads the field from
		// the newest popup window.
		aboutMe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		aboutMe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		return (EditText) popup().findViewById(R.id.aboutMeText);
	}

	private void saveAboutMe(String text) throws Exception {
		// Uses whatever popup is newest, so the edit popup must already be open.
		View popup = popup();
		((EditText) popup.findViewById(R.id.aboutMeText)).setText(text);
		popup.findViewById(R.id.sendButton).performClick();
		host.settle();
	}

	private View photoPopup() throws Exception {
		// The edit-image control opens the photo popup with its gallery and camera buttons.
		profile.findViewById(R.id.editProfileImage).performClick();
		host.settle();
		return popup();
	}

	private View popup() {
		return shadowOf(host.app).getLatestPopupWindow().getContentView();
	}

	private byte[] photoAtServer() throws Exception {
		// Reads the photoSizeFourUrl the server reports and downloads it; try-with-resources
		// closes the stream.
		try (InputStream in = new URL(host.request(new GetUserPropertiesRequest()).photoSizeFourUrl).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String toast() {
		// Reads the text from the app's custom toast layout, found by its toastLabel view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastLabel)).getText().toString();
	}

	/** The device's media store, as the gallery and the camera fill it: a row per image file. */
	public static class Images extends ContentProvider {
		/**
		 * A file's index in this list is the id in every uri the provider hands out; nothing is
		 * removed, so ids stay valid.
		 */
		private final List<File> files = new ArrayList<File>();

		Uri add(byte[] image) throws Exception {
			// Inserts a row, then writes the bytes to the file that row names.
			Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
			Files.write(file(uri).toPath(), image);
			return uri;
		}

		File file(Uri uri) {
			// Throws IndexOutOfBoundsException for an id past the list, as ArrayList.get does.
			return files.get((int) ContentUris.parseId(uri));
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Names follow the list size, and ContentValues are ignored: the first insert makes
			// image0.jpg with id 0, the next image1.jpg with id 1.
			files.add(new File(getContext().getCacheDir(), "image" + files.size() + ".jpg"));
			return ContentUris.withAppendedId(uri, files.size() - 1);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// An unknown id gives an empty cursor with the asked columns, which is how the app
			// sees a picked image the store has no row for.
			if (ContentUris.parseId(uri) >= files.size()) {
				return cursor;
			}
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) {
				// The DATA column gets the file path; every other asked column gets the row id.
				row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? file(uri).getPath() : ContentUris.parseId(uri);
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Delete and update change nothing and report 0 rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
