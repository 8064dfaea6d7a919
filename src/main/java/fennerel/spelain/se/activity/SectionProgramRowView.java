/*
 * Binds one programme row of a channel's schedule. It shows start time and title, shows recording
 * and alarm marks, and grays the row once the programme is over. The layout has a compact mode,
 * detected by an R.id.Center2 view in the hosting activity. Compact mode uses a smaller minimum
 * height and text divided by 1.3; otherwise the title may wrap. A click on the row's first child
 * opens the details activity with channel, programme, day and, if scheduled, scheduling ids.
 */
package fennerel.spelain.se.activity;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.Alarm;
import fennerel.spelain.se.model.Program;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.TimeHelper;

public class SectionProgramRowView extends PVRListRowViewBase {
    private TextView labelTime;
    private TextView labelProgramm;
    private ImageView imageRec;
    private ImageView imageAlarm;

    public SectionProgramRowView(View row, Object item, PVRActivity listActivity) {
        super(row, item, listActivity);
    }

    protected void updateView() {
        final Program program = (Program) item;
        getLabelTime().setText(program.getStartTime());
        getLabelProgram().setText(program.getTitle());
        // In compact mode the data container only needs a 35dp minimum height.
        if (listActivity.findViewById(R.id.Center2) != null) {
            LinearLayout dataContainer = (LinearLayout) row.findViewById(R.id.DataContainer);
            dataContainer.setMinimumHeight(PVRBaseActivity.dpToPx(35));
        }
        // A result of 0 means "not scheduled". It is also used without asking the service when
        // Scheduling.hash is null.
        final long schedulingId = Scheduling.hash == null ? 0 : ContentManager.getPvrService().checkSchedulingAdded(program, true);
        getImageRec().setVisibility(schedulingId == 0 ? View.GONE : View.VISIBLE);
        // anyMarks decides whether the marks column is widened. A scheduled recording or a
        // matching alarm on a programme that is not over both count.
        boolean anyMarks = schedulingId != 0;
        boolean hasAlarm = false;
        List<Alarm> alarms = ContentManager.getAlarmsHash();
        if (alarms != null) {
            // only the first matching alarm of a program that is not over yet counts
            for (Alarm alarm : alarms) {
                if (alarm.match(program)) {
                    if (!program.isPast()) {
                        String dateNow = TimeHelper.getCurrentPlusTime(0);
                        // The alarm icon only shows while the programme has not started yet. A
                        // programme that is running still sets anyMarks, so the column is widened
                        // even though no alarm icon is shown.
                        if(dateNow.compareTo(program.getStartDate()) < 0) {
                            hasAlarm = true;
                        }
                        anyMarks = true;
                        break;
                    }
                }
            }
        }
        getImageAlarm().setVisibility(hasAlarm ? View.VISIBLE : View.GONE);
        // Widened to 64dp only when a mark may appear, so rows without marks keep their text
        // wider.
        if (anyMarks) {
            LinearLayout dataContainer = (LinearLayout) row.findViewById(R.id.MarksLayout);
            dataContainer.setMinimumWidth(PVRBaseActivity.dpToPx(64));
        }
        ((LinearLayout) row).getChildAt(0).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(listActivity, getPreviewActivity());
                intent.putExtra("channel", String.valueOf(program.getChannelId()));
                intent.putExtra("program", String.valueOf(program.getId()));
                intent.putExtra("day", program.get1234Day());
                // The scheduling id is added only for scheduled programmes; the details screen
                // gets no "scheduling" extra otherwise.
                if (schedulingId != 0) {
                    intent.putExtra("scheduling", String.valueOf(schedulingId));
                }
                // A hook that runs before the view switch. It is empty here, and subclasses can
                // act on a preview click.
                onProgramPreview();
                TabsActivity.INSTANCE.updateViewSpec(intent);
            }
        });
        // Gray marks a past programme, black one that is current or upcoming.
        getLabelTime().setTextColor(program.isPast() ? Color.GRAY : Color.BLACK);
        getLabelProgram().setTextColor(program.isPast() ? Color.GRAY : Color.BLACK);
    }

    protected void onProgramPreview() {}

    public TextView getLabelTime() {
        if (labelTime == null) {
            labelTime = (TextView) row.findViewById(R.id.ProgramTimeTextView);
            if (listActivity.findViewById(R.id.Center2) != null) {
                labelTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTime.getTextSize() / 1.3f);
            }
        }
        return labelTime;
    }

    public TextView getLabelProgram() {
        if (labelProgramm == null) {
            labelProgramm = (TextView) row.findViewById(R.id.ProgramTextView);
            if (listActivity.findViewById(R.id.Center2) != null) {
                labelProgramm.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelProgramm.getTextSize() / 1.3f);
            } else {
                // Outside compact mode, long titles may wrap over several lines.
                labelProgramm.setSingleLine(false);
            }
        }
        return labelProgramm;
    }


    public ImageView getImageRec() {
        if (imageRec == null) {
            imageRec = (ImageView)row.findViewById(R.id.RecordedMark);
        }
        return imageRec;
    }

    public ImageView getImageAlarm() {
        if (imageAlarm == null) {
            imageAlarm = (ImageView)row.findViewById(R.id.AlarmMark);
        }
        return imageAlarm;
    }

    protected Class<?> getPreviewActivity() {
        return ProgramDetailsActivity.class;
    }
}
