/*
 * Turns a channel row into a selection row for editing. It shows a checkbox and the channel name,
 * hides the other two program labels, and keeps the Channel's checked flag in step with the
 * checkbox. Clicking the row does nothing.
 */
package fennerel.spelain.se.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.ChannelPreviewItem;

public class SectionChannelEditRowView extends SectionChannelRowView {
	protected CheckBox checkBox = null;

	public SectionChannelEditRowView(View row, Object item, PVRActivity listActivity) {
		super(row, item, listActivity);
	}

	@Override
	protected void updateView() {
		// An empty list, so the row shows no program previews.
		ArrayList<? extends ChannelPreviewItem> programs = new ArrayList<>();
		syncUpdateView((Channel)item, programs);
	}

	@Override
	protected void syncUpdateView(Channel channel, ArrayList<? extends ChannelPreviewItem> items) {
		super.syncUpdateView(channel, items);

		getMarkCheckBox().setVisibility(View.VISIBLE);
		getLabelProgram1().setText(((Channel)item).getName());
		getLabelProgram2().setVisibility(View.GONE);
		getLabelProgram3().setVisibility(View.GONE);

		// The checkbox takes its state from the channel, and the new listener writes any later
		// change back to the same channel.
		getMarkCheckBox().setChecked(((Channel)item).isChecked());
		getMarkCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((Channel)item).setChecked(isChecked);
			}
		});

		getMarkCheckBoxLayout().setVisibility(View.VISIBLE);
		getMarkCheckBoxLayout().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the surrounding layout flips the channel's flag and the checkbox
				// together. The checkbox listener then stores the same value again.
				boolean checked = !((Channel)item).isChecked();
				((Channel)item).setChecked(checked);
				getMarkCheckBox().setChecked(checked);
			}
		});

	}

	protected CheckBox getMarkCheckBox() {
		// Looked up on the first call and cached in checkBox after that.
		if (checkBox == null) {
			checkBox = (CheckBox) row.findViewById(R.id.CheckBoxMark);
		}
		return checkBox;
	}

	/**
	 * An empty override, so clicking a row in edit mode does nothing.
	 */
	@Override protected void onRowClick(Channel channel) {}
}
