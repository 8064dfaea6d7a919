package fennerel.spelain.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import fennerel.spelain.se.activity.NewAccountActivity;
import fennerel.spelain.se.activity.RegActivity;
import fennerel.spelain.se.activity.WelcomeActivity;
import fennerel.spelain.se.model.User;
import fennerel.spelain.se.soap.ContentManager;

/** J6: saved accounts, created, picked, edited and deleted from the login screen. */
public class AccountsTest extends AppTestBase {

	private static void fill(NewAccountActivity form, String name, String id, String code) {
		((EditText) form.findViewById(R.id.EditTextName)).setText(name);
		((EditText) form.findViewById(R.id.EditTextPhone)).setText(id);
		((EditText) form.findViewById(R.id.EditTextCode)).setText(code);
		form.findViewById(R.id.ButtonCreate).performClick();
	}

	private static NewAccountActivity openNewAccount(RegActivity reg) {
		reg.findViewById(R.id.ButtonCreateAccount).performClick();
		assertTrue(shadowOf(reg).peekNextStartedActivity().hasExtra("topSpace"));
		return startNext(reg, NewAccountActivity.class).get();
	}

	/** Creates an account as a user would and hands the result back to the login screen. */
	private static void createAccount(RegActivity reg, String name, String id, String code) {
		NewAccountActivity form = openNewAccount(reg);
		fill(form, name, id, code);
		assertTrue(form.isFinishing());
		shadowOf(reg).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), null);
	}

	private static RegActivity loginScreen() {
		return openLoginScreen(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
	}

	private static String field(RegActivity reg, int id) {
		return ((EditText) reg.findViewById(id)).getText().toString();
	}

	@Test
	public void newAccountIsSavedAndFillsTheLoginFields() {
		RegActivity reg = loginScreen();
		createAccount(reg, "Home", BOX_USER, BOX_CODE);
		assertEquals(BOX_USER, field(reg, R.id.EditTextPhone));
		assertEquals(BOX_CODE, field(reg, R.id.EditTextCode));
		List<User> users = ContentManager.INSTANCE.getUsers();
		assertEquals(1, users.size());
		assertEquals("Home", users.get(0).getTitle());
		assertEquals(View.VISIBLE, reg.findViewById(R.id.ManageAccountsLayout).getVisibility());
	}

	@Test
	public void newAccountRefusesEmptyNameWrongDigitsAndKnownId() {
		RegActivity reg = loginScreen();
		createAccount(reg, "Home", BOX_USER, BOX_CODE);
		NewAccountActivity form = openNewAccount(reg);
		fill(form, " ", NO_BOX_USER, NO_BOX_CODE);
		assertEquals(form.getString(R.string.ACCOUNT_NAME_ERROR_MESSAGE), dialogMessage());
		fill(form, "Cabin", "070987654", NO_BOX_CODE);
		assertEquals(form.getString(R.string.PLEASE_CHECK_THAT_YOU_ONLY_USE_10_DIGITS_), dialogMessage());
		fill(form, "Cabin", NO_BOX_USER, "11111111a1");
		assertEquals(form.getString(R.string.PLEASE_CHECK_THAT_YOU_ONLY_USE_10_DIGITS_), dialogMessage());
		fill(form, "Cabin", BOX_USER, NO_BOX_CODE);
		assertEquals(form.getString(R.string.ACCOUNT_EXIST_MESSAGE), dialogMessage());
		assertFalse(form.isFinishing());
		assertEquals(1, ContentManager.INSTANCE.getUsers().size());
	}

	@Test
	public void accountPickerFillsIdAndCode() {
		RegActivity reg = loginScreen();
		createAccount(reg, "Home", BOX_USER, BOX_CODE);
		createAccount(reg, "Cabin", NO_BOX_USER, NO_BOX_CODE);
		reg.findViewById(R.id.ButtonChooseAccount).performClick();
		// A row that the list recycles shows the account at its new position.
		ListView picker = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("Cabin", text(picker.getAdapter().getView(1, row(picker, 0), picker), R.id.ProfileTextView));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(BOX_USER, field(reg, R.id.EditTextPhone));
		assertEquals(BOX_CODE, field(reg, R.id.EditTextCode));
	}

	/** A row of the account list that the login screen shows. */
	private static View accountRow(RegActivity reg, int position) {
		reg.findViewById(R.id.ManageAccountsLayout).performClick();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void accountListEditsDeletesAndSelects() {
		RegActivity reg = loginScreen();
		createAccount(reg, "Home", BOX_USER, BOX_CODE);
		createAccount(reg, "Cabin", NO_BOX_USER, NO_BOX_CODE);

		accountRow(reg, 0).findViewById(R.id.ButtonEditProfile).performClick();
		NewAccountActivity edit = startNext(reg, NewAccountActivity.class).get();
		assertEquals("Home", ((EditText) edit.findViewById(R.id.EditTextName)).getText().toString());
		fill(edit, "Flat", BOX_USER, BOX_CODE);
		assertEquals(2, shadowOf(edit).getResultCode());
		shadowOf(reg).receiveResult(edit.getIntent(), 2, null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Flat", ContentManager.INSTANCE.getUsers().get(0).getTitle());

		// A row that the list recycles shows and selects the account at its new position.
		reg.findViewById(R.id.ManageAccountsLayout).performClick();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		View recycled = list.getAdapter().getView(1, row(list, 0), list);
		assertEquals("Cabin", text(recycled, R.id.ProfileTextView));
		recycled.findViewById(R.id.ButtonSelectProfile).performClick();
		assertEquals(NO_BOX_USER, field(reg, R.id.EditTextPhone));

		accountRow(reg, 1).findViewById(R.id.ButtonEditProfile).performClick();
		NewAccountActivity delete = startNext(reg, NewAccountActivity.class).get();
		delete.findViewById(R.id.ButtonDelete).performClick();
		assertEquals(2, shadowOf(delete).getResultCode());
		shadowOf(reg).receiveResult(delete.getIntent(), 2, null);
		assertEquals(1, ContentManager.INSTANCE.getUsers().size());

		accountRow(reg, 0).findViewById(R.id.ButtonSelectProfile).performClick();
		assertEquals(BOX_USER, field(reg, R.id.EditTextPhone));
		assertEquals(BOX_CODE, field(reg, R.id.EditTextCode));
	}
}
