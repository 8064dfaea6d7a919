/*
 * Turns a channel row into a sorting row that shows only the channel name, a sort icon and the
 * mark checkbox area. It reuses the parent's binding with an empty programme list, so no preview
 * lines are filled, then overrides the labels afterwards.
 */
package fennerel.spelain.se.activity;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.ChannelPreviewItem;

public class SectionChannelSortRowView extends SectionChannelRowView {
    protected ImageView imageView = null;
    public SectionChannelSortRowView(View row, Object item, PVRActivity listActivity) {
        super(row, item, listActivity);
    }

    protected void updateView() {
        // With an empty list, no programme line is filled, whatever the current index is.
        syncUpdateView((Channel)item, new ArrayList<ChannelPreviewItem>());
    }

    @Override
    protected void syncUpdateView(Channel channel, ArrayList<? extends ChannelPreviewItem> items) {
        super.syncUpdateView(channel, items);
        getImage().setVisibility(View.VISIBLE);
        getLabelProgram1().setText(((Channel)item).getName());
        getLabelProgram2().setVisibility(View.GONE);
        getLabelProgram3().setVisibility(View.GONE);
        getMarkCheckBoxLayout().setVisibility(View.VISIBLE);
    }

    /**
     * Left empty, so the parent's bind step installs no click listener on sorting rows.
     */
    protected void onRowClick(final Channel channel) {
    }

    protected ImageView getImage() {
        if (imageView == null) {
            imageView = (ImageView) row.findViewById(R.id.SortIcon);
        }
        return imageView;
    }
}
