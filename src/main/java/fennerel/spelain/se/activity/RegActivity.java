/*
 * Runs the login screen, where the user enters a ten-digit phone number and a ten-digit code,
 * picks or manages saved accounts, or opens a screen to create or edit one. The shared state is
 * ContentManager.INSTANCE's current user and user list. updateUserNameAndPassword copies the
 * current user into the fields, and doLogin writes the fields back, saves the user in the list,
 * sets the static login flags and finishes. The inherited touched map records fields whose
 * placeholder text has already been cleared, so the first touch empties a field only once. Any
 * positive result from NewAccountActivity refreshes the fields, and result 2 also reopens the
 * account list.
 */
package fennerel.spelain.se.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.ext.CustomAlertDialogBuilder;
import fennerel.spelain.se.model.User;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.util.Log;

/**
 * Basic login screen implementation
 */
public class RegActivity extends AccountActivityBase {
    /**
     * Tag passed to Log.d in onKeyDown.
     */
    private static String TAG = "fennerel.spelain.se.activity.RegActivity";

    /**
     * Static flag that doLogin sets to true just before finishing. Nothing in this class resets
     * it.
     */
    public static boolean performingLogin = false;

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on every resume, so the button matches the user list at that moment. A
        // null list and an empty list both disable it.
        List<User> users = ContentManager.INSTANCE.getUsers();
        Button chooseAccountButton = (Button)findViewById(R.id.ButtonChooseAccount);
        chooseAccountButton.setEnabled(users != null && users.size() > 0);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key is sent to onBackPressed and consumed (returns true), so the result code is
        // set before the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "onBackPressed");
            onBackPressed();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // MINIMIZE_APP tells the caller the user backed out without logging in. onActivityResult
        // in this class treats any positive code as a change, so this value must not be reused for
        // that meaning here.
        setResult(WelcomeActivity.MINIMIZE_APP);
        finish();
    }

    /**
     * Setup the UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.login);


        final EditText userEdit = (EditText) findViewById(R.id.EditTextPhone);
        final EditText userPassword = (EditText) findViewById(R.id.EditTextCode);

        final CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBoxSavePassword);
        checkBox.setText(getResources().getString(R.string.AUTO_LOGIN));
        // The checkbox starts from the current user's stored auto-login choice. doLogin copies it
        // back.
        checkBox.setChecked(ContentManager.INSTANCE.getCurrentUser().isNeedAutoLogin());

        // Must run after setContentView, because it looks up both fields by id.
        updateUserNameAndPassword();


        LinearLayout accountList = (LinearLayout) findViewById(R.id.ManageAccountsLayout);
        // The account list entry is shown only when there is at least one saved user. A null list
        // or an empty list hides it (GONE).
        accountList.setVisibility((ContentManager.INSTANCE.getUsers() != null && ContentManager.INSTANCE.getUsers().size() > 0) ? View.VISIBLE : View.GONE);
        accountList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManageAccounts();
            }
        });

        Button chooseAccountButton = (Button) findViewById(R.id.ButtonChooseAccount);
        applyLoginButtonStyle(chooseAccountButton);
        chooseAccountButton.setText(R.string.CHANGE_ACCOUNT);

        chooseAccountButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                PVRBaseActivity.showAccountPicker(new PVRBaseActivity.IShowAccountPickerListener() {
                    @Override
                    public void onDone(User selectedUser) {
                        // Both fields are marked as touched so the values the picker fills in are
                        // not wiped by the next touch.
                        touched.put(userPassword, true);
                        touched.put(userEdit, true);
                    }

                    @Override
                    public boolean isMatch(String userName) {
                        // The picker uses this to compare a saved user's name with the text now in
                        // the phone field.
                        return userName.equals(userEdit.getText().toString());
                    }

                    @Override
                    public EditText getUserEdit() {
                        return userEdit;
                    }

                    @Override
                    public EditText getPasswordEdit() {
                        return userPassword;
                    }

                    @Override
                    public PVRActivity getContext() {
                        return RegActivity.this;
                    }
                });
            }
        });

        Button createAccountButton = (Button) findViewById(R.id.ButtonCreateAccount);
        applyLoginButtonStyle(createAccountButton);
        createAccountButton.setText(R.string.NEW_ACCOUNT_TITLE);


        // ARGB value, fully opaque black.
        createAccountButton.setTextColor(0xFF000000);

        createAccountButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                LinearLayout linearLayoutLogin = (LinearLayout) findViewById(R.id.LinearLayoutLogin);
                // The login layout's current height is passed as the "topSpace" extra. Request
                // code 1 marks this as account creation, and showManageAccounts uses 2 for edits.
                int height = linearLayoutLogin.getHeight();
                Intent newAccountActivity = new Intent(RegActivity.this, NewAccountActivity.class);
                newAccountActivity.putExtra("topSpace", height);
                startActivityForResult(newAccountActivity, 1);
            }
        });

        Button loginButton = (Button) findViewById(R.id.ButtonLogin);
        applyLoginButtonStyle(loginButton);
        loginButton.setText(getResources().getString(R.string.LOGIN));


        // TYPE_NULL means no keyboard until the field is touched. The touch listener then
        // switches the field to phone input.
        userEdit.setInputType(InputType.TYPE_NULL);
        userEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Switched to phone input on each touch, because the field starts as TYPE_NULL.
                userEdit.setInputType(EditorInfo.TYPE_CLASS_PHONE);
                // On the first touch only, the placeholder is cleared and the field is recorded,
                // so text typed later is kept.
                if (!touched.containsKey(userEdit)) {
                    userEdit.setText("");
                    touched.put(userEdit, true);
                }

                return false;  // allow message to reach EditTextView so it gets focus
            }
        });

        userEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An editor action (for example Next) on the phone field also prepares the
                // password field, in the same way as touching it.
                userEdit.setInputType(EditorInfo.TYPE_CLASS_PHONE);

                if (!touched.containsKey(userPassword)) {
                    userPassword.setText("");
                    touched.put(userPassword, true);
                    // The code is masked from now on. The placeholder was shown unmasked.
                    userPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
                return false;
            }
        });

        userPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!touched.containsKey(userPassword)) {
                    userPassword.setText("");
                    touched.put(userPassword, true);
                    userPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
                return false;  // allow message to reach EditTextView so it gets focus
            }
        });
        // GO makes the keyboard's action key call the password editor listener below, which
        // attempts the login.
        userPassword.setImeOptions(EditorInfo.IME_ACTION_GO);

        userEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.editbox_background));
        userPassword.setBackgroundDrawable(getResources().getDrawable(R.drawable.editbox_background));

        TextView description = (TextView) findViewById(R.id.TextViewMessage);

        description.setText(getString(R.string.login_description));

        userPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME action id is passed through. doLogin shows its error dialog only for id
                // 0, so a failed attempt from the keyboard shows nothing. Returning false lets
                // default handling continue.
                doLogin(userEdit, userPassword, actionId, checkBox);
                return false;
            }
        });


        loginButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Passes 0, so invalid input from the button always shows the ten-digit
                        // error dialog.
                        doLogin(userEdit, userPassword, 0, checkBox);
                    }
                }
        );

        LinearLayout linearLayoutButtons = (LinearLayout) findViewById(R.id.LinearLayoutButtons);

        DisplayMetrics metrics = new DisplayMetrics();
        // Bottom padding is 50dp, or 25dp when density is at most 1.001, which covers 1.0 with
        // some float slack. Example: density 1.0 gives dpToPx(25), and density 1.5 gives
        // dpToPx(50).
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int bottomPadding = PVRBaseActivity.dpToPx(50);
        if (metrics.density <= 1.001)
            bottomPadding = PVRBaseActivity.dpToPx(25);
        linearLayoutButtons.setPadding(0, PVRBaseActivity.dpToPx(10), 0, bottomPadding);

    }

    /**
     * Fills the fields from the current user when it is saved and marks both as touched. Otherwise
     * it shows the ID_CODE and CONTROL_CODE strings as unmasked placeholders and clears touched,
     * so the next touch empties them.
     */
    private void updateUserNameAndPassword()
    {
        final EditText userEdit = (EditText) findViewById(R.id.EditTextPhone);
        final EditText userPassword = (EditText) findViewById(R.id.EditTextCode);

        if(ContentManager.INSTANCE.getCurrentUser().isUserSaved())
        {
            userEdit.setText(ContentManager.INSTANCE.getCurrentUser().getName());
            userPassword.setText(ContentManager.INSTANCE.getCurrentUser().getPassword());
            touched.put(userEdit, true);
            touched.put(userPassword, true);
            userPassword.setTransformationMethod(new PasswordTransformationMethod());
        }
        else
        {
            String usr = getResources().getString(R.string.ID_CODE);
            String pwd = getResources().getString(R.string.CONTROL_CODE);
            userEdit.setText(usr);
            userPassword.setText(pwd);
            // A null transformation shows the placeholder code as plain text.
            userPassword.setTransformationMethod(null);
            // Clears every entry, so both fields clear on their next touch.
            touched.clear();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Only positive codes reach this. Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so
        // neither refreshes the fields or the account list.
        if (resultCode > 0) {
            updateUserNameAndPassword();
            LinearLayout accountList = (LinearLayout) findViewById(R.id.ManageAccountsLayout);
            accountList.setVisibility((ContentManager.INSTANCE.getUsers() != null && ContentManager.INSTANCE.getUsers().size() > 0) ? View.VISIBLE : View.GONE);
        }

        // Return from account manager
        if (resultCode == 2 && ContentManager.INSTANCE.getUsers() != null && ContentManager.INSTANCE.getUsers().size() > 0) {
            // Edits started from the account list use request 2. When the result is 2 and users
            // exist, the list is opened again.
            showManageAccounts();
        }
    }

    private void doLogin(EditText userEdit, EditText userPassword, int actionId, CheckBox autoLogin) {

        // matches() must cover the whole string, so each field needs exactly ten digits. For
        // example, "0701234567" passes, but "070-1234567" or nine digits fail.
        if (userEdit.getText().toString().matches("[\\d]{10}") && userPassword.getText().toString().matches("[\\d]{10}")) {
            // Hide soft keyboard
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(userPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Name, auto-login choice and password are written to the current user, then
            // rememberMe and saveInUsers run, in that order.
            ContentManager.INSTANCE.getCurrentUser().setName(userEdit.getText().toString());
            ContentManager.INSTANCE.getCurrentUser().setNeedAutoLogin(autoLogin.isChecked());
            ContentManager.INSTANCE.getCurrentUser().setPassword(userPassword.getText().toString());
            ContentManager.INSTANCE.getCurrentUser().rememberMe();

            ContentManager.INSTANCE.saveInUsers(ContentManager.INSTANCE.getCurrentUser());

            // Both static flags are set before finish().
            performingLogin = true;
            WelcomeActivity.omitLoginProcedure = false;

            boolean bFinishing = isFinishing();
            // finish() is called only when the activity is not already finishing.
            if (!bFinishing)
                finish();

        } else if (actionId == 0) {
            // Show message
            Dialog alertDialog = new CustomAlertDialogBuilder(this)
                    .setLayout(R.layout.section_alert_dialog_ok)
                    .setPositiveButtonText(R.string.OK)
                    .setPositiveButton(R.id.dialogButtonOk,
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                }
                            })
                    .setTitle(getString(R.string.Error))
                    .setMessage(
                            getString(R.string.PLEASE_CHECK_THAT_YOU_ONLY_USE_10_DIGITS_))
                    .create();
            show(alertDialog);
        }
    }

    /**
     * Opens a dialog listing the saved users. Each row has an Edit button, which opens
     * NewAccountActivity with request 2, and a Select button, which loads that user into the
     * fields and the current user. getUsers() must be non-null. The callers check this, or act on
     * a layout that is hidden when the list is empty.
     */
    private void showManageAccounts() {
        final EditText userEdit = (EditText) findViewById(R.id.EditTextPhone);
        final EditText userPassword = (EditText) findViewById(R.id.EditTextCode);
        LinearLayout linearLayoutLogin = (LinearLayout) findViewById(R.id.LinearLayoutLogin);
        // The height is read once, when the dialog opens, and passed as "topSpace" to every edit
        // launch.
        final int topSpaceHeight = linearLayoutLogin.getHeight();

        final List<User> users = ContentManager.INSTANCE.getUsers();
        // The list is copied into an array at open time, so users added later appear only after
        // the dialog is rebuilt.
        final User[] userArray = users.toArray(new User[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        PVRBaseActivity.setCustomTitle(builder, getResources().getString(R.string.ACCOUNT_LIST), RegActivity.this);
        final ArrayAdapter<User> adapter = new ArrayAdapter<User>(this, R.layout.section_select_edit_profile_row, R.id.ProfileTextView, userArray) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // A new view is created only when none is recycled; row content and listeners are
                // bound on every call, so a recycled row shows and acts on the user at its position.
                if (view == null) {
                    view = super.getDropDownView(position, convertView, parent);
                }
                // Called on every call to getView and getDropDownView, so a recycled row shows and
                // acts on the user at its position.
                changeView(position, view);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = super.getView(position, convertView, parent);
                }
                changeView(position, view);
                return view;
            }

            // Sets the row's title and button labels, and binds Edit and Select listeners that
            // capture the user at this position.
            private void changeView(final int position, View view) {
                final User newUser = getItem(position);

                TextView nameTextView = (TextView) view.findViewById(R.id.ProfileTextView);
                nameTextView.setText(newUser.getTitle());


                Button editButton = (Button) view.findViewById(R.id.ButtonEditProfile);
                Button selectButton = (Button) view.findViewById(R.id.ButtonSelectProfile);

                editButton.setText(R.string.EDIT);
                selectButton.setText(R.string.SELECT_PROFILE);


                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PVRActivity.hideAlert();

                        Intent newAccountActivity = new Intent(RegActivity.this, NewAccountActivity.class);
                        // String.valueOf turns a null name into the text "null" instead of a null
                        // extra.
                        newAccountActivity.putExtra("user", String.valueOf(newUser.getName()));
                        newAccountActivity.putExtra("topSpace", topSpaceHeight);
                        startActivityForResult(newAccountActivity, 2);
                    }
                });

                selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PVRActivity.hideAlert();
                        if (userEdit != null) {
                            userEdit.setText(newUser.getName());
                        }
                        if (userPassword != null) {
                            userPassword.setText(newUser.getPassword());
                            userPassword.setTransformationMethod(new PasswordTransformationMethod());
                        }

                        // Only the name and password are copied, then rememberMe runs. The
                        // auto-login flag and the saved list are untouched, and the user logs in
                        // only by pressing Login.
                        ContentManager.INSTANCE.getCurrentUser().setName(newUser.getName());
                        ContentManager.INSTANCE.getCurrentUser().setPassword(newUser.getPassword());
                        ContentManager.INSTANCE.getCurrentUser().rememberMe();


                        // Marking both fields as touched keeps the selected values from being
                        // cleared on the next touch.
                        touched.put(userPassword, true);
                        touched.put(userEdit, true);
                    }
                });
            }

        };

        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                hideProgress();
                PVRActivity.hideAlert();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Tapping the row itself only closes the dialog. Only the row's buttons act on the
                // user.
                PVRActivity.hideAlert();
            }
        });
        final AlertDialog alert = builder.create();

        show(alert);
    }
}
