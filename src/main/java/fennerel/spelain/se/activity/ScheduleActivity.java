/*
 * Shows a form for recording a TV channel over a chosen time window, or for editing or cancelling
 * an existing recording, but only for users whose account is a PVR box; anyone else gets a "not
 * available" notice instead. buildLayout loads the shared Scheduling.hash list and the channel
 * list on a worker thread, then posts updateLayout to the UI thread. updateLayout looks up the
 * scheduling named by the "scheduling" intent extra, fills the channel spinner, text fields, date
 * and time buttons and storage bar, and wires the Record or Update button and the Delete button.
 * The startDate and stopDate fields are shared state: updateLayout resets them, the picker dialogs
 * from DateTimeAlertDialogBuilder change them, and the create and update methods read them when a
 * button is pressed. Each server request runs on its own thread, stores the service's answer in
 * Scheduling.hash and posts a result message back through handler.
 */
package fennerel.spelain.se.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.ext.CustomAlertDialogBuilder;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.TimeHelper;

/**
 * handler, showProgress, hideProgress and showMessage come from PVRBaseActivity, because the
 * static delete helper below reaches the same members through a PVRBaseActivity reference.
 */
public class ScheduleActivity extends PVRBaseActivity
{
    /**
     * Occurrence counts offered in the second repeat menu; the picked value is the total number of
     * recordings, the first included. Picking 3, for example, makes
     * prepareSchedulesForRepeatRecording add two copies to the one built from the form.
     */
    private static final int[] repeatCounts = { 2, 3, 4, 5, 10};

    @Override
    public void buildHeader(LinearLayout header)
    {
        // The base header is built first, and the window title is set on top of it.
        super.buildHeader(header);
        setWindowsTitle(getString(R.string.Schedule));
    }

