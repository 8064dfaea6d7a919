/*
 * Base for screens hosted inside the tab host TabsActivity.INSTANCE: it locks the orientation on
 * each resume and opens and closes an analytics session around start and stop. On start and create
 * it registers itself and its handler with ContentManager as the top activity. Static helpers
 * build dialogs on the UI thread and keep the latest one in the shared alertDialog, which
 * onRestart hands back to ContentManager.forceDialogs. Logout stops the background check on a
 * worker thread, then returns through handler to finish the host. Other helpers schedule alarms
 * and their notifications, draw storage use and copy checked marks from Recording.hash and
 * Scheduling.hash into reloaded lists.
 */
package fennerel.spelain.se.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.db.DatabaseHelper;
import fennerel.spelain.se.ext.CustomAlertDialogBuilder;
import fennerel.spelain.se.model.Alarm;
import fennerel.spelain.se.model.Recording;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.model.User;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.TimeHelper;
import fennerel.spelain.se.util.Log;

public abstract class PVRBaseActivity extends PVRActivity {

    private static String TAG = PVRBaseActivity.class.getName();
    /**
     * The latest dialog built by either showMessage or showMessageOKCancel; it is static, so it is
     * shared by all instances, and onRestart passes it to ContentManager.forceDialogs.
     */
    private static Dialog alertDialog;
    /**
     * Source of request codes for alarms created with id 0; it starts at the process's start in
     * seconds, so a generated id is never 0 and stays above the ids that an earlier process gave
     * the alarms still pending.
     */
    static int uniqueID = (int) (System.currentTimeMillis() / 1000);

    /**
     * Becomes true once onConnectionError is called; this class never resets it.
     */
    protected boolean showNoContact = false;

    /**
     * Set in onCreate from the inflated layout; isPortrait returns it.
     */
    boolean portrait;

    /**
     * Created with the activity, so it posts to the UI thread; ContentManager receives it as the
     * top activity's handler, and doLogout uses it to come back from its worker thread.
     */
    public Handler handler = new Handler();

