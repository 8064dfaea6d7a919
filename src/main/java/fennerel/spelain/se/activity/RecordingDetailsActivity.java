/*
 * Shows the details of one recording and lets the user delete it after a confirmation. buildLayout
 * reads the channel and recording ids from the intent and looks the recording up in the shared
 * static list Recording.hash. If it is found, it inflates a details section, fills it and adds it
 * to the Center container. A confirmed delete runs the PVR service call on a new thread, replaces
 * Recording.hash with the merged result, and then posts a result dialog through the handler.
 * Dismissing that dialog refreshes tab 2 and leaves this screen.
 */
package fennerel.spelain.se.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import fennerel.spelain.se.R;
import fennerel.spelain.se.ext.CustomAlertDialogBuilder;
import fennerel.spelain.se.model.ChannelIconManager;
import fennerel.spelain.se.model.Recording;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.TimeHelper;

public class RecordingDetailsActivity extends PVRBaseActivity {

	@Override
	public void buildHeader(LinearLayout tabpanel) {
		super.buildHeader(tabpanel);
	}

	@Override
	public void buildLayout(View mainView) {
		super.buildLayout(mainView);

		Recording recording = null;

		// Both ids arrive as string extras; the recording id is parsed as a long below and the
		// channel id further down.
		String channel_id = getIntent().getStringExtra("channel");
		String recording_id = getIntent().getStringExtra("recording");

        // indexOf finds a match only if Recording.equals treats a Recording built from the id
        // alone as equal to the stored one. A missing or non-numeric extra makes parseLong throw;
        // that exception is swallowed and recording stays null.
        try {
            ArrayList<Recording> hash = Recording.hash;
            int index = hash.indexOf(new Recording(Long.parseLong(recording_id)));
            if (index != -1) {
                recording = hash.get(index);
            }
        } catch (Exception e) {
        }

		// With no matching recording, nothing is added, so Center keeps only what
		// super.buildLayout put there.
		if (recording != null) {
			LinearLayout center = (LinearLayout) mainView.findViewById(R.id.Center);
			LayoutInflater inflater = getActivity().getLayoutInflater();

			View section_recoding_details = inflater.inflate(R.layout.section_recoding_details, null);
			// The section fills its parent in both width and height.
			android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					(android.view.ViewGroup.MarginLayoutParams) new android.widget.LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.FILL_PARENT));

			section_recoding_details.setLayoutParams(lp);

			ImageView avatar = (ImageView) section_recoding_details.findViewById(R.id.ChannelAvatarDetailed);
			// The channel extra is parsed outside the try above, so a missing or non-numeric value
			// throws here.
			avatar.setImageBitmap(ChannelIconManager.getIconResource(Long.parseLong(channel_id), this));

			TextView text_titel = (TextView) section_recoding_details.findViewById(R.id.ProgramTitleDetailed);
			text_titel.setText(recording.getTitle());

			TextView date = (TextView) section_recoding_details.findViewById(R.id.ProgramDateDetailed);
			TextView time = (TextView) section_recoding_details.findViewById(R.id.ProgramTimeDetailed);
			TextView storage_details = (TextView) section_recoding_details
					.findViewById(R.id.StorageAvailableDetailed);
			date.setText(recording.getStartDateShort());
			// Shows "start-stop", where TimeHelper derives the stop time from the start date and
			// the duration cast to int.
			time.setText(recording.getStartTime() + "-" + TimeHelper.getHackedStopTime(recording.getStartDate(), (int)recording.getDuration()));

			TextView text_komment = (TextView) section_recoding_details
					.findViewById(R.id.ProgramDescriptionDetailed);
			text_komment.setText(recording.getDescription());

			ProgressBar progres_horizontal = (ProgressBar) section_recoding_details
					.findViewById(R.id.StorageProgressHorizontal);
			// The base-class helper fills both the progress bar and the storage text view.
			setUserStorageProgress(progres_horizontal, storage_details);

            Button delete = (Button) section_recoding_details.findViewById(R.id.DeleteButton);

            if (recording != null) {
                delete.setText(getString(R.string.DELETE_RECORDINGS));
                // The recording is copied to a final local so the nested anonymous listeners and
                // the thread can capture it.
                final Recording frecording = recording;
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(RecordingDetailsActivity.this)
                                .setLayout(R.layout.section_alert_dialog_two_buttons);
                        alertDialog.setTitle("");
                        alertDialog.setMessage(R.string.recording_delete_confirm);

                        alertDialog.setNegativeButtonText(R.string.Cancel);
                        alertDialog.setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        alertDialog.setPositiveButtonText(R.string.OK);
                        alertDialog.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showProgress(getString(R.string.PLEASE_WAIT));
                                // The service call and the merge run off the UI thread, while the
                                // result dialog is posted back through handler.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();

                                        ArrayList<Recording> recordings = new ArrayList<Recording>();
                                        recordings.add(frecording);
                                        // Recording.hash is shared with the recordings list
                                        // screen, so replacing it here also changes what that list
                                        // shows.
                                        Recording.hash = mergeSelectedRecording(ContentManager.getPvrService().deleteRecordings(recordings));
                                        hideProgress();


                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                String title = getString(R.string.Delete);
                                                String message = getString(R.string.DELETE_SUCCEEDED);
                                                // Success is inferred rather than reported: if the
                                                // recording is still found in the refreshed list,
                                                // the delete is shown as failed.
                                                if (Recording.hash.indexOf(frecording) != -1) {
                                                    title = getString(R.string.Error);
                                                    message = getString(R.string.DELETE_FAILED);
                                                }
                                                showMessage(title, message, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Refreshes tab index 2 without a flag, then closes
                                                        // this details screen to return to it.
                                                        TabsActivity.INSTANCE.updateView(2, false);
                                                        onBackPressed();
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
                });
            } else  {
                delete.setVisibility(View.GONE);
            }

			// The section is attached only after every view and listener in it has been set up.
			center.addView(section_recoding_details);
		}
	}
}