    @Override
    public void buildLayout(View mainView)
    {
        super.buildLayout(mainView);

        // Users without a PVR box get the empty-section layout in place of the form, and no
        // network call is made for them.
        if (!ContentManager.INSTANCE.getCurrentUser().isPvrBox())
        {
            // Add the empty section if the feature is not available
            LinearLayout center = (LinearLayout) mainView
                    .findViewById(R.id.Center);
            center.removeAllViews();
            LinearLayout.LayoutParams lp;
            LinearLayout labelLayout;
            lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayout = (LinearLayout) (LayoutInflater.from(this).inflate(
                    R.layout.section_list_empty, null));

            // LayoutParams margins are in pixels, so this gap does not scale with screen density.
            lp.topMargin = 10;
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            labelLayout.setLayoutParams(lp);
            center.addView(labelLayout);
            TextView title = (TextView) labelLayout
                    .findViewById(R.id.TextViewListEmptyTitle);
            title.setText(getString(R.string.THIS_FEATURE_IS_NOT_AVAILABLE));
            title.setTextColor(Color.BLACK);
            TextView text = (TextView) labelLayout
                    .findViewById(R.id.TextViewListEmpty);
            text.setText(getString(R.string.THIS_FEATURE_IS_NOT_AVAILABLE));
            text.setTextColor(Color.BLACK);
        }
        else
        {
            showProgress(getString(R.string.PLEASE_WAIT));
            // The scheduling list is loaded off the UI thread, and only when the shared
            // Scheduling.hash is still null; so is the channel list when none is cached. The form
            // is then built on the UI thread through handler, because updateLayout touches views.
            new Thread()
            {
                @Override
                public void run()
                {
                    super.run();
                    // A cached list is reused across openings of this screen and is not refreshed
                    // here; it is refilled only after it has been set back to null elsewhere.
                    if (Scheduling.hash == null)
                    {
                        Scheduling.hash = ContentManager.getPvrService()
                                .getSchedulings();
                    }
                    if (ContentManager.getChannelsHash() == null)
                    {
                        // The return value is not kept here; updateLayout reads getChannelsHash
                        // again and calls getChannels itself if the cache is still null.
                        ContentManager.getSubscriberService().getChannels();
                    }
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            updateLayout(mainView);
                        }
                    });
                }
            }.start();
        }

    }

    /**
     * Runs on the UI thread and rebuilds the whole Center area each time it is called, which
     * happens after loading and again after a successful add. startDate and stopDate are reset on
     * every call, so times picked earlier are lost.
     */
    public void updateLayout(final View mainView)
    {
        Scheduling scheduling = null;
        try
        {
            // A missing extra makes Long.parseLong(null) throw NumberFormatException. The catch
            // below turns that, and any other failure, into scheduling == null, so the form opens
            // in new-recording mode.
            String schedulingID = getIntent().getStringExtra("scheduling");
            if (Scheduling.hash != null)
            {
                List<Scheduling> schedulings = Scheduling.hash;
                // A throwaway Scheduling built from the parsed ID is the search key, so the match
                // depends on how Scheduling implements equals.
                int index = schedulings
                        .indexOf(new Scheduling(Long.parseLong(schedulingID)));
                if (index != -1)
                    scheduling = schedulings.get(index);
            }
        }
        catch (Exception e)
        {
        }

        LinearLayout center = (LinearLayout) mainView.findViewById(R.id.Center);
        center.removeAllViews();

        // Both dates start as fresh DateTime values, and stop is moved to the next hour with a
        // 24-hour wrap. With start at hour 23, stop becomes hour 0 on the same date, which is
        // earlier than start, so adjustMidnight moves stop to the following day.
        startDate = new TimeHelper.DateTime();
        stopDate = new TimeHelper.DateTime();
        stopDate.setHour((stopDate.getHour() + 1) % 24);
        adjustMidnight();

        LayoutInflater inflater = LayoutInflater.from(this);
        final View sheduleView = inflater.inflate(R.layout.section_schedule,
                null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));
        sheduleView.setLayoutParams(lp);

        // ---------------- Spinner setup --------------------------------
        final Spinner s = (Spinner) sheduleView.findViewById(R.id.spinnerKanal);
        s.setPrompt(getString(R.string.Channel));

        // The cached channel list is used when present; otherwise it is fetched from the
        // subscriber service, which buildLayout has already asked off the UI thread.
        List<Channel> tmpChannels = ContentManager.getChannelsHash();
        if (tmpChannels == null)
        {
            tmpChannels = ContentManager.getSubscriberService().getChannels();
        }
        final List<Channel> channels = tmpChannels;
        // Position 0 stays selected for a new recording, or when the scheduling's channel ID
        // matches no channel in the list.
        int ix = 0;
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < channels.size(); i++)
        {
            items.add(channels.get(i).getName());
            if ((scheduling != null)
                    && (scheduling.getChannelId() == channels.get(i).getId()))
                ix = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setSelection(ix);
        // Selection changes are ignored here; the create and update methods read
        // getSelectedItemPosition when the button is pressed.
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view, int position, long id)
            {
            }
            public void onNothingSelected(
                    AdapterView<?> parent)
            {
            }
        });

        final EditText editTextKomment = (EditText) sheduleView
                .findViewById(R.id.EditTextKomentar);
        final EditText editTextTitel = (EditText) sheduleView
                .findViewById(R.id.EditTextTitel);

        editTextTitel.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });
        if (scheduling != null)
            editTextTitel.setText(scheduling.getTitle());

        // A view holds a single touch listener, so this one replaces the no-op set above. A touch
        // clears the title if it still shows the Title placeholder, and returning false lets the
        // EditText handle the touch as usual.
        editTextTitel.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                emptyTitel(editTextTitel);
                return false;
            }
        });

        // Finishing the title from the keyboard clears both placeholders. Returning false keeps
        // the default editor action, such as moving focus on.
        editTextTitel
                .setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event)
                    {
                        emptyTitel(editTextTitel);
                        emptyKomment(editTextKomment);
                        return false;
                    }
                });

        editTextKomment.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                emptyKomment(editTextKomment);
                return false;
            }
        });

        // HIDE_NOT_ALWAYS hides the soft keyboard only if the user did not open it explicitly.
        // Returning false again keeps the default editor action.
        editTextKomment
                .setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event)
                    {
                        emptyKomment(editTextKomment);

                        // Calm down the keyboard

                        InputMethodManager in = (InputMethodManager) ScheduleActivity.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(
                                editTextKomment.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);

                        // End of:
                        // Calm down the keyboard
                        return false;
                    }
                });
        if (scheduling != null)
            editTextKomment.setText(scheduling.getDescription());

        btnStartDate = (Button) sheduleView.findViewById(R.id.ButtonStartDate);
        // Each of the four date and time buttons opens its picker only if no dialog of that kind
        // is already showing, so repeated taps do not stack dialogs. The dialog is created again
        // on each open, so it starts from the current startDate or stopDate.
        btnStartDate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (dlgStartDate == null || !dlgStartDate.isShowing())
                {
                    dlgStartDate = createDialog(START_DATE_DIALOG_ID);
                    PVRActivity.show(dlgStartDate);
                }
            }
        });

        btnStartTime = (Button) sheduleView.findViewById(R.id.ButtonStartTime);
        btnStartTime.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (dlgStartTime == null || !dlgStartTime.isShowing())
                {
                    dlgStartTime = createDialog(START_TIME_DIALOG_ID);
                    PVRActivity.show(dlgStartTime);
                }
            }
        });

        btnStopDate = (Button) sheduleView.findViewById(R.id.ButtonStopDate);
        btnStopDate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (dlgStopDate == null || !dlgStopDate.isShowing())
                {
                    dlgStopDate = createDialog(STOP_DATE_DIALOG_ID);
                    PVRActivity.show(dlgStopDate);
                }
            }
        });

        btnStopTime = (Button) sheduleView.findViewById(R.id.ButtonStopTime);
        btnStopTime.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (dlgStopTime == null || !dlgStopTime.isShowing())
                {
                    dlgStopTime = createDialog(STOP_TIME_DIALOG_ID);
                    PVRActivity.show(dlgStopTime);
                }
            }
        });

        // For an existing scheduling, both start and stop are set from the server start converted
        // to local time. Stop is moved forward by the duration in seconds. The box's padding, which
        // an update adds again, is left out. This replaces the one-hour default set above.
        if (scheduling != null)
        {
            Date date = TimeHelper.formatDateTimeFromServer2Local(
                    scheduling.getStartDate());
            // With a server window starting at S and lasting D seconds, the form shows start S +
            // paddingBefore and stop S + D - paddingAfter. updateScheduleing reverses this by
            // subtracting paddingBefore from start and adding paddingAfter to stop.
            startDate.setDate(date, Scheduling.paddingBefore, Calendar.SECOND);
            stopDate.setDate(date, scheduling.getDuration() - Scheduling.paddingAfter, Calendar.SECOND);
        }

        TextView textViewStart = (TextView) sheduleView
                .findViewById(R.id.TextViewStart);
        TextView textViewStop = (TextView) sheduleView
                .findViewById(R.id.TextViewStop);
        textViewStart.setTextColor(Color.GRAY);
        textViewStop.setTextColor(Color.GRAY);

        // This must come after the four button fields are assigned above, because it writes into
        // them.
        updateDateTimeDisplay();

        // ---------------- Progressbar setup --------------------------------

        TextView storage_details = (TextView) sheduleView
                .findViewById(R.id.StorageAvailableDetailed);
        ProgressBar progressHorizontal = (ProgressBar) sheduleView
                .findViewById(R.id.StorageProgressHorizontal);
        // The base-class helper fills the storage bar and its detail text.
        setUserStorageProgress(progressHorizontal, storage_details);

        final Button recordButton = (Button) sheduleView
                .findViewById(R.id.ButtonRecord);

        final Button repeatButton = (Button) sheduleView
                .findViewById(R.id.ButtonRepeatRecord);

        // In edit mode the Record button becomes Update and the repeat button is hidden, so
        // repeats are offered only for new recordings. The null checks let a layout without a
        // repeat button work.
        if (scheduling != null)
        {
            recordButton.setText(this.getString(R.string.Update));
            // A final copy is needed so the anonymous listener can capture the scheduling.
            final Scheduling fscheduling = scheduling;
            recordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateScheduleing(recordButton, fscheduling, channels, sheduleView, editTextTitel, editTextKomment, s);
                }
            });
            if (repeatButton != null) {
                repeatButton.setVisibility(View.GONE);
            }
        }
        else
        {
            recordButton.setText(this.getString(R.string.Record));
            recordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Mode 0 and count 0 make prepareSchedulesForRepeatRecording return at once,
                    // so exactly one scheduling is sent.
                    createScheduleing(recordButton, channels, mainView, sheduleView, editTextTitel, editTextKomment, s, 0, 0);
                }
            });
            if (repeatButton!=null) {
                repeatButton.setVisibility(View.VISIBLE);
                setRepeatRecordingOnClickListener(repeatButton, channels, mainView, sheduleView, editTextTitel, editTextKomment, s);
            }
        }
        // Delete is offered only for an existing scheduling; the static helper below relabels it
        // and asks for confirmation.
        Button deleteBtn = (Button) sheduleView.findViewById(R.id.DeleteButton);
        if (scheduling != null)
        {
            final Scheduling fscheduling = scheduling;
            setDeleteClickListener(fscheduling, deleteBtn, this.getActivity());
        }
        else
            deleteBtn.setVisibility(View.GONE);

        // The form is attached only after all of its listeners are wired. Any exception from
        // hiding the progress indicator is swallowed, so the form stays visible.
        center.addView(sheduleView);
        try
        {
            hideProgress();
        }
        catch (Exception e)
        {
        }

    }


    /**
     * Opens a single-choice menu whose item index becomes repeatMode: 0 for once off, 1 for daily
     * and 2 for weekly. These match the labels in createScheduleing's logging switch. Once off
     * records at once; the other two open the count menu.
     */
    protected void setRepeatRecordingOnClickListener(final Button button, final List<Channel> channels,
                                                     final View mainView, final View sheduleView,
                                                     final EditText editTextTitel, final EditText editTextKomment,
                                                     final Spinner s)
    {
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                final String[] items_array = { getString(R.string.ONCE_OFF), getString(R.string.REPEAT_DAILY),
                        getString(R.string.REPEAT_WEEKLY)};
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(ScheduleActivity.this, R.style.CustomTheme));
                builder.setTitle(getString(R.string.REPEAT_TIME_TITLE));
                // A checked index of -1 means no item is preselected, so the first tap is the
                // choice.
                builder.setSingleChoiceItems(getAdapter(items_array, -1), -1, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int item)
                        {
                            // The alert is hidden before the next step runs, so the count menu or
                            // the progress indicator does not stack under it.
                            PVRActivity.hideAlert();
                            if (item == 0) {
                                createScheduleing(button, channels, mainView, sheduleView, editTextTitel, editTextKomment, s, 0, 0);
                            } else {
                                showRepeatingScheduleingRecordCountMenu(button, channels, mainView, sheduleView,
                                        editTextTitel, editTextKomment, s, item);
                            }
                        }
                    });
                AlertDialog alert = builder.create();
                PVRActivity.show(alert);
            }
        });
    }

    /**
     * The tapped index picks from repeatCounts, so the third entry passes 4 as repeatCount.
     * repeatMode is passed through unchanged from the first menu.
     */
    protected void showRepeatingScheduleingRecordCountMenu(final Button button, final List<Channel> channels, final View mainView,
                                                           final View sheduleView, final EditText editTextTitel, final EditText editTextKomment,
                                                           final Spinner s, final int repeatMode) {
        List<String> items = new ArrayList<String>();
        for (int i = 0 ; i < repeatCounts.length ; i++) {
            items.add(String.valueOf(repeatCounts[i]));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.CustomTheme));
        builder.setTitle(getString(R.string.OCCURENCES_TITLE));
        builder.setSingleChoiceItems(getAdapter(items.toArray(new String[]{}), -1), -1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                PVRActivity.hideAlert();
                createScheduleing(button, channels, mainView, sheduleView, editTextTitel, editTextKomment,
                        s, repeatMode, repeatCounts[item]);
            }
        });
        AlertDialog alert = builder.create();
        show(alert);
    }

    /**
     * Expands a one-item list in place to repeatCount items. The list is left unchanged unless the
     * mode is positive, the count is above 1 and the list holds exactly one scheduling.
     */
    protected void prepareSchedulesForRepeatRecording(List<Scheduling> schedulings, int repeatMode, int repeatCount) {
        if (repeatMode <= 0 || repeatCount <= 1
                || schedulings == null || schedulings.size() != 1) {
            return;
        }

        // Each copy is cloned from the item before it, so increaseStartDate adds up: with count 3
        // the list ends as the original, one copy advanced once and one copy advanced twice.
        for (int i = 1 ; i < repeatCount ; i++) {
            try {
                Scheduling scheduling = schedulings.get(i - 1);
                scheduling = (Scheduling) scheduling.clone();
                scheduling.increaseStartDate(repeatMode);
                schedulings.add(scheduling);
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Builds one new Scheduling, with ID 0, from the form, expands it into a repeat series if
     * asked, and sends the series on a worker thread. The title and comment are sent empty when
     * they still show their placeholder text.
     */
    protected void createScheduleing(final Button button, final List<Channel> channels, final View mainView,
                                     final View sheduleView, final EditText editTextTitel,
                                     final EditText editTextKomment, final Spinner s,
                                     final int repeatMode, final int repeatCount) {
        int index = s.getSelectedItemPosition();
        final Channel channel = channels.get(index);
        final Scheduling scheduling = new Scheduling(0);

        scheduling.setChannelId(channel.getId());

        String recTitle = "";
        if (!editTextTitel.getText().toString()
                .equals(getString(R.string.Title)))
            recTitle = editTextTitel.getText().toString();
        scheduling.setTitle(recTitle);

        String recKomment = "";
        if (!editTextKomment.getText().toString()
                .equals(getString(R.string.Detail)))
            recKomment = editTextKomment.getText().toString();
        scheduling.setDescription(recKomment);

        // Start is converted from local time to the server's format. The duration comes from the
        // local dates, with no padding added, in whole seconds: for example, 20:00 to 21:30 gives
        // 5400000 ms / 1000 = 5400.
        scheduling.setStartDate(TimeHelper.formatDateTimeFromLocal2Server(
                startDate.date()));
        long duration = (stopDate.date().getTime() - startDate.date()
                .getTime()) / 1000;
        scheduling.setDuration(duration);

        scheduling.setProgramId(0);

        final List<Scheduling> schedulings = new ArrayList<Scheduling>();
        schedulings.add(scheduling);
        prepareSchedulesForRepeatRecording(schedulings, repeatMode, repeatCount);

        // The progress indicator covers the whole request and is hidden on the worker thread on
        // every path, including the early return below.
        showProgress(getString(R.string.PLEASE_WAIT));
        new Thread()
        {
            public void run()
            {
                super.run();
                int title = R.string.Error;
                // Only the first scheduling's window is checked for conflicts; the repeated copies
                // are judged only through checkSchedulingAdded. A result of 0 means the check
                // passed; any other value is a string resource ID, shown as the error message
                // under the Error title.
                int message = ContentManager.getPvrService()
                    .checkSchedulingConflicts(scheduling, scheduling.getStartDate(), scheduling.getDuration());
                int successItems = 0;
                int requestSize = schedulings.size();

                if (message == 0)
                {
                    // The cache is replaced with the add request's answer.
                    Scheduling.hash = ContentManager.getPvrService()
                            .addSchedulings(schedulings);
                    // A null list back from the add request hides the progress indicator and
                    // returns early, with no message.
                    if (Scheduling.hash == null)
                    {
                        hideProgress();
                        return ;
                    }
                    // Each sent scheduling is checked on its own. successItems counts the accepted
                    // ones; the title turns to SCHEDULING_ADDED after the first acceptance, while
                    // message reflects the last item checked.
                    for (Scheduling addedScheduling : schedulings)
                    {
                        if (ContentManager.getPvrService()
                                .checkSchedulingAdded(addedScheduling, false) == 0) {
                            message = R.string.SCHEDULING_WAS_NOT_ACCEPTED;
                        }
                        else
                        {
                            successItems ++;
                            title = R.string.SCHEDULING_ADDED;
                            message = R.string.SCHEDULING_HAS_BEEN_ADDED;
                        }
                    }
                }

                // The event is logged once per request, with the first scheduling's channel, start
                // and duration, and only when at least one item was accepted. A repeat request
                // adds a mode label (1 daily, 2 weekly, any other value "Unknown") and the
                // requested count.
                if (successItems > 0) {
                    // log event
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Channel", channel.getName());
                    params.put("Start date", scheduling.getStartDate());
                    params.put("Duration", String.valueOf(scheduling.getDuration()));
                    if (repeatMode==0) {
                        logEvent("Record (from Scheduling)", params);
                    } else {
                        String repeatModeString = "Unknown";
                        switch (repeatMode) {
                            case 0:
                                repeatModeString = "No repeat";
                                break;
                            case 1:
                                repeatModeString = "Repeat daily";
                                break;
                            case 2:
                                repeatModeString = "Repeat weekly";
                                break;
                        }
                        params.put("Repeat Mode", repeatModeString);
                        params.put("Repeat Count", String.valueOf(repeatCount));
                        logEvent("Record repeat (from Scheduling)", params);
                    }
                }

                final int fmessage = message;
                final int ftitle = title;
                hideProgress();

                // With no item accepted the message is never 0 here: either the conflict check
                // failed, or the loop set SCHEDULING_WAS_NOT_ACCEPTED. The title is still Error,
                // so dismissing does not rebuild the form.
                if (successItems == 0) {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            showMessage(getString(ftitle),
                                    getString(fmessage),
                                    new View.OnClickListener()
                                    {
                                        public void onClick(View v)
                                        {
                                            if (ftitle == R.string.SCHEDULING_ADDED) {
                                                updateLayout(mainView);
                                            }
                                        }
                                    });
                        }
                    });
                } else if (successItems < requestSize) {
                    final int fSuccessItems = successItems;
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            String message = getString(R.string.K_OF_N_SCHEDULING_WERE_NOT_ACCEPTED)
                                            .replaceFirst("%i", String.valueOf(requestSize - fSuccessItems));
                            message = message.replaceFirst("%i", String.valueOf(requestSize));
                            showMessage(getString(R.string.WARNING), message,
                                    new View.OnClickListener()
                                    {
                                        public void onClick(View v)
                                        {
                                            // The title is SCHEDULING_ADDED whenever an item was
                                            // accepted, so dismissing the warning rebuilds a fresh
                                            // form through updateLayout.
                                            if (ftitle == R.string.SCHEDULING_ADDED)
                                                updateLayout(mainView);
                                        }
                                    });
                        }
                    });
                } else {
                    // Full success shows the added title and message; dismissing rebuilds the
                    // form, which opens empty again because there is no scheduling extra in create
                    // mode.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            showMessage(getString(ftitle),
                                    getString(fmessage),
                                    new View.OnClickListener()
                                    {
                                        public void onClick(View v)
                                        {
                                            if (ftitle == R.string.SCHEDULING_ADDED)
                                                updateLayout(mainView);
                                        }
                                    });
                        }
                    });
                }

            }
        }.start();

    }

    /**
     * Writes the form values into the existing scheduling and sends an update. The success message
     * is shown when the service's answer holds the scheduling, an error otherwise.
     */
    protected void updateScheduleing(final Button button, final Scheduling scheduling, final List<Channel> channels,
                                     final View sheduleView, final EditText editTextTitel,
                                     final EditText editTextKomment, final Spinner s) {

        // The spinner position indexes the same channel list the adapter was built from, so
        // position and channel stay aligned.
        int index = s.getSelectedItemPosition();
        final Channel channel = channels.get(index);

        // These setters change the object taken from Scheduling.hash, so the cached entry holds
        // the edited values before the server answers.
        scheduling.setChannelId(channel.getId());

        String recTitle = "";
        if (!editTextTitel.getText().toString()
                .equals(getString(R.string.Title)))
            recTitle = editTextTitel.getText().toString();
        scheduling.setTitle(recTitle);

        String recKomment = "";
        if (!editTextKomment.getText().toString()
                .equals(getString(R.string.Detail)))
            recKomment = editTextKomment.getText().toString();
        scheduling.setDescription(recKomment);

        // The padding is applied to copies of the form's start and stop, so pressing Update again
        // sends the same window.
        TimeHelper.DateTime paddedStart = new TimeHelper.DateTime(), paddedStop = new TimeHelper.DateTime();
        paddedStart.setDate(startDate.date(), -Scheduling.paddingBefore, Calendar.SECOND);
        paddedStop.setDate(stopDate.date(),  Scheduling.paddingAfter, Calendar.SECOND);

        scheduling.setStartDate(TimeHelper.formatDateTimeFromLocal2Server(
                paddedStart.date()));
        // Duration is the form window plus both paddings. For example, 20:00 to 21:00 with
        // paddings of 300 and 600 seconds sends a start of 19:55 and a duration of 3600 + 300 +
        // 600 = 4500.
        long duration = (paddedStop.date().getTime() - paddedStart.date()
                .getTime()) / 1000;
        scheduling.setDuration(duration);

        final ArrayList<Scheduling> schedulings = new ArrayList<Scheduling>();
        schedulings.add(scheduling);
        showProgress(getString(R.string.PLEASE_WAIT));
        new Thread()
        {
            public void run()
            {
                super.run();

                List<Scheduling> updated = ContentManager.getPvrService()
                        .updateSchedulings(schedulings);
                // An answer without the scheduling is a failed update: the cache is dropped, to be
                // read again, and the failure is shown.
                final boolean fUpdated = updated != null && updated.contains(scheduling);
                Scheduling.hash = fUpdated ? updated : null;

                try
                {
                    hideProgress();
                }
                catch (Exception e)
                {
                }
                // The result is shown on the UI thread. Dismissing it asks TabsActivity.INSTANCE
                // to update view 2 and does not rebuild this form.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        showMessage(getString(fUpdated ? R.string.Success : R.string.Error),
                                getString(fUpdated ? R.string.SCHEDULING_ADDED : R.string.SCHEDULING_WAS_NOT_ACCEPTED),
                                new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        TabsActivity.INSTANCE.updateView(2,
                                                false);
                                    }
                                });
                    }
                });
            }
        }.start();
    }

    /**
     * Static, so other PVRBaseActivity screens can reuse it. Every dialog, progress indicator and
     * handler call goes through the given activity. Relabels the button and, on tap, asks for
     * confirmation before deleting on a worker thread.
     */
    public static void setDeleteClickListener(
            final Scheduling fscheduling, Button deleteBtn,
            final PVRBaseActivity activity)
    {
        deleteBtn.setText(R.string.CANCEL_RECORD);
        deleteBtn.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                try
                {
                    // Orientation is frozen before the confirmation dialog opens; the matching
                    // unfreeze is not in this method.
                    activity.freezeOrientation();
                    final CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(
                            activity)
                            .setLayout(R.layout.section_alert_dialog_two_buttons);
                    alertDialog.setTitle("");
                    alertDialog.setMessage(R.string.scheduling_delete_confirm);
                    alertDialog.setNegativeButtonText(R.string.Cancel);
                    alertDialog.setNegativeButton(R.id.dialogButtonCancel,
                            new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                }
                            });
                    alertDialog.setPositiveButtonText(R.string.OK);
                    alertDialog.setPositiveButton(R.id.dialogButtonOk,
                            new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    // A one-item list is built because the delete request takes a
                                    // list.
                                    final ArrayList<Scheduling> schedulings = new ArrayList<Scheduling>();
                                    schedulings.add(fscheduling);
                                    activity.showProgress(activity
                                            .getString(R.string.PLEASE_WAIT));
                                    new Thread()
                                    {
                                        public void run()
                                        {
                                            super.run();
                                            // The delete answer goes through
                                            // mergeSelectedScheduling before it replaces the
                                            // shared cache.
                                            Scheduling.hash = mergeSelectedScheduling(
                                                    ContentManager
                                                            .getPvrService()
                                                            .deleteSchedulings(
                                                                    schedulings));

                                            // log event
                                            HashMap<String, String> params = new HashMap<String, String>();
                                            params.put("Channel",
                                                    ContentManager
                                                            .getChannelHash(
                                                                    fscheduling
                                                                            .getChannelId())
                                                            .getName());
                                            params.put("Program",
                                                    fscheduling
                                                            .getTitle());

                                            logEvent("Cancel record",
                                                    params);

                                            activity.hideProgress();
                                            activity.handler
                                                    .post(new Runnable()
                                                    {
                                                        public void run()
                                                        {
                                                            String title = activity
                                                                    .getString(R.string.SCHEDULING_CANCELLED);
                                                            String message = activity
                                                                    .getString(R.string.SCHEDULING_HAS_BEEN_CANCELLED);
                                                            // Success is judged by absence: the cancelled
                                                            // message is kept when the answer is null or no
                                                            // longer holds the scheduling. The error is shown
                                                            // only when the scheduling is still in the list.
                                                            if (Scheduling.hash != null)
                                                                if (Scheduling.hash
                                                                        .indexOf(fscheduling) != -1)
                                                                {
                                                                    title = activity
                                                                            .getString(R.string.Error);
                                                                    message = activity
                                                                            .getString(R.string.DELETE_FAILED);
                                                                }
                                                            activity.showMessage(
                                                                    title,
                                                                    message,
                                                                    new View.OnClickListener()
                                                                    {
                                                                        public void onClick(
                                                                                View v)
                                                                        {
                                                                            // Dismissing the message refreshes view 2 in the
                                                                            // tabs and then leaves this screen.
                                                                            TabsActivity.INSTANCE
                                                                                    .updateView(2,
                                                                                            false);
                                                                            activity.onBackPressed();
                                                                        }
                                                                    });
                                                        }
                                                    });
                                        }
                                    }.start();

                                }
                            });
                    PVRActivity.show(alertDialog.create());

                }
                catch (Exception e)
                {
                }
            }
        });
    }

    /**
     * Clears the field only if its text matches the Title placeholder exactly, so text the user
     * typed is kept.
     */
    private void emptyTitel(EditText edit)
    {
        if (edit.getText().toString().equals(getString(R.string.Title)))
            edit.setText("");
    }

    private void emptyKomment(EditText edit)
    {
        // Same rule as emptyTitel, for the Detail placeholder in the comment field.
        if (edit.getText().toString().equals(getString(R.string.Detail)))
            edit.setText("");
    }

    // ---------------- Date & Time setup --------------------------------

    static final int START_DATE_DIALOG_ID = 0;
    /**
     * Values passed to DateTimeAlertDialogBuilder to pick which picker create returns.
     */
    static final int START_TIME_DIALOG_ID = 1;
    static final int STOP_DATE_DIALOG_ID = 2;
    static final int STOP_TIME_DIALOG_ID = 3;

    /**
     * The last dialog opened by each button is kept so the click handlers can check isShowing
     * before opening another.
     */
    protected AlertDialog dlgStartDate, dlgStartTime, dlgStopDate, dlgStopTime;
    private Button btnStartDate, btnStartTime, btnStopDate, btnStopTime;

    /**
     * Null until updateLayout assigns them; the pickers, updateDateTimeDisplay, adjustMidnight and
     * the create and update methods all read these two fields.
     */
    TimeHelper.DateTime startDate = null, stopDate = null;

    /**
     * Returns the picker for the given ID, or null for any other ID, through the builder's default
     * case.
     */
    protected AlertDialog createDialog(int id)
    {
        AlertDialog alertDialog;

        alertDialog = new DateTimeAlertDialogBuilder(this, id).create();

        return alertDialog;
    }

    /**
     * Updates the Date Time display according to the start Date & End Date
     * values
     */
    private void updateDateTimeDisplay()
    {
        // Called after every change to startDate or stopDate, so the four buttons mirror the two
        // fields.
        btnStartDate.setText(startDate.formatDate(false));
        btnStartTime.setText(startDate.formatTime());
        btnStopDate.setText(stopDate.formatDate(false));
        btnStopTime.setText(stopDate.formatTime());
    }

    /**
     * Moves the End Date to the next day if it falls on the same day as the
     * Start Date but at an earlier hour
     */
    private void adjustMidnight()
    {
        // Only hours are compared, and only when both dates fall on the same calendar day. Start
        // 22:30 with stop 01:00 on that day moves stop to 01:00 the next day; start 10:45 with
        // stop 10:15 is left as is, because the hours are equal.
        if (startDate.getYear() == stopDate.getYear()
                && startDate.getMonth() == stopDate.getMonth()
                && startDate.getDay() == stopDate.getDay()
                && startDate.getHour() > stopDate.getHour())
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(stopDate.date());
            calendar.add(Calendar.DATE, 1);
            // Stop moves forward exactly one calendar day; an amount of 0 copies the calendar time
            // into stopDate with no further shift.
            stopDate.setDate(calendar.getTime(), 0, Calendar.SECOND);
        }
    }

    /**
     * Turns a dialog ID into a date or time picker bound to startDate or stopDate. create builds
     * the plain AlertDialog only to borrow its themed context, and returns the picker in its
     * place.
     */
    public class DateTimeAlertDialogBuilder extends AlertDialog.Builder
    {
        int id;

        @Override
        public AlertDialog create()
        {
            AlertDialog dialog;

            AlertDialog alertDialog = super.create();
            Context context = alertDialog.getContext();

            switch (id)
            {
            case START_DATE_DIALOG_ID:

                // DatePicker months are zero-based, and startDate's month goes in and comes back
                // unchanged, so DateTime must count months the same way.
                DatePickerDialog ret = new DatePickerDialog2(context, R.style.dataPickerDialog,
                        new DatePickerDialog.OnDateSetListener()
                        {
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth)
                            {
                                // Picking a start date moves the stop to the same day. Times are
                                // kept, and a stop that had crossed midnight moves on to the next
                                // day again.
                                startDate.setYear(year);
                                startDate.setMonth(monthOfYear);
                                startDate.setDay(dayOfMonth);
                                stopDate.setYear(year);
                                stopDate.setMonth(monthOfYear);
                                stopDate.setDay(dayOfMonth);
                                adjustMidnight();
                                updateDateTimeDisplay();
                            }
                        }, startDate.getYear(), startDate.getMonth(),
                        startDate.getDay());
                dialog = ret;
                break;
            case START_TIME_DIALOG_ID:
                dialog = new TimePickerDialog(context, R.style.dataPickerDialog,
                        new TimePickerDialog.OnTimeSetListener()
                        {
                            public void onTimeSet(TimePicker view,
                                                  int hourOfDay, int minute)
                            {
                                startDate.setHour(hourOfDay);
                                startDate.setMinute(minute);
                                // A new start time moves stop to one hour later with the same
                                // minute. Start 23:15 gives stop 00:15, which adjustMidnight then
                                // moves to the next day when both are on the same date.
                                stopDate.setHour((hourOfDay + 1) % 24);
                                stopDate.setMinute(minute);
                                adjustMidnight();
                                updateDateTimeDisplay();
                            }
                        }, startDate.getHour(), startDate.getMinute(), true);
                break;
            // Only stopDate's date changes here; adjustMidnight is not run, so the stop date is
            // taken exactly as picked.
            case STOP_DATE_DIALOG_ID:
                dialog = new DatePickerDialog2(context, R.style.dataPickerDialog,
                        new DatePickerDialog.OnDateSetListener()
                        {
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth)
                            {
                                stopDate.setYear(year);
                                stopDate.setMonth(monthOfYear);
                                stopDate.setDay(dayOfMonth);
                                updateDateTimeDisplay();
                            }
                        }, stopDate.getYear(), stopDate.getMonth(), stopDate
                                .getDay());
                break;
            // A stop time earlier than start on the same day is moved to the next day by
            // adjustMidnight: stop 01:00 with start 22:00 ends on the following day.
            case STOP_TIME_DIALOG_ID:
                dialog = new TimePickerDialog(context, R.style.dataPickerDialog,
                        new TimePickerDialog.OnTimeSetListener()
                        {
                            public void onTimeSet(TimePicker view,
                                                  int hourOfDay, int minute)
                            {
                                stopDate.setHour(hourOfDay);
                                stopDate.setMinute(minute);
                                adjustMidnight();
                                updateDateTimeDisplay();
                            }
                        }, stopDate.getHour(), stopDate.getMinute(), true);
                break;
            // An unknown ID yields null rather than a dialog.
            default:
                dialog = null;
            }

            return dialog;
        }

        public DateTimeAlertDialogBuilder(Context context, int id)
        {
            super(context);
            this.id = id;
        }

    }

    /**
     * A date picker whose title shows the selected date as weekday, day, month name and year. The
     * title is refreshed on creation, on each change and after state restore.
     */
    public class DatePickerDialog2 extends DatePickerDialog
    {

        /**
         * Keys read back in onRestoreInstanceState; Bundle.getInt returns 0 for a missing key.
         */
        private static final String YEAR = "year";
        private static final String MONTH = "month";
        private static final String DAY = "day";

        public DatePickerDialog2(Context context, int theme,
                                 OnDateSetListener callBack, int year, int monthOfYear,
                                 int dayOfMonth)
        {
            super(context, theme, callBack, year, monthOfYear, dayOfMonth);
            updateTitle(year, monthOfYear, dayOfMonth);
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day)
        {
            // The parent updates its own state first, then the title follows the new date.
            super.onDateChanged(view, year, month, day);
            updateTitle(year, month, day);
        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState)
        {
            super.onRestoreInstanceState(savedInstanceState);
            int year = savedInstanceState.getInt(YEAR);
            int month = savedInstanceState.getInt(MONTH);
            int day = savedInstanceState.getInt(DAY);
            updateTitle(year, month, day);
        }

        /**
         * The weekday and month name come from a Calendar set to the given fields, while the day
         * and year are printed from the arguments. For day 5 the title reads "<weekday>, 5 <month>
         * <year>".
         */
        private void updateTitle(int year, int month, int day)
        {

            // Calendar.getInstance starts at the current moment, so only year, month and day are
            // replaced; the time of day does not affect the weekday.
            Calendar calendar = Calendar.getInstance();
            try
            {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
            }
            catch (NumberFormatException e)
            {
            }
            String dayOfWeek = TimeHelper.getDayOfWeek(calendar, true);
            String ret = String.format("%s, %d %s %d", dayOfWeek, day,
                    TimeHelper.getMonth(calendar), year);
            setTitle(ret);

        }
    }

    // ---------------- End of: Date & Time --------------------------------
}
