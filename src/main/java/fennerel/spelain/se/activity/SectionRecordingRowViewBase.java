/*
 * Holds what recording and scheduling rows share: the edit-mode checkbox, the long-press delete
 * confirmation, a channel avatar and a combined date/time range text. updateView deliberately does
 * not call the programme row's updateView, because that method needs a Program item and would
 * install its own first-child click. The checked state is stored on the item itself, so it
 * outlives the row. In edit mode, both the checkbox and a tap on its layout update that state. A
 * long press asks RecordingActivityBase to delete the item after confirmation.
 */
package fennerel.spelain.se.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fennerel.spelain.se.R;
import fennerel.spelain.se.ext.CustomAlertDialogBuilder;
import fennerel.spelain.se.model.ChannelPreviewItem;
import fennerel.spelain.se.soap.TimeHelper;

public class SectionRecordingRowViewBase extends SectionProgramRowView {
    protected LinearLayout checkBoxLayout;
    protected CheckBox checkBox = null;
    private ImageView avatar;

    protected void updateView() {
        // The "editMode" extra of the hosting intent decides whether the checkbox area is shown;
        // it defaults to false.
        getMarkCheckBoxLayout().setVisibility(listActivity.getIntent().getBooleanExtra("editMode", false) ? View.VISIBLE : View.GONE);
        getMarkCheckBox().setChecked(((ChannelPreviewItem) item).isChecked());
        if (listActivity.getIntent().getBooleanExtra("editMode", false)) {
            // Only in edit mode does toggling the checkbox write the new state back into the item.
            getMarkCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((ChannelPreviewItem) item).setChecked(isChecked);
                }
            });
        }
        // Tapping the surrounding layout flips the item's flag first, then mirrors it into the
        // checkbox, so item and box stay equal.
        getMarkCheckBoxLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChannelPreviewItem) item).setChecked(!((ChannelPreviewItem) item).isChecked());
                getMarkCheckBox().setChecked(((ChannelPreviewItem) item).isChecked());
            }
        });
        getMarkCheckBox().setChecked(((ChannelPreviewItem) item).isChecked());
        // A long press is consumed only when the host is a RecordingActivityBase. Otherwise it
        // returns false and the press is left to default handling.
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                boolean used = false;
                if (listActivity instanceof RecordingActivityBase) {
                    final RecordingActivityBase recordingActivityBase = (RecordingActivityBase)listActivity;
                    final ChannelPreviewItem obj = (ChannelPreviewItem)item;
                    PVRActivity.show(new CustomAlertDialogBuilder(recordingActivityBase).setLayout(R.layout.section_alert_dialog_two_buttons)
                    		.setNegativeButtonText(R.string.Cancel).setPositiveButtonText(R.string.OK).setMessage(recordingActivityBase.getDeleteConfirmMessage())
                    		.setTitle("").setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener(){
                				public void onClick(View v) {
                					//cancel
                				}
                    		}).setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener(){
                				public void onClick(View v) {
                					//ok
        							obj.setChecked(true);
        							recordingActivityBase.onDelete(false);
                				}
                    		}).create());
                    used = true;
                }
                return used;
            }
        });
    }

    public SectionRecordingRowViewBase(View row, Object item, PVRActivity listActivity) {
        super(row, item, listActivity);
    }

    public ImageView getAvatar(){
        if (avatar == null) {
            avatar = (ImageView) row.findViewById(R.id.ChannelAvatar);
        }
        return avatar;
    }

    /**
     * Builds "A, B-C": A is the short start date, B is the start time, and C is the stop time
     * computed from the start date and the duration. The duration is cast to int before it is
     * passed on.
     */
    protected String getDateTime() {
        ChannelPreviewItem obj = (ChannelPreviewItem) item;
        String res = obj.getStartDateShort() + ", " + obj.getStartTime();
        res += "-" + TimeHelper.getHackedStopTime(obj.getStartDate(), (int)obj.getDuration());
        return res;
    }

    protected CheckBox getMarkCheckBox() {
        if (checkBox == null) {
            checkBox = (CheckBox)row.findViewById(R.id.CheckBoxMark);
        }
        return checkBox;
    }

    protected LinearLayout getMarkCheckBoxLayout() {
        if (checkBoxLayout == null) {
            checkBoxLayout = (LinearLayout)row.findViewById(R.id.CheckBoxMarkLayout);
        }
        return checkBoxLayout;
    }
}
