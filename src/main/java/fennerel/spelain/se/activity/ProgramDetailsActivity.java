/*
 * Shows one TV program, picked by the intent extras "channel", "program", "scheduling" and the
 * optional "startDate" and "stopDate", and lets the user set a reminder, record it, or record a
 * repeating series. buildLayout first resolves the channel, the program and any existing
 * scheduling. It then asks BackgroundManager for the description, and when that completes it
 * builds the details view on the handler and wires the reminder, record and repeat buttons. Every
 * record path goes through createRepeatRecording, which builds a Scheduling and passes it to
 * addScheduling. addScheduling expands repeats, checks conflicts, submits the list and shows the
 * outcome. The shared static Scheduling.hash is both read and replaced here.
 */
package fennerel.spelain.se.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.Alarm;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.ChannelIconManager;
import fennerel.spelain.se.model.ChannelPreviewItem;
import fennerel.spelain.se.model.Program;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.model.User;
import fennerel.spelain.se.soap.BackgroundManager;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.IProgramsDetailsCallBack;
import fennerel.spelain.se.soap.TimeHelper;

public class ProgramDetailsActivity extends PVRBaseActivity {

	/**
	 * Counts offered in the occurrences menu. The chosen row index maps straight back into this
	 * array, so the third row means 4 recordings.
	 */
	private static final int repeatCounts[] = {2, 3, 4, 5, 10};

	@Override
	protected boolean isPortraitOnly() {
		return false;
	}
	@Override
	protected boolean isLandScapeOnly() {
		return false;
	}

	@Override
	public void buildHeader(LinearLayout header){
		super.buildHeader(header);
		Channel currentChannel = getCurrentChannel();
		Program currentProgram = getCurrentProgram(currentChannel);
		// When the channel or program can't be resolved, the title falls back to the raw intent
		// extras, which hold the numeric ids.
		setWindowsTitle(String.format("%s - %s",currentChannel!=null?currentChannel.getName():getIntent().getStringExtra("channel"),
				(currentProgram != null)?currentProgram.getTitle():getIntent().getStringExtra("program")));
	}

	Channel getCurrentChannel(){
		// The "channel" extra holds a numeric id, so Long.parseLong throws NumberFormatException
		// when it is absent or not a number.
		String channelID = getIntent().getStringExtra("channel");
		return ContentManager.getChannelHash(Long.parseLong(channelID));
	}

	Scheduling getCurrentScheduling(){
		String schedulingID = getIntent().getStringExtra("scheduling");
		// Returns null when no scheduling extra was passed or the shared list has not been loaded
		// yet.
		if(schedulingID == null || Scheduling.hash == null)
			return null;

		List<Scheduling> schedulings = Scheduling.hash;
		// Looks the entry up with a probe object that carries only the id, so a match depends on
		// Scheduling.equals as used by indexOf.
		Scheduling scheduling = new Scheduling(Long.parseLong(schedulingID));
		int index = schedulings.indexOf(scheduling);
		if(index != -1) {
			return  schedulings.get(index);
		}
		return null;
	}

	/**
	 * Takes the program from the channel's in-memory list when one exists. Otherwise it builds a
	 * bare Program from the intent's id and dates, but only if a startDate extra is present and the
	 * channel is known. The intent's "program" extra must parse as a long in either path.
	 */
	Program getCurrentProgram(Channel currentChannel){
		String programID = getIntent().getStringExtra("program");
		Program program = null;
		// A known channel whose in-memory list is null takes the else branch, the same as an
		// unknown channel.
		ArrayList<Program> programms = currentChannel != null ? currentChannel.getMemoryProgramms() : null;
		if(programms != null){

			// A linear search where the first id match wins. If the list exists but lacks the id,
			// the result stays null, with no fallback to the intent dates.
			long progID = Long.parseLong(programID);
			for(int i=0;i<programms.size();i++){
				Program p = programms.get(i);
				if(p.getId() == progID){
					program = programms.get(i);
					break;
				}
			}
		} else {
			String startDate = getIntent().getStringExtra("startDate");
			if (startDate != null && currentChannel != null){
				program = new Program(Long.parseLong(programID));
				program.setChannelId(currentChannel.getId());
				program.setStartDate(startDate);
				program.setStopDate(getIntent().getStringExtra("stopDate"));
			}
			System.out.print(programID);
		}
		return program;
	}

