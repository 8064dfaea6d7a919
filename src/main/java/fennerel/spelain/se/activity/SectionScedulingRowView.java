/*
 * Binds one scheduled-recording row in the same way as a recording row. It runs the shared
 * checkbox and long-press binding, fills the date range and title in gray, and sets the channel
 * icon. A click opens the scheduling details with the channel id and the scheduling id.
 */
package fennerel.spelain.se.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import fennerel.spelain.se.model.ChannelIconManager;
import fennerel.spelain.se.model.Scheduling;

public class SectionScedulingRowView extends SectionRecordingRowViewBase {

    public SectionScedulingRowView(View row, Object item, PVRActivity listActivity) {
        super(row, item, listActivity);
    }

    protected Class<?> getPreviewActivity() {
        return SchedulingDetailsActivity.class;
    }

    protected void updateView() {
        super.updateView();
        final Scheduling scheduling = (Scheduling) item;
        // getDateTime gives the start date, the start time and the computed stop time of the
        // scheduled item.
        getLabelTime().setText(getDateTime());
        getLabelProgram().setText(scheduling.getTitle());
        int textColor = Color.GRAY;
        getLabelTime().setTextColor(textColor);
        getLabelProgram().setTextColor(textColor);
        getAvatar().setImageBitmap(ChannelIconManager.getIconResource(scheduling.getChannelId(), listActivity));
        // The row click carries the channel id and the scheduling id through TabsActivity to the
        // scheduling details screen.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(listActivity, getPreviewActivity());
                intent.putExtra("channel", String.valueOf(scheduling.getChannelId()));
                intent.putExtra("scheduling", String.valueOf(scheduling.getId()));
                TabsActivity.INSTANCE.updateViewSpec(intent);
            }
        });
    }
}
