/*
 * Drives EditProfileActivity with Robolectric against the test server and checks the server's
 * people seed after each save. The helpers sign a person in by putting one token into both
 * server.tokens and the preferences. editor() then opens the editor and waits for the profile to
 * fill it. Failed requests are forced by pointing the conference.server property at an unreachable
 * port, and the real address is restored before the warning dialog's OK retries. The photo tests
 * answer the editor's picture and crop intents themselves with a 400x600 JPEG.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.talnomex.conference.activity.CropImage;
import com.talnomex.conference.activity.EditDescriptionActivity;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.activity.EditTagsActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.model.Tag;
import com.talnomex.marketingmix.R;

/** The profile editor: fields, description, tags, passwords and the photo. */
public class AccountProfileTest extends StandInTest {

	/** Signed in as the seed's person id, as the stand-in's sign-in hands out a token. */
	private void signedInAs(int id) {
		// The same "t"+id token goes into server.tokens and USER_TOKEN. Clearing server.tokens
		// later makes the saved token unknown to the server.
		server.tokens.put("t" + id, id);
		PreferencesUtil.putInt("USER_ID", id);
		PreferencesUtil.putString("USER_TOKEN", "t" + id);
	}

	/** The profile editor as MainActivity's "My profile" entry opens it, once the profile has loaded. */
	private EditProfileActivity editor(int id) throws Exception {
		signedInAs(id);
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, new Intent().putExtra("from", 1)).setup().get();
		// A non-empty first name is taken as the sign that the loaded profile has reached the
		// form.
		waitUntil(() -> field(edit, R.id.edit_profile_first_name).length() > 0);
		return edit;
	}

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	private JSONObject person(int id) throws Exception {
		// The seed is read as the server holds it now, so the asserts see what a save wrote. The
		// method returns null when no person has the id.
		JSONArray all = ((JSONObject) server.seed("people")).getJSONArray("people");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
		return null;
	}

	private static void save(EditProfileActivity edit) throws Exception {
		// This waits for the editor to finish, so use it only where the save is expected to
		// succeed.
		shadowOf(edit).clickMenuItem(R.id.done);
		waitUntil(edit::isFinishing);
	}

	private static String tags(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Tag t = (Tag) list.getAdapter().getItem(i);
			// Each tag is written as its name, then + if checked or - if not, then a space. For
			// example, checked Branding and unchecked Data give "Branding+ Data-", and trim drops
			// the last space.
			b.append(t.getTag()).append(t.isChecked() ? "+ " : "- ");
		}
		return b.toString().trim();
	}

	@Test
	public void editNamesVisibilityDescriptionAndTagsFromTheMainMenu() throws Exception {
		signedInAs(1);
		// The start and splash screens run first, before MainActivity is built.
		follow(Robolectric.buildActivity(StartActivity.class).setup().get(), SplashActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (texts(menu.getAdapter().getView(i, null, menu)).equals("My profile\n")) menu.performItemClick(null, i, i);
		// Main is paused and stopped here, and the restart and resume at the end check that the
		// menu header shows the newly saved company.
		controller.pause().stop();
		EditProfileActivity edit = follow(main, EditProfileActivity.class);
		waitUntil(() -> field(edit, R.id.edit_profile_company).getText().toString().equals("Brandwise"));
		field(edit, R.id.edit_profile_company).setText("Brandwise Group");
		field(edit, R.id.edit_profile_age).setText("35");
		// One click turns phone visibility on, as the later assert of true shows.
		edit.findViewById(R.id.edit_profile_phone_enabled).performClick();

		edit.findViewById(R.id.edit_profile_desc_ll).performClick();
		EditDescriptionActivity desc = follow(edit, EditDescriptionActivity.class);
		assertEquals("Runs the brand team at Brandwise.", field(desc, R.id.send_question_message).getText().toString());
		field(desc, R.id.send_question_message).setText("Leads the brand team.");
		shadowOf(desc).clickMenuItem(R.id.save);
		// This is asserted right after the click, with no wait.
		assertTrue(desc.isFinishing());

		edit.findViewById(R.id.edit_profile_skills_ll).performClick();
		EditTagsActivity tagsScreen = follow(edit, EditTagsActivity.class);
		ListView list = (ListView) tagsScreen.findViewById(R.id.listview);
		// This is the seed's tag order and state for person 1.
		assertEquals("Strategy- Advertising- Analytics- Data- Branding+ Social media+", tags(list));
		list.performItemClick(null, 0, 0);
		// Position 0 checks Strategy and position 5 unchecks Social media, as the later assert
		// shows.
		list.performItemClick(null, 5, 5);
		// "Video" adds a checked tag. The empty entry and the lowercase "video" add nothing, so
		// the list ends with one "Video+".
		for (String typed : new String[] { "Video", "", "video" }) {
			field(tagsScreen, R.id.element_add_tag_edit_text).setText(typed);
			tagsScreen.findViewById(R.id.element_add_tag_save_btn).performClick();
		}
		assertEquals("Strategy+ Advertising- Analytics- Data- Branding+ Social media- Video+", tags(list));
		// The tag screen is left through home, not a save button, yet the changes still reach the
		// saved profile.
		shadowOf(tagsScreen).clickMenuItem(android.R.id.home);
		assertTrue(tagsScreen.isFinishing());

		save(edit);
		JSONObject anna = person(1);
		assertEquals("Brandwise Group", anna.getString("company_name"));
		assertEquals(35, anna.getInt("person_age"));
		assertTrue(anna.getBoolean("is_phone_public"));
		assertEquals("Leads the brand team.", anna.getString("description"));
		// Only the checked tags are saved, in list order.
		assertEquals("[\"Strategy\",\"Branding\",\"Video\"]", anna.getJSONArray("tags").toString());
		// The stored USER_COMPANY joins the company and the job title with " / ".
		assertEquals("Brandwise Group / Marketing Manager", PreferencesUtil.getString("USER_COMPANY"));
		controller.restart().resume();
		assertTrue(texts(main.findViewById(R.id.menu_user_ll)).contains("Brandwise Group / Marketing Manager"));
	}

	@Test
	public void saveNeedsTheNamesRetriesEverythingAndKeepsTheUserOnAFailedReply() throws Exception {
		EditProfileActivity edit = editor(1);
		field(edit, R.id.edit_profile_first_name).setText("");
		shadowOf(edit).clickMenuItem(R.id.done);
		// An empty first name stops the save with a toast.
		assertEquals(edit.getString(R.string.obligatory_fields), lastToast());

		field(edit, R.id.edit_profile_first_name).setText("Anna");
		field(edit, R.id.edit_profile_age).setText("40");
		edit.findViewById(R.id.edit_profile_phone_enabled).performClick();
		// Port 1 on localhost is unreachable, so the save fails and shows the warning dialog. The
		// real address is restored before OK, so the retry reaches the server.
		System.setProperty("conference.server", "http://127.0.0.1:1");
		shadowOf(edit).clickMenuItem(R.id.done);
		Dialog dialog = warning();
		System.setProperty("conference.server", server.url());
		dialog.findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(edit::isFinishing);
		assertEquals(40, person(1).getInt("person_age"));
		assertTrue(person(1).getBoolean("is_phone_public"));
		// The tags are still the two checked seed tags, so the retry sent them along with the
		// changed fields.
		assertEquals(2, person(1).getJSONArray("tags").length());

		edit = editor(1);
		// With no tokens, the server rejects the saved token. The test expects the progress dialog
		// to close, the editor to stay open and USER_ID to stay 1.
		server.tokens.clear();
		shadowOf(edit).clickMenuItem(R.id.done);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(edit.isFinishing());
		assertEquals(1, PreferencesUtil.getInt("USER_ID"));
	}

	@Test
	public void changeThePasswordWithTheOldOneAndRetryAfterANetworkError() throws Exception {
		EditProfileActivity edit = editor(1);
		EditText old = field(edit, R.id.edit_profile_old_password), neu = field(edit, R.id.edit_profile_new_password);
		old.setText("secret");
		neu.setText("secret");
		edit.findViewById(R.id.edit_profile_save_password).performClick();
		// A new password equal to the old one is refused with a toast.
		assertEquals(edit.getString(R.string.password_error_new), lastToast());
		old.setText("guess");
		neu.setText("better");
		edit.findViewById(R.id.edit_profile_save_password).performClick();
		// A wrong old password gets the server's "Wrong password" message as a toast.
		waitUntil(() -> "Wrong password".equals(lastToast()));

		old.setText("secret");
		System.setProperty("conference.server", "http://127.0.0.1:1");
		edit.findViewById(R.id.edit_profile_save_password).performClick();
		Dialog dialog = warning();
		System.setProperty("conference.server", server.url());
		dialog.findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(() -> edit.getString(R.string.password_changed).equals(lastToast()));
		assertEquals(Sha1.getHash("better"), person(1).getString("password"));
	}

	@Test
	public void setAFirstPasswordTypedTwice() throws Exception {
		// Person 5 has no password in the seed. For such a person the first field takes the new
		// password, as its hint shows, and the second must repeat it.
		EditProfileActivity edit = editor(5);
		EditText first = field(edit, R.id.edit_profile_old_password), again = field(edit, R.id.edit_profile_new_password);
		assertEquals(edit.getString(R.string.new_password), first.getHint().toString());
		first.setText("lena-1");
		again.setText("lena-2");
		edit.findViewById(R.id.edit_profile_save_password).performClick();
		// Two different entries are refused with a toast.
		assertEquals(edit.getString(R.string.password_error), lastToast());
		again.setText("lena-1");
		edit.findViewById(R.id.edit_profile_save_password).performClick();
		waitUntil(() -> edit.getString(R.string.password_changed).equals(lastToast()));
		assertEquals(Sha1.getHash("lena-1"), person(5).getString("password"));
	}

	/** Answers the picture intent the editor started: writes a 400x600 picture where it asked for it. */
	private static IntentForResult pickPicture(EditProfileActivity edit, int button) throws Exception {
		edit.findViewById(R.id.edit_profile_add).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// The chosen button started an activity for a result with EXTRA_OUTPUT. The test writes
		// the picture to that path itself and then returns RESULT_OK to the editor.
		IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
		Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(edit).receiveResult(asked.intent, Activity.RESULT_OK, null);
		return asked;
	}

	/** The avatar the stand-in serves for the person. */
	private BufferedImage avatar(int id) throws Exception {
		// The widths asserted on this picture are those of the uploaded image, not 50.
		try (InputStream in = new URL(server.url() + "/people/1/" + id + "/50x50.jpg").openStream()) {
			return ImageIO.read(in);
		}
	}

	@Test
	public void removeThenTakeACameraPhotoCroppedAndUploaded() throws Exception {
		EditProfileActivity edit = editor(1);
		// The photo is removed first, so an is_avatar_set of 1 later comes from the new upload.
		edit.findViewById(R.id.edit_profile_remove).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pickPicture(edit, R.id.add_picture_camera_btn).intent.getAction());
		// After the camera result, the editor starts CropImage for a result. The test runs the
		// cropper and hands its result code back.
		IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		cropper.findViewById(R.id.crop_image_save).performClick();
		shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);
		save(edit);
		assertEquals(1, person(1).getInt("is_avatar_set"));
		// The 400x600 shot comes back 300 wide after cropping.
		assertEquals(300, avatar(1).getWidth());
	}

	@Test
	public void aCameraPhotoTakenWhileTheEditorIsRecreatedGoesToTheCropper() throws Exception {
		signedInAs(1);
		ActivityController<EditProfileActivity> c = Robolectric.buildActivity(EditProfileActivity.class, new Intent().putExtra("from", 1)).setup();
		c.get().findViewById(R.id.edit_profile_add).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.add_picture_camera_btn).performClick();
		IntentForResult asked = shadowOf(c.get()).getNextStartedActivityForResult();
		// The activity is recreated between the camera launch and its result. The crop intent must
		// still carry the EXTRA_OUTPUT path.
		c.recreate();
		Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(c.get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(c.get()).getNextStartedActivityForResult();
		assertEquals(out.getPath(), crop.intent.getStringExtra("image-path"));
	}

	@Test
	public void galleryPhotoIsUploaded() throws Exception {
		// The gallery branch runs with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EditProfileActivity edit = editor(3);
		assertEquals(Intent.ACTION_PICK, pickPicture(edit, R.id.add_picture_gallery_btn).intent.getAction());
		save(edit);
		assertEquals(1, person(3).getInt("is_avatar_set"));
		// No crop step runs here, so the full 400 width is uploaded.
		assertEquals(400, avatar(3).getWidth());
	}

	@Test
	public void removeThePhoto() throws Exception {
		EditProfileActivity edit = editor(1);
		// Person 1 has a photo in the seed, so the remove control is shown.
		assertEquals(TextView.VISIBLE, edit.findViewById(R.id.edit_profile_remove).getVisibility());
		edit.findViewById(R.id.edit_profile_remove).performClick();
		save(edit);
		// This polls, because the removal can reach the server after the editor has finished.
		waitUntil(() -> person(1).getInt("is_avatar_set") == 0);
	}
}