    public PVRBaseActivity() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so any lock set by freezeOrientation ends when the activity comes
        // back.
        updateRequestedOrientations();
    }

    /**
     * Only consulted when isPortraitOnly returns false.
     */
    protected boolean isLandScapeOnly() {
        return false;
    }

    /**
     * Portrait by default; a subclass must override this to false before isLandScapeOnly has any
     * effect.
     */
    protected boolean isPortraitOnly() {
        return true;
    }

    protected void updateRequestedOrientations() {
        // Portrait wins if a subclass returns true from both checks; if both are false the
        // orientation is left unspecified.
        if (isPortraitOnly())
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (isLandScapeOnly())
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Locks the screen in its current orientation; the lock lasts until updateRequestedOrientations
     * runs again.
     */
    protected void freezeOrientation() {

        // Any orientation other than landscape, including undefined, is locked as portrait.
        Configuration config = getResources().getConfiguration();
        this.setRequestedOrientation(config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    public void onConnectionError() {
        this.showNoContact = true;
    }

    public boolean isPortrait() {
        return this.portrait;
    }
    /**
     * Forwards the event and its parameters to FlurryAgent.onEvent; any exception, such as one
     * from a null map in the key loop, is logged and swallowed, so an analytics failure does not
     * reach the caller.
     */
    public static void logEvent(String eventId, HashMap<String, String> parameters) {
        try {
            for (String key : parameters.keySet()) {
                String s = parameters.get(key);

            }
            FlurryAgent.onEvent(eventId, parameters);
        } catch (Exception e) {
            Log.e(TAG, "", e);

        }

    }

    @Override
    protected void onStart() {
        try {
            // Location reporting is switched off before the session opens.
            FlurryAgent.setReportLocation(false);
            FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        super.onStart();
        // Called after super.onStart, so the activity that started most recently is the one
        // ContentManager sees as top.
        ContentManager.setTopActivity(this,this.handler);


    }

    @Override
    protected void onStop() {
        try {
            // Closes the session opened in onStart; a failure is only logged, and super.onStop
            // still runs.
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the host reports through checkFinish that it is finishing, the refresh below is
        // skipped.
        boolean update = true;
        if (TabsActivity.INSTANCE != null) {
            if (TabsActivity.INSTANCE.checkFinish())
                update = false;
        }
        if (update && TabsActivity.INSTANCE != null) {
            TabHost tabHost = TabsActivity.INSTANCE.getTabHost();
            int tabIndex = tabHost.getCurrentTab();

            // Rebuilds the current tab's view and the header, then re-shows the stored dialog, so
            // the state on return matches what was shown before the stop.
            TabsActivity.INSTANCE.updateView(tabIndex, false);
            TabsActivity.INSTANCE.updateHeader();
            ContentManager.INSTANCE.forceDialogs(alertDialog);
        }
    }

    /**
     * Default header: hidden and emptied; a null header is ignored.
     */
    public void buildHeader(LinearLayout header) {
        if (header != null) {
            header.setVisibility(View.GONE);
            header.removeAllViews();

        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // The host gets the first chance; if it does not consume the back press, a logout that
        // asks for confirmation starts, without cleanup.
        boolean handled = TabsActivity.INSTANCE.goBack();
        if (!handled) {
            doLogout(false, true, false);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key is always consumed here, so the framework's own back handling does not run;
        // any other key goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            handled = true;

        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Builds the layout.
     */
    public void buildLayout(View mainView) {

        // mainView must contain a LinearLayout with id Center; it is emptied so content added
        // afterwards starts from an empty container.
        LinearLayout center = (LinearLayout) mainView.findViewById(R.id.Center);
        center.removeAllViews();
        Log.d(TAG, "buildLayout " + PVRBaseActivity.this.getClass().getName());
    }


    protected PVRBaseActivity getActivity() {
        return this;

    }

    /**
     * A null title changes nothing; otherwise the host window title and the header text are both
     * replaced.
     */
    public void setWindowsTitle(String title) {
        if (title != null) {
            TabsActivity.INSTANCE.setTitle(title);
            setHeader(title);
        }

    }

    /**
     * Uses the system display density and adds 0.5 to round to nearest: 5 dp at density 1.5 gives
     * 7.5 + 0.5 = 8.0, so 8 px.
     */
    public static int dpToPx(int dp) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Builds a bold white label with a 5 dp left margin and makes it the only child of the host's
     * HeaderLayout; if that layout is missing nothing changes, and a null title just clears it.
     */
    protected void setHeader(String title) {
        TextView titleCtrl = new TextView(this);
        titleCtrl.setText(title);
        titleCtrl.setTextColor(Color.WHITE);
        titleCtrl.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.leftMargin = dpToPx(5);
        titleCtrl.setLayoutParams(params2);
        LinearLayout headerLayout = (LinearLayout) TabsActivity.INSTANCE.findViewById(R.id.HeaderLayout);
        if (headerLayout != null) {
            headerLayout.removeAllViews();
            if (title != null) {
                headerLayout.addView(titleCtrl);
                titleCtrl.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // TabsActivity.INSTANCE is used here without a null check, so the host must exist before
        // any of these activities is created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);
        TabsActivity.INSTANCE.onActivityCreate(this);
        ContentManager.setTopActivity( this,this.handler);

        // The layout inflated for the current configuration decides: a layout without a Center2
        // view counts as portrait.
        this.portrait = (findViewById(R.id.Center2)==null);
        // Runs after portrait is set, so buildLayout and buildHeader overrides can read
        // isPortrait.
        buildLayout(getWindow().getDecorView());
        buildHeader();
    }

    /**
     * Looks for Header in this activity's own layout first, then in the host's window; if neither
     * has one, null is passed and the overload ignores it.
     */
    protected void buildHeader() {
        if (TabsActivity.INSTANCE != null) {
            LinearLayout header = (LinearLayout) findViewById(R.id.Header);
            if (header == null) {
                header = (LinearLayout) TabsActivity.INSTANCE.getWindow().getDecorView().findViewById(R.id.Header);
            }
            buildHeader(header);
        }
    }

    protected void showMessage(String title, String message, View.OnClickListener listener) {
        showMessage(title, message, listener, this);
    }

    /**
     * Posts to the UI thread, so it may be called from any thread; the one-button dialog is stored
     * in alertDialog before it is shown, a null title keeps the builder's default, and any
     * exception is swallowed without logging.
     */
    public static void showMessage(String title, String message, final View.OnClickListener listener, final Activity context) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context);
                    builder.setLayout(R.layout.section_alert_dialog_ok);
                    builder.setPositiveButtonText(R.string.OK);
                    builder.setPositiveButton(R.id.dialogButtonOk, listener);
                    builder.setMessage(message);
                    if (title != null)
                        builder.setTitle(title);

                    alertDialog = builder.create();
                    PVRActivity.show(alertDialog);
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Cancels the alarm's pending broadcast if one exists, then schedules a one-shot wake-up at
     * the start time minus padding seconds; for a local start of 20:00:00 with padding 300 it
     * fires at 19:55:00.
     */
    public static void setReminder(Alarm alarm, Context context, boolean storeInDB) {
        Log.d(TAG, "setReminder" + alarm.getTitle());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching intent exists, so this lookup creates
        // nothing; because it runs first, an alarm with id 0 gets its id here and the later call
        // reuses it.
        PendingIntent sender = getPendingIntent(alarm, context, PendingIntent.FLAG_NO_CREATE);
        if (sender != null) {
            Log.d(TAG, "alarm: " + alarm.getTitle() + "canceled");
            am.cancel(sender);
        }
        // Converted to local time before the padding is taken off.
        Date startDate = TimeHelper.formatDateTimeFromServer2Local(alarm.getStartDate());
        TimeHelper.DateTime alarmDate = new TimeHelper.DateTime();
        alarmDate.setDate(startDate, -alarm.getPadding(), Calendar.SECOND);
        sender = getPendingIntent(alarm, context, PendingIntent.FLAG_ONE_SHOT);
        am.set(AlarmManager.RTC_WAKEUP, alarmDate.date().getTime(), sender);

        Log.d(TAG, "alarm: " + alarm.getTitle() + "added at " + alarmDate.date().toString());
        // Only when storeInDB is true is the alarm handed to ContentManager.registerAlarm.
        if (storeInDB)
            ContentManager.registerAlarm(alarm);

    }

    /**
     * The alarm id is the request code, so alarms with different ids get separate pending intents
     * while the same id finds the same one; an id of 0 is replaced from the uniqueID counter, and
     * the alarm keeps the new id for later calls.
     */
    public static PendingIntent getPendingIntent(Alarm alarm, Context context, int flag) {

        if (alarm.getId() == 0)
            alarm.setId(uniqueID++);

        Intent intent = alarm.getAlarmIntent(context);
        PendingIntent sender = PendingIntent.getBroadcast(context,
                alarm.getId(), intent, flag);
        return sender;

    }

    public void showMessageOKCancel(String title, String message,
                                    final int okButtonId, final int cancelButtonId, final View.OnClickListener listenerOK, final View.OnClickListener listenerCancel) {
        showMessageOKCancel(title, message, okButtonId, cancelButtonId, listenerOK, listenerCancel, this);

    }

    /**
     * okButtonId and cancelButtonId are string resources for the button labels; the listeners are
     * bound to dialogButtonOk and dialogButtonCancel of the two-button layout. The dialog is built
     * on the UI thread and stored in alertDialog, and exceptions are only printed.
     */
    public static void showMessageOKCancel(String title, String message,
                                           final int okButtonId, final int cancelButtonId, final View.OnClickListener listenerOK, final View.OnClickListener listenerCancel, final Activity context) {

        context.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(
                            context).setLayout(R.layout.section_alert_dialog_two_buttons);

                    if (title != null)
                        alertDialogBuilder.setTitle(title);
                    alertDialogBuilder.setMessage(message);
                    alertDialogBuilder
                            .setNegativeButtonText(cancelButtonId);
                    alertDialogBuilder
                            .setPositiveButtonText(okButtonId);
                    alertDialogBuilder
                            .setPositiveButton(R.id.dialogButtonOk,
                                    listenerOK);
                    alertDialogBuilder.setNegativeButton(R.id.dialogButtonCancel,
                            listenerCancel);
                    // create alert dialog
                    alertDialog = alertDialogBuilder.create();

                    PVRActivity.show(alertDialog);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * Single-choice dialog where current is both the first checked item and the row that shows the
     * on mark; OK is placed as the negative button.
     */
    protected void showPicker(String[] categories, String title,
                              final DialogInterface.OnClickListener runnable, final int current) {


        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);

        setCustomTitle(builder, title);

        builder.setNegativeButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Every exit path (OK, picking a row, cancel) hides the alert and
                        // re-applies the requested orientation, which ends any freezeOrientation
                        // lock.
                        PVRActivity.hideAlert();
                        updateRequestedOrientations();
                    }
                });


        final ArrayAdapter<String> adapter = getAdapter(categories, current);
        builder.setSingleChoiceItems(adapter, current,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {

                        // The alert is hidden before the caller's callback runs; a null callback
                        // is allowed.
                        PVRActivity.hideAlert();

                        if (runnable != null)
                            runnable.onClick(dialog, item);
                        updateRequestedOrientations();
                    }

                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                PVRActivity.hideAlert();
                updateRequestedOrientations();
            }
        });
        AlertDialog alert = builder.create();
        show(alert);

    }

    /**
     * For a user without a PVR box both views are hidden, but they are still filled.
     */
    protected void setUserStorageProgress(ProgressBar progressHorizontal, TextView storage_details) {
        if (!ContentManager.INSTANCE.getCurrentUser().isPvrBox()) {
            progressHorizontal.setVisibility(View.GONE);
            storage_details.setVisibility(View.GONE);
        }
        double total = ContentManager.INSTANCE.getCurrentUser().getStorageTotal();
        double free = ContentManager.INSTANCE.getCurrentUser().getStorageFree();

        storage_details.setText(getUserStorageText());

        storage_details.setTextColor(Color.GRAY);

        // Used share of the total, scaled to the bar: total 500 and free 125 give 0.75, so 75 on a
        // bar whose max is 100.
        double progress = (total - free) / total;
        int val = (int) (progress * progressHorizontal.getMax());
        progressHorizontal.setProgress(val);
    }

    /**
     * The box's disk use as "used of total", in GB.
     */
    protected String getUserStorageText() {
        double total = ContentManager.INSTANCE.getCurrentUser().getStorageTotal();
        double free = ContentManager.INSTANCE.getCurrentUser().getStorageFree();

        // Used space rounds up and the total rounds down: total 32,500,000 and free 12,200,000
        // give 21 used and 32 in all, so the used figure is never shown lower than it is and the
        // total never higher.
        long gb = 1000000;
        String storageAvailable = String.format(
                getString(R.string.program_details_progress),
                new BigDecimal((total - free) / gb).setScale(0,
                        RoundingMode.UP).intValue(),
                new BigDecimal(total / gb).setScale(0,
                        RoundingMode.DOWN).intValue());
        return storageAvailable;
    }

    /**
     * The alarm id serves as both the notification id and the request code of the tap intent, so a
     * new notification for the same alarm replaces the old one. The custom layout shows the
     * alarm's title and message, default sound is added, and auto-cancel removes it when tapped.
     */
    public static void showNotification(Alarm alarm, Context context, long when) {
        Notification notification = new Notification(R.drawable.app, alarm.getTitle(),
                when);
        Intent event = alarm.getLaunchIntent(context);

        PendingIntent contentIntent = PendingIntent.getActivity(context, alarm.getId(), event, 0);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        contentView.setImageViewResource(R.id.image, R.drawable.app);
        contentView.setTextViewText(R.id.title, alarm.getTitle());
        contentView.setTextViewText(R.id.message, alarm.getMessage());
        notification.contentView = contentView;

        notification.tickerText = alarm.getTitle();
        notification.contentIntent = contentIntent;
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNM.notify(alarm.getId(), notification);
    }

    /**
     * Runs at once or after an OK/Cancel prompt. It shows a progress dialog, stops the background
     * check on a new thread, then through handler optionally clears the remembered user and
     * rebuilds the database. It then empties the channels, stops the host timer and finishes the
     * host with OPEN_LOGIN_SCREEN.
     */
    public void doLogout(final boolean cleanup, boolean confirm, final boolean showLoginPage) {
        Log.d(TAG, "doLogout");
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                showProgress(getString(R.string.PLEASE_WAIT));

                Thread t = new Thread() {

                    @Override
                    public void run() {

                        super.run();
                        ContentManager.INSTANCE.stopBackgroundCheck(true, ContentManager.INSTANCE.getBackgroundThread());
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                // Each cleanup step has its own try, so a failure in one does not
                                // skip the other; both failures are silent.
                                if (cleanup) {
                                    try {
                                        new User().rememberMe();
                                    } catch (Exception e) {

                                    }
                                    try {
                                        DatabaseHelper.getInstance().reCreateDataBase(DatabaseHelper.getInstance().getWritableDatabase());
                                    } catch (Exception e) {

                                    }
                                }
                                ContentManager.INSTANCE.emptyChannelsHash();
                                // The host timer is stopped before the host finishes.
                                TabsActivity.INSTANCE.stopTimer();
                                // OPEN_LOGIN_SCREEN is what the host reports to the activity that
                                // started it when it finishes.
                                TabsActivity.INSTANCE.setResult(WelcomeActivity.OPEN_LOGIN_SCREEN);
                                TabsActivity.INSTANCE.finish();
                                hideProgress();

                                // The Exit event is logged with an empty parameter map.
                                HashMap parameters = new HashMap();
                                PVRBaseActivity.logEvent("Exit", parameters);
                            }
                        });

                    }


                };
                t.start();


            }
        };
        // With confirm, only OK runs the logout; the Cancel listener does nothing itself.
        if (confirm)
            showMessageOKCancel(null, getString(R.string.LOGOUT_WARNING), R.string.OK, R.string.Cancel, new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    runnable.run();
                }
            }, new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                }
            });
        else {
            runnable.run();
        }
    }

    /**
     * Shows the account picker with the current user marked and logs in as the chosen user with
     * the stored name and password; ContentManager.login gets a Runnable that remembers the new
     * current user and then runs onDone, which may be null.
     */
    protected void changeAccount(final Runnable onDone) {
        showAccountPicker(new IShowAccountPickerListener() {
            @Override
            public void onDone(User user) {
                ContentManager.INSTANCE.login(user.getName(), user.getPassword(), true,true, new Runnable() {
                    @Override
                    public void run() {
                        ContentManager.INSTANCE.getCurrentUser().rememberMe();
                        if (onDone != null) {
                            onDone.run();
                        }
                    }

                }, PVRBaseActivity.this);
            }

            @Override
            public boolean isMatch(String userName) {
                // Marks the row whose name equals the current user's name.
                return userName.equals(ContentManager.INSTANCE.getCurrentUser().getName().toString());
            }

            @Override
            public PVRActivity getContext() {
                return PVRBaseActivity.this;
            }

            // No input fields to fill in here, so the picker skips that step.
            public EditText getPasswordEdit() {
                return null;
            }

            @Override
            public EditText getUserEdit() {
                return null;
            }

        });
    }


    /**
     * Callbacks for showAccountPicker: getContext supplies the activity that owns the dialog,
     * getUserEdit and getPasswordEdit may return null to skip filling fields, isMatch chooses
     * which rows show the on mark, and onDone receives the chosen user.
     */
    static interface IShowAccountPickerListener {
        public void onDone(User user);

        public boolean isMatch(String userName);

        public PVRActivity getContext();

        public EditText getPasswordEdit();

        public EditText getUserEdit();

    }

    public static void showAccountPicker(final IShowAccountPickerListener listener) {
        final EditText userEdit = listener.getUserEdit();
        final EditText userPassword = listener.getPasswordEdit();
        // A snapshot of the users is taken once; the adapter and the click handler both index
        // userArray, so a clicked position always maps to the user shown in that row.
        List<User> users = ContentManager.INSTANCE.getUsers();
        final User[] userArray = users.toArray(new User[0]);
        final PVRActivity ctx = listener.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(
                ctx);
        setCustomTitle(builder, ctx.getResources().getString(R.string.CHANGE_ACCOUNT), ctx);

        final ArrayAdapter<User> adapter = new ArrayAdapter<User>(ctx,
                R.layout.section_change_profile_row, R.id.ProfileTextView,
                userArray) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // Rows are inflated only when none is recycled, and decorated on every call, so a
                // recycled row shows the name and mark of its new position.
                if (convertView == null) {
                    convertView = super.getDropDownView(position, convertView,
                            parent);

                }
                changeView(position, convertView);
                return convertView;

            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                if (convertView == null) {
                    convertView = super.getView(position, convertView, parent);

                }
                changeView(position, convertView);
                return convertView;

            }

            // Shows the user's title and an on or off radio image chosen by isMatch.
            private void changeView(int position, View convertView) {
                User newUser = getItem(position);
                TextView nameTextView = (TextView) convertView
                        .findViewById(R.id.ProfileTextView);
                nameTextView.setText(newUser.getTitle());
                ImageView statusCheck = (ImageView) convertView
                        .findViewById(R.id.statusCheck);
                if (listener.isMatch(newUser.getName())) {
                    statusCheck.setBackgroundDrawable(ctx.getResources().getDrawable(
                            R.drawable.radiobtnon));
                } else {
                    statusCheck.setBackgroundDrawable(ctx.getResources().getDrawable(
                            R.drawable.radiobtnoff));
                }
            }
        };
        // Item 0 starts checked whatever isMatch says; the on and off marks come only from
        // changeView.
        builder.setSingleChoiceItems(adapter, 0,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        PVRActivity.hideAlert();
                        User user = userArray[which];

                        if (userEdit != null)
                            userEdit.setText(user.getName());
                        if (userPassword != null) {
                            // The password is filled in and then masked.
                            userPassword.setText(user.getPassword());
                            userPassword
                                    .setTransformationMethod(new PasswordTransformationMethod());
                        }
                        listener.onDone(user);
                    }

                });
        PVRActivity.show(builder.create());


    }

    /**
     * Rows show categories[position], and only the row at selected shows the on mark.
     */
    protected ArrayAdapter<String> getAdapter(final String[] categories,
                                              final int selected) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.section_change_profile_row, R.id.ProfileTextView,
                categories) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // Drop-down rows are decorated only when freshly inflated.
                if (convertView == null) {
                    convertView = super.getDropDownView(position, convertView,
                            parent);

                    changeView(position, convertView);
                }
                return convertView;

            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // getView decorates both new and recycled rows, so each row shown matches its own
                // position.
                if (convertView == null) {
                    convertView = super.getView(position, convertView, parent);

                    changeView(position, convertView);
                } else {
                    changeView(position, convertView);
                }
                return convertView;

            }

            private void changeView(int position, View convertView) {

                TextView nameTextView = (TextView) convertView
                        .findViewById(R.id.ProfileTextView);
                nameTextView.setText(categories[position]);
                ImageView statusCheck = (ImageView) convertView
                        .findViewById(R.id.statusCheck);
                if (selected == position) {
                    statusCheck.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.radiobtnon));
                } else {
                    statusCheck.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.radiobtnoff));
                }
            }
        };

        return adapter;

    }

    protected void setCustomTitle(final AlertDialog.Builder builder,
                                  String category) {
        setCustomTitle(builder, category, this);
    }

    /**
     * Replaces the dialog's title with centred white 20 sp text on dark_grey and 20 px padding on
     * each side.
     */
    protected static void setCustomTitle(final AlertDialog.Builder builder,
                                         String category, Context context) {
        TextView title = new TextView(context);
        title.setText((category));
        title.setBackgroundColor(context.getResources().getColor(
                R.color.dark_grey));
        title.setPadding(20, 20, 20, 20);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        builder.setCustomTitle(title);
    }

    /**
     * Copies checked marks from the shared Recording.hash onto a freshly loaded list in place;
     * matching goes by equals through indexOf, only the first equal element is marked, and no mark
     * is ever cleared. A null list or a null hash returns the list unchanged.
     */
    protected static ArrayList<Recording> mergeSelectedRecording(ArrayList<Recording> newList) {
        if (newList == null || Recording.hash == null)
            return newList;
        Iterator iterator = Recording.hash.iterator();
        while (iterator.hasNext()) {
            Recording recording = (Recording) iterator.next();
            if (recording.isChecked()) {
                int index = newList.indexOf(recording);
                if (index != -1) {
                    // If a checked recording in the hash equals newList[3], newList[3] becomes
                    // checked.
                    newList.get(index).setChecked(true);
                }

            }
        }
        return newList;

    }

    /**
     * Same merge as for recordings, using Scheduling.hash.
     */
    protected static ArrayList<Scheduling> mergeSelectedScheduling(ArrayList<Scheduling> newList) {
        if (newList == null || Scheduling.hash == null)
            return newList;
        for (Scheduling scheduling : Scheduling.hash) {
            if (scheduling.isChecked()) {
                int index = newList.indexOf(scheduling);
                if (index != -1) {
                    newList.get(index).setChecked(true);
                }

            }
        }
        return newList;
    }
    /**
     * Returns false here; a subclass may override it to return true.
     */
    public boolean isUpdateAllowed() {
        return false;
    }
    /**
     * Logs the native heap (allocated, total and free) and the Java runtime memory in MB with two
     * decimals, then asks for garbage collection twice.
     */
    public void logHeap(Class clazz) {
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1024 * 1024));
        Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;


        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Log.d(TAG, "debug. =================================");
        // replaceAll reads its first argument as a regular expression, so each dot there matches
        // any character.
        Log.d(TAG, "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) in [" + clazz.getName().replaceAll("com.myapp.android.", "") + "]");
        // The runtime values are divided as longs before formatting, so they show whole MB:
        // 52,428,800 bytes gives 50, printed as 50.00.
        Log.d(TAG, "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576L)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576L)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576L)) + "MB free)");
        System.gc();
        System.gc();

    }

}
