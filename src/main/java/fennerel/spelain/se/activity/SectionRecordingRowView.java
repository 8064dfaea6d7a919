/*
 * Binds one recording row: the date and time range, the title, the channel icon, and a click that
 * opens the recording details. It runs the base class's checkbox and long-press delete binding
 * first, then fills the labels and replaces the row click.
 */
package fennerel.spelain.se.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import fennerel.spelain.se.model.ChannelIconManager;
import fennerel.spelain.se.model.Recording;

public class SectionRecordingRowView extends SectionRecordingRowViewBase {

    public SectionRecordingRowView(View row, Object item, PVRActivity listActivity) {
        super(row, item, listActivity);
    }

    protected Class<?> getPreviewActivity() {
        return RecordingDetailsActivity.class;
    }

    protected void updateView() {
        super.updateView();
        final Recording recording = (Recording) item;
        // The time label shows the start date, start time and computed stop time from getDateTime.
        getLabelTime().setText(getDateTime());
        getLabelProgram().setText(recording.getTitle());
        // Recordings always use gray text, unlike the past/current colouring of programme rows.
        int textColor = Color.GRAY;
        getLabelTime().setTextColor(textColor);
        getLabelProgram().setTextColor(textColor);
        getAvatar().setImageBitmap(ChannelIconManager.getIconResource(recording.getChannelId(), listActivity));
        // The click is set on the row itself and carries the channel id and the recording id to
        // the details screen through TabsActivity.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(listActivity, getPreviewActivity());
                intent.putExtra("channel", String.valueOf(recording.getChannelId()));
                intent.putExtra("recording", String.valueOf(recording.getId()));
                TabsActivity.INSTANCE.updateViewSpec(intent);
            }
        });
    }
}
