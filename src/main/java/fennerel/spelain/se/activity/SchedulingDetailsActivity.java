/*
 * Shows the details of one scheduled recording, chosen by the "channel" and "scheduling" string
 * extras. The details are the channel icon, title, start date, time range, description, storage
 * usage, a Delete button and an Edit button. The channel is looked up by numeric id through
 * ContentManager, and the scheduling is searched for in the static Scheduling.hash list. If no
 * scheduling is found, nothing is added to the Center layout.
 */
package fennerel.spelain.se.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.ChannelIconManager;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.TimeHelper;

public class SchedulingDetailsActivity extends PVRBaseActivity {

	@Override
	public void buildHeader(LinearLayout header) {
		super.buildHeader(header);

	}

	Channel getCurrentChannel()
	{

		String channelID = getIntent().getStringExtra("channel");
		// The extra must parse as a decimal long. A null or non-numeric value makes parseLong
		// throw.
		return ContentManager.getChannelHash(Long.parseLong(channelID));

	}

	Scheduling getCurrentScheduling()
	{
		String schedulingID = getIntent().getStringExtra("scheduling");

		if (schedulingID != null && Scheduling.hash != null) {
			List<Scheduling> schedulings = Scheduling.hash;
			// The match comes from indexOf, which uses equals() against a new Scheduling built
			// from the id. A missing extra, a null list or index -1 all return null.
			int index = schedulings.indexOf(new Scheduling(Long.parseLong(schedulingID)));
			if (index != -1)
				return schedulings.get(index);
		}
		return null;

	}


	@Override
	public void buildLayout(View mainView) {

		super.buildLayout(mainView);

		Channel channel = getCurrentChannel();
		Scheduling scheduling = getCurrentScheduling();



		if (scheduling != null) {
			LinearLayout center = (LinearLayout) mainView.findViewById(R.id.Center);

			LayoutInflater factory = this.getActivity().getLayoutInflater();

			View detailsView = factory.inflate(R.layout.section_recoding_details, null);

			// The inflated view has no parent, so its fill-parent layout params are set by hand
			// before it is added to Center.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			detailsView.setLayoutParams(lp);
			
			ImageView avatar = (ImageView) detailsView.findViewById(R.id.ChannelAvatarDetailed);
			avatar.setImageBitmap(ChannelIconManager.getIconResource(channel.getId(), this));
			TextView textTitel = (TextView) detailsView.findViewById(R.id.ProgramTitleDetailed);
			textTitel.setText(scheduling.getTitle());
						
			
			/// recoding_details
			TextView date = (TextView) detailsView.findViewById(R.id.ProgramDateDetailed);
			TextView time = (TextView) detailsView.findViewById(R.id.ProgramTimeDetailed);
			TextView storage_details = (TextView) detailsView.findViewById(R.id.StorageAvailableDetailed);
			
			date.setText(scheduling.getStartDateShort());
			// Shows "start-stop". The stop time comes from TimeHelper.getHackedStopTime using the
			// start date and the duration cast to int.
			time.setText(scheduling.getStartTime()+"-"+TimeHelper.getHackedStopTime(scheduling.getStartDate(), (int)scheduling.getDuration()));
			
			TextView textKomment = (TextView) detailsView.findViewById(R.id.ProgramDescriptionDetailed);
			textKomment.setText(scheduling.getDescription());
			

			
			ProgressBar progressHorizontal = (ProgressBar) detailsView.findViewById(R.id.StorageProgressHorizontal);
			// Fills the progress bar and its label from the user's storage figures.
			setUserStorageProgress(progressHorizontal, storage_details);
			
					
			
			Button delete = (Button) detailsView.findViewById(R.id.DeleteButton);
			delete.setText(getString(R.string.Delete));
			ScheduleActivity.setDeleteClickListener(scheduling,delete,this.getActivity());

			// Edit shows the schedule form for this scheduling in the current tab.
			Button edit = new Button(this);
			edit.setId(R.id.edit);
			edit.setText(getString(R.string.EDIT));
			edit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ScheduleActivity.class);
					intent.putExtra("channel", getIntent().getStringExtra("channel"));
					intent.putExtra("scheduling", getIntent().getStringExtra("scheduling"));
					// The same channel and scheduling extras go to ScheduleActivity, which is
					// shown through the tab host.
					TabsActivity.INSTANCE.updateViewSpec(intent);
				}
			});
			((LinearLayout) detailsView).addView(edit);
			
			center.addView(detailsView);
		}

	}


}