	@Override
	public void buildLayout(final View mainView){
		super.buildLayout(mainView);
		// Some layouts lack Center2, so the view is hidden only when it exists.
		if(mainView.findViewById(R.id.Center2) != null)
			mainView.findViewById(R.id.Center2).setVisibility(View.GONE);
		final Channel currentChannel = getCurrentChannel();
		final Program fProgram = getCurrentProgram(currentChannel);
		final Scheduling currentScheduling = getCurrentScheduling();
		// When no program can be resolved, nothing is requested and the center area stays empty.
		if(fProgram != null){
			// The progress dialog stays up until the description callback hides it.
			showProgress(getString(R.string.PLEASE_WAIT));
			BackgroundManager.scheduleDescriptionRequests(fProgram, new IProgramsDetailsCallBack() {

				@Override
				public void onDescriptionComplete(final Program program) {
					// Posting to the handler runs all the view work below on the handler's thread,
					// whatever thread delivers the callback.
					handler.post(new Runnable(){
						public void run() {
							// The scheduling list is loaded only when it is still missing, so
							// later lookups and the cancel path have a list to work on.
							if(Scheduling.hash == null)
								Scheduling.hash = ContentManager.getPvrService().getSchedulings();

							hideProgress();
							LinearLayout parent = (LinearLayout)mainView.findViewById(R.id.Center);
							View detailsView = createDetailsView(mainView,fProgram, currentChannel);
							ImageButton button = (ImageButton)detailsView.findViewById(R.id.ProgramAlartButton);
							// A program counts as past if isPast says so, or if its start string
							// sorts before the current time string. A program already running
							// therefore hides the reminder button too.
							boolean isPastProgramm = fProgram.isPast();
							if(!isPastProgramm){
								String now = TimeHelper.getCurrentPlusTime(0);
								if(now.compareTo(fProgram.getStartDate()) > 0){
									isPastProgramm = true;
								}
							}
							button.setVisibility(isPastProgramm?View.INVISIBLE:View.VISIBLE);
							button.setOnClickListener( new View.OnClickListener() {

								public void onClick(View v) {
									// Locks the orientation while dialogs are open. The cancel and
									// completion paths call updateRequestedOrientations
									// afterwards.
									freezeOrientation();
									List<Alarm> array = ContentManager.getAlarmsHash();
									int index = 0;
									User user = ContentManager.INSTANCE.getCurrentUser();
									// A draft alarm for this program and channel. It serves both
									// as the probe for an existing matching alarm and as the alarm
									// that gets registered.
									final Alarm alarm = new Alarm(user.getName());
									alarm.prepareAlarm(fProgram, 0);
									alarm.setProgram(String.valueOf(fProgram.getId()));
									alarm.setChannel(String.valueOf(currentChannel.getId()));
									Alarm connectedAlarm = null;
									if(array!=null){
										for (Alarm a : array) {
											if(a.match(alarm)){
												connectedAlarm = a;
												break;
											}
										}
									}
									// Stored padding in seconds becomes the picker index: 300
									// gives 1 (5 minutes), 900 gives 2 and 1800 gives 3. Any other
									// value still copies its padding but preselects row 0.
									if (connectedAlarm != null){
										int padding = connectedAlarm.getPadding(); 
										switch (padding) {
										case 300:
											index = 1;
											break;
										case 900:
											index = 2;
											break;
										case 1800:
											index = 3;
											break;
										default:
											break;
										}
										alarm.setPadding(padding);
									}
									String[] values = new String[] { 
											getString(R.string.REMINDER_TIME_NO_REMINDER),
											getString(R.string.REMINDER_TIME_05_MINUTES),
											getString(R.string.REMINDER_TIME_15_MINUTES),
											getString(R.string.REMINDER_TIME_30_MINUTES), 
									};
									// The last argument preselects the row that matches the
									// existing reminder.
									showPicker(values, getString(R.string.REMINDER_SHEET_TITLE), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int item) {
											// Every choice first cancels the pending intent and
											// deletes the stored alarm, so a new choice replaces
											// the old reminder instead of adding a second one. Row
											// 0 stops after this removal.
											PendingIntent pendingIntent = PVRBaseActivity.getPendingIntent(alarm, ProgramDetailsActivity.this, PendingIntent.FLAG_UPDATE_CURRENT);
											AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
											am.cancel(pendingIntent);
											ContentManager.deleteAlarm(alarm);
											if(item == 0){
												HashMap<String, String> parameters = new HashMap<String, String>();
												parameters.put("Channel", currentChannel.getName());
												parameters.put("Program", fProgram.getTitle());
												PVRBaseActivity.logEvent("Reminder removed", parameters);
											} else {
												// The picker row index is passed as the reminder
												// option, the same index space that the padding
												// mapping above produces.
												alarm.prepareAlarm(fProgram, item);
												setReminder(alarm, ProgramDetailsActivity.this, true);
												showMessage(null, getString(R.string.REMINDER_REGISTER_OK_MESSAGE), new View.OnClickListener() {
													public void onClick(View arg0) {
														//do nothing
													}
												});
												HashMap<String, String> parameters = new HashMap<String, String>();
												parameters.put("Action", alarm.getMessage());
												PVRBaseActivity.logEvent("Reminder", parameters);
											}
										}
									}, index);
								}
							});
							Button buttonRecord = (Button)detailsView.findViewById(R.id.ButtonRecord);
							Button buttonRepeat = (Button)detailsView.findViewById(R.id.ButtonRepeatRecord);
							// Unlike the reminder button, only isPast decides here, so a program
							// that has started can still be recorded. createRepeatRecording then
							// asks for confirmation.
							if(!fProgram.isPast() && ContentManager.INSTANCE.getCurrentUser().isPvrBox()){
								//check for scheduling
								if(currentScheduling != null){
									buttonRecord.setText(getString(R.string.CANCEL_RECORD));
									ScheduleActivity.setDeleteClickListener(currentScheduling, buttonRecord, getActivity());
									if(buttonRepeat!=null)
										buttonRepeat.setVisibility(View.GONE);
								} else {
									// A single recording uses repeat mode 0 and count 0, which
									// prepareSchedulesForRepeatRecording leaves unexpanded.
									buttonRecord.setText(getString(R.string.Record));
									buttonRecord.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											freezeOrientation();
											createRepeatRecording(fProgram, currentChannel, 0, 0);
										}
									});
									if (buttonRepeat!=null){
										buttonRepeat.setVisibility(View.VISIBLE);
										setRepeatRecordingOnClickListener(buttonRepeat, fProgram, currentChannel);
									}
								} 
							}	else {
								// INVISIBLE rather than GONE keeps the buttons' layout space.
								buttonRecord.setVisibility(View.INVISIBLE);
								if(buttonRepeat!=null)
									buttonRepeat.setVisibility(View.INVISIBLE);
							}

							// The details view is attached only after the description has arrived.
							parent.addView(detailsView);
							setProgressBarVisibility(true);
						}
					});
				}
			});	
		}
	}

	protected void setRepeatRecordingOnClickListener(final Button button, final Program program, final Channel channel) {
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				freezeOrientation();
				// Row index doubles as the repeat mode: 0 records once, 1 is daily and 2 is
				// weekly.
				String[] values = new String[] {
						getString(R.string.ONCE_OFF), 
						getString(R.string.REPEAT_DAILY),
						getString(R.string.REPEAT_WEEKLY)
				};
				AlertDialog.Builder builder = new AlertDialog.Builder (ProgramDetailsActivity.this);
				setCustomTitle(builder, getString(R.string.REPEAT_TIME_TITLE));
				// Passing -1 shows the list with no row preselected.
				builder.setSingleChoiceItems(getAdapter(values, -1), -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						hideAlert();
						// Once-off records right away. Daily or weekly first asks how many
						// occurrences, passing the row index as repeatMode.
						if(item == 0)
							createRepeatRecording(program, channel, 0, 0);
						else
							showRepeatingScheduleingRecordCountMenu(program, channel, item);
					}
				});
				// Cancelling releases the orientation lock taken when the button was pressed.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						hideAlert();
						updateRequestedOrientations();
					}
				});
				AlertDialog alert = builder.create();
				PVRActivity.show(alert);
			}
		});
	}

	protected void showRepeatingScheduleingRecordCountMenu(final Program program, final Channel channel, final int repeatMode) {
		List<CharSequence> items = new ArrayList<CharSequence>();
		// The menu rows are the repeatCounts values as text, in array order.
		for (int i = 0; i < repeatCounts.length; i++) {
			items.add(String.valueOf(repeatCounts[i]));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ProgramDetailsActivity.this);
		builder.setTitle(getString(R.string.OCCURENCES_TITLE));
		setCustomTitle(builder, getString(R.string.OCCURENCES_TITLE));
		builder.setSingleChoiceItems(getAdapter(items.toArray(new String[0]), -1), -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				hideAlert();
				// For example, choosing weekly (mode 2) and then the second row gives repeatCount
				// 3.
				ProgramDetailsActivity.this.createRepeatRecording(program, channel, repeatMode, repeatCounts[item]);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hideAlert();
				updateRequestedOrientations();
			}
		});
		AlertDialog alert = builder.create();
		show(alert);
	}

	protected void prepareSchedulesForRepeatRecording(List<Scheduling> schedulings, int repeatMode, int repeatCount){
		// Expansion only happens for a repeating mode with more than one occurrence, starting from
		// exactly one scheduling.
		if(repeatMode > 0 && repeatCount > 1 && (schedulings != null && schedulings.size()==1)){
			//add repeat duplicated schedules
			for(int i=1;i<repeatCount;i++){
				try {
					// Each pass clones the entry added last and shifts it by repeatMode, so the
					// shifts add up. Daily with count 3 grows [s0] to [s0, s1] and then to [s0,
					// s1, s2], three entries in all.
					Scheduling scheduling = schedulings.get(i-1);
					Scheduling nextScheduling = (Scheduling)scheduling.clone();
					nextScheduling.increaseStartDate(repeatMode);
					schedulings.add(nextScheduling);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
					// If cloning fails, expansion stops and the list keeps the entries built so
					// far.
					break;
				}
			}
		}
	}
	protected void createRepeatRecording(final Program program, final Channel channel, final int repeatMode, final int repeatCount) {
		// Id 0 marks a new scheduling. Its fields are copied from the program's title, times and
		// id.
		final Scheduling scheduling = new Scheduling(0);
		scheduling.setChannelId(channel.getId());
		scheduling.setTitle(program.getTitle());
		scheduling.setDescription(program.getDescription());
		scheduling.setStartDate(program.getStartDate());
		scheduling.setDuration(program.getDuration());
		scheduling.setProgramId(program.getId());
		showProgress(getString(R.string.PLEASE_WAIT));
		// The time check runs on a worker thread. addScheduling posts its own messages through the
		// handler.
		new Thread() {
			public void run() {
				super.run();
				String now = TimeHelper.getCurrentPlusTime(0);
				// A program starting now or already started (compareTo >= 0) needs confirmation
				// first, because the box will switch channel without warning viewers.
				if(now.compareTo(scheduling.getStartDate()) >= 0)
				{
					handler.post(new Runnable() {
						public void run() {
							showMessageOKCancel(getString(R.string.RECORDING_THE_CURRENT_PROGRAM), getString(R.string.NOTE_THAT_YOUR_DIGITAL_BOX_WILL_SWITCH_TO_THE_SELECTED_CHANNEL_WITHOUT_NOTICE_TO_ANY_TELEVISION_VIEWERS_), R.string.OK, R.string.Cancel, new View.OnClickListener() {
								
								public void onClick(View arg0) {
									hideProgress();
									handler.post(new Runnable() {
										public void run() {
											// Confirming submits from the handler, the same way
											// the future-program path submits from the worker
											// thread.
											addScheduling(scheduling, program, dialog, repeatMode, repeatCount);
											updateRequestedOrientations();
										}
									});

								}
							}, new View.OnClickListener() {
								public void onClick(View v) {
									// Any exception from hiding the progress dialog is swallowed,
									// so the orientation is still released.
									try{
										hideProgress();
									}
									catch(Exception e)
									{
									}
									updateRequestedOrientations();
								}
							});
						}
					});
				}
				else
				{
					// Programs still in the future are submitted directly from the worker thread,
					// without a prompt.
					addScheduling(scheduling, program, dialog, repeatMode, repeatCount);
				}
			}
		}.start();
	}

	protected View createDetailsView(View mainView, ChannelPreviewItem program, Channel channel){
		// Fills the section layout from the ChannelPreviewItem fields and the channel icon. The
		// caller adds the result to the Center layout.
		View detailsView = getActivity().getLayoutInflater().inflate(R.layout.section_program_details, null);
		// The view fills its parent in both directions.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		detailsView.setLayoutParams(lp);
		ImageView avatar = (ImageView)detailsView.findViewById(R.id.ChannelAvatarDetailed);
		avatar.setImageBitmap(ChannelIconManager.getIconResource(channel.getId(),this));
		TextView programTitle = (TextView)detailsView.findViewById(R.id.ProgramTitleDetailed);
		TextView programDate = (TextView)detailsView.findViewById(R.id.ProgramDateDetailed);
		TextView programTime = (TextView)detailsView.findViewById(R.id.ProgramTimeDetailed);
		TextView programDescription = (TextView)detailsView.findViewById(R.id.ProgramDescriptionDetailed);
		TextView storage_details = (TextView)detailsView.findViewById(R.id.StorageAvailableDetailed);
		programTitle.setText(program.getTitle());
		programDate.setText(program.getStartDateShort());
		programTime.setText(program.getStartTime() + "-" + program.getStopTime());
		programDescription.setText(program.getDescription());
		ProgressBar storage_progress = (ProgressBar)detailsView.findViewById(R.id.StorageProgressHorizontal);
		// The storage bar and text are filled by the base class from the current user's storage.
		setUserStorageProgress(storage_progress, storage_details);

		return detailsView;
	}

	private void addScheduling(Scheduling scheduling, Program program, Dialog dialog, int repeatMode, int repeatCount) {
		ArrayList<Scheduling> scheduligs = new ArrayList<Scheduling>();
		scheduligs.add(scheduling);
		// The list starts with the single scheduling and may grow with repeat copies.
		prepareSchedulesForRepeatRecording(scheduligs, repeatMode, repeatCount);
		int error = R.string.Error;
		// Conflicts are checked once, for the first scheduling with the program's own start and
		// duration. A nonzero result is a string id that becomes the message under the Error
		// title, and nothing is submitted.
		int message = ContentManager.getPvrService().checkSchedulingConflicts(scheduling, program.getStartDate(), program.getDuration());

		int success = 0;
		int size = scheduligs.size();
		if(message == 0){
			// The service's returned list replaces the shared scheduling list.
			Scheduling.hash = ContentManager.getPvrService().addSchedulings(scheduligs);

			// A null result from addSchedulings hides the progress dialog and shows no message.
			if(Scheduling.hash == null) {
				hideProgress();
				return;
			}

			// Each submitted scheduling is checked separately. success counts the accepted ones,
			// and the message ends up reflecting the last one checked. The title switches to
			// SCHEDULING_ADDED once any entry is accepted.
			for (Scheduling s : scheduligs) {

				if (ContentManager.getPvrService().checkSchedulingAdded(s, true) == 0) {
					message = R.string.SCHEDULING_WAS_NOT_ACCEPTED;
				} else {
					success++;
					error = R.string.SCHEDULING_ADDED;
					message = R.string.THE_SCHEDULING_HAS_BEEN_SUCCESSFULLY_ADDED;
				}
			}
		}

		// Analytics are logged only when at least one scheduling was accepted.
		if (success > 0) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("Channel", ContentManager.getChannelHash(scheduling.getChannelId()).getName());
			parameters.put("Program", program.getTitle());
			parameters.put("Start Date", program.getStartDate());
			parameters.put("Stop Date", program.getStopDate());
			if(repeatMode == 0) 
				PVRBaseActivity.logEvent("Record", parameters);
			else {
				//repeat
				String repeatModeStr = "Unknown";
				// Maps mode 1 to daily and 2 to weekly. Other nonzero modes are logged as Unknown.
				switch (repeatMode) {
				case 0:
					repeatModeStr = "No repeat";
					break;
				case 1:
					repeatModeStr = "Repeat daily";
					break;
				case 2:
					repeatModeStr = "Repeat weekly";
					break;
				default:
					break;
				}
				parameters.put("Repeat Mode", repeatModeStr);
				parameters.put("Repeat Count", String.valueOf(repeatCount));
				PVRBaseActivity.logEvent("Record repeat", parameters);
			}
		}
		final int fmessage = message;
		final int ftitle = error;
		// The progress dialog is hidden before the result message is posted.
		hideProgress();
		// There are three outcomes: none accepted shows the computed title and message, some
		// accepted shows a warning with counts, and all accepted shows success.
		if(success==0){
			handler.post( new Runnable(){
				public void run() {

					showMessage(getString(ftitle), getString(fmessage), new View.OnClickListener() {

						public void onClick(View arg0) {
							// Dismissing refreshes tab index 2 and then leaves this screen.
							TabsActivity.INSTANCE.updateView(2,false);
							ProgramDetailsActivity.this.onBackPressed();
						}
					});
				}
			});

		} else if (success < size){

			final int fSuccess = success;
			handler.post( new Runnable(){
				public void run() {

					String message = getString(R.string.K_OF_N_SCHEDULING_WERE_NOT_ACCEPTED);
					// The first %i gets the rejected count and the second gets the total. For
					// example, size 4 with 3 accepted yields 1 and then 4.
					message = message.replaceFirst("%i", String.valueOf(size-fSuccess));
					message = message.replaceFirst("%i", String.valueOf(size));
					showMessage(getString(R.string.WARNING), message, new View.OnClickListener() {

						public void onClick(View arg0) {
							// Same dismissal as the other outcomes: refresh tab 2, then go back.
							TabsActivity.INSTANCE.updateView(2,false);
							ProgramDetailsActivity.this.onBackPressed();
						}
					});
				}
			});

		} else {
			handler.post( new Runnable(){
				public void run() {

					showMessage(getString(ftitle), getString(fmessage), new View.OnClickListener() {

						public void onClick(View arg0) {
							// On full success the dismissal also refreshes tab 2 and goes back.
							TabsActivity.INSTANCE.updateView(2,false);
							ProgramDetailsActivity.this.onBackPressed();
						}
					});
				}
			});

		}
	}
}
