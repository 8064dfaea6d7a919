package fennerel.spelain.se.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.ext.CustomAlertDialogBuilder;
import fennerel.spelain.se.model.User;
import fennerel.spelain.se.model.Users;
import fennerel.spelain.se.soap.ContentManager;

/**
 * Creates a saved account, or edits or deletes the one named by the "user" extra. A new account
 * becomes the current user and finishes with result 1; an edit or delete finishes with result 2,
 * which makes the login screen open its account list again.
 */
public class NewAccountActivity extends AccountActivityBase {

	private User editedUser = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.create_account);
		findViewById(R.id.LinearLayout02).setPadding(0, getIntent().getIntExtra("topSpace", 0), 0, 0);

		final EditText nameEdit = (EditText) findViewById(R.id.EditTextName);
		final EditText userEdit = (EditText) findViewById(R.id.EditTextPhone);
		final EditText codeEdit = (EditText) findViewById(R.id.EditTextCode);
		Button createButton = (Button) findViewById(R.id.ButtonCreate);
		Button deleteButton = (Button) findViewById(R.id.ButtonDelete);
		applyLoginButtonStyle(createButton);
		applyLoginButtonStyle(deleteButton);

		String userName = getIntent().getStringExtra("user");
		List<User> users = ContentManager.INSTANCE.getUsers();
		if (userName != null && users != null && indexOf(users, userName) != -1) {
			editedUser = users.get(indexOf(users, userName));
		}
		if (editedUser != null) {
			nameEdit.setText(editedUser.getTitle());
			userEdit.setText(editedUser.getName());
			codeEdit.setText(editedUser.getPassword());
			createButton.setText(R.string.SAVE);
		} else {
			createButton.setText(R.string.NEW_ACCOUNT_TITLE);
			findViewById(R.id.ButtonDeleteLayout).setVisibility(View.GONE);
		}

		createButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save(nameEdit.getText().toString().trim(), userEdit.getText().toString(),
						codeEdit.getText().toString());
			}
		});
		deleteButton.setText(R.string.Delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<User> users = ContentManager.INSTANCE.getUsers();
				users.remove(indexOf(users, editedUser.getName()));
				Users.saveAccoutsInformation(users);
				setResult(2);
				finish();
			}
		});
	}

	private static int indexOf(List<User> users, String name) {
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	private void save(String name, String userName, String code) {
		if (name.length() == 0) {
			showError(R.string.ACCOUNT_NAME_ERROR_MESSAGE);
			return;
		}
		if (!userName.matches("[\\d]{10}") || !code.matches("[\\d]{10}")) {
			showError(R.string.PLEASE_CHECK_THAT_YOU_ONLY_USE_10_DIGITS_);
			return;
		}
		User user = new User();
		user.setTitle(name);
		user.setName(userName);
		user.setPassword(code);
		if (editedUser == null) {
			if (!ContentManager.INSTANCE.saveInUsers(user)) {
				showError(R.string.ACCOUNT_EXIST_MESSAGE);
				return;
			}
			ContentManager.INSTANCE.getCurrentUser().setName(userName);
			ContentManager.INSTANCE.getCurrentUser().setPassword(code);
			ContentManager.INSTANCE.getCurrentUser().rememberMe();
			setResult(1);
		} else {
			List<User> users = ContentManager.INSTANCE.getUsers();
			int index = indexOf(users, editedUser.getName());
			int existing = indexOf(users, userName);
			if (existing != -1 && existing != index) {
				showError(R.string.ACCOUNT_EXIST_MESSAGE);
				return;
			}
			users.set(index, user);
			Users.saveAccoutsInformation(users);
			setResult(2);
		}
		finish();
	}

	private void showError(int messageId) {
		show(new CustomAlertDialogBuilder(this).setLayout(R.layout.section_alert_dialog_ok)
				.setPositiveButtonText(R.string.OK)
				.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
					public void onClick(View v) {
					}
				}).setTitle(getString(R.string.Error)).setMessage(getString(messageId)).create());
	}
}
