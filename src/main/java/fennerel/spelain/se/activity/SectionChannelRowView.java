/*
 * Binds one channel row in the channel list: it fills up to three programme preview lines, sets
 * the channel icon and installs the row's click behaviour. updateView passes the channel's cached
 * programmes to syncUpdateView. syncUpdateView resets the labels, picks a start index from the
 * channel's current or next programme, and fills the lines from that index. It then highlights the
 * row whose id matches the "channel" extra of the hosting activity's intent. The same extra also
 * makes the label getters shrink their text on first lookup. The whole path depends on item being
 * a Channel.
 */
package fennerel.spelain.se.activity;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.ChannelIconManager;
import fennerel.spelain.se.model.ChannelPreviewItem;
import fennerel.spelain.se.model.Program;
import fennerel.spelain.se.soap.TimeHelper;

/**
 * Subclasses reuse syncUpdateView with a different item list and override onRowClick and
 * getPreviewActivity to change what the row shows and does.
 */
public class SectionChannelRowView extends PVRListRowViewBase {
    protected LinearLayout checkBoxMarkLayout = null;
    private ImageView avatar;
    private TextView labelProgram1;
    private TextView labelProgram2;
    private TextView labelProgram3;
    public SectionChannelRowView(View row, Object item, PVRActivity listActivity) {
        super(row, item, listActivity);
    }

    /**
     * Builds one preview line from the start time and the title, joined by " - ".
     */
    private String formatProgramPreview(ChannelPreviewItem program) {
        String time = program.getStartTime();
        String title = program.getTitle();
        return time + " - " + title;
    }

    protected void updateView() {
        Channel channel = (Channel) item;
        syncUpdateView(channel, channel.getMemoryProgramms());
    }

    /**
     * Label text and colours are reset first because only some branches below write every label.
     * The empty, black and gray defaults keep lines that are not filled blank.
     */
    protected void syncUpdateView(Channel channel, ArrayList<? extends ChannelPreviewItem> items) {
        // This is called on every bind, so the click listener always refers to the channel
        // currently bound to the row.
        onRowClick(channel);
        getLabelProgram1().setText("");
        getLabelProgram2().setText("");
        getLabelProgram3().setText("");
        getLabelProgram1().setTextColor(Color.BLACK);
        getLabelProgram2().setTextColor(Color.GRAY);
        getLabelProgram3().setTextColor(Color.GRAY);
        // The icon for id -1 is set first as a neutral image, and the channel's own icon replaces
        // it at the end of the method.
        getAvatar().setImageBitmap(ChannelIconManager.getIconResource(-1, listActivity));
        int nFound = channel.getCurrentProgramIndex();
        // -1 means no current programme. The branch then tells apart a channel with no cached
        // programmes from one where only upcoming programmes exist.
        if(nFound == -1) {
            if(channel.getMemoryProgramms() == null || channel.getMemoryProgramms().size() == 0) {
                getLabelProgram1().setText(listActivity.getString(R.string.NO_BROADCASTS));
                getLabelProgram2().setText(listActivity.getString(R.string.NO_INFORMATION_ON_UPCOMING_PROGRAMS));
            } else {
                getLabelProgram1().setText(listActivity.getString(R.string.NO_CURRENT_PROGRAMME));
                nFound = channel.getNextProgramIndex();
                if(nFound != -1 && items.size() > 0) {
                    getLabelProgram2().setText(formatProgramPreview(items.get(nFound)));
                    // This bound keeps the third line empty when the next programme is the last
                    // item, for example next index 4 in a list of size 5.
                    if(nFound + 1 < items.size()) {
                        getLabelProgram3().setText(formatProgramPreview(items.get(nFound + 1)));
                    }
                }
            }
        } else {
            if(items.size() > 0) {
                try {
                    // The cached current index can be stale. If the cached next programme's start
                    // is already before now, the index is recomputed from now up to the day's stop
                    // time. The check is a String comparison, so it only orders times when both
                    // strings share one format.
                    String dateNow = TimeHelper.getCurrentPlusTime(0);
                    if(channel.getMemoryProgramms() != null){
                        int next = channel.getNextProgramIndex();
                        if(next != -1 && next < channel.getMemoryProgramms().size()) {
                            Program blub = channel.getMemoryProgramms().get(next);
                            if(dateNow.compareTo(blub.getStartDate()) > 0) {
                                String dateDayStop = TimeHelper.getChanelsDayStopTime(0);
                                nFound = channel.calculateCurrentProgramIndex(dateNow, dateDayStop);
                            }
                        }
                    }
                    getLabelProgram1().setText(formatProgramPreview(items.get(nFound)));
                    getLabelProgram2().setText(formatProgramPreview(items.get(nFound + 1)));
                    getLabelProgram3().setText(formatProgramPreview(items.get(nFound + 2)));
                } catch(Exception e){
                }
            }
        }
        getAvatar().setImageBitmap(ChannelIconManager.getIconResource(channel.getId(), listActivity));
        getAvatar().setVisibility(View.VISIBLE);
        // White is set first so that a row bound earlier as the highlighted channel does not keep
        // the dark background.
        row.setBackgroundColor(listActivity.getResources().getColor(R.color.white));
        // The "channel" extra of the hosting activity's intent marks the selected channel. Only
        // the row with the matching id gets the dark grey background and white text.
        String channelID = listActivity.getIntent().getStringExtra("channel");
        if (channelID!=null&&String.valueOf(channel.getId()).equals(channelID)) {
            row.setBackgroundColor(listActivity.getResources().getColor(R.color.dark_grey));
            getLabelProgram1().setTextColor(Color.WHITE);
            getLabelProgram2().setTextColor(Color.WHITE);
            getLabelProgram3().setTextColor(Color.WHITE);
        }
    }

    protected Class<?> getPreviewActivity() {
        return ProgramsActivity.class;
    }

    /**
     * There are two paths. With a preview activity, a new intent carrying the channel id goes to
     * TabsActivity.updateViewSpec. Without one, the channel id and the saved list scroll state are
     * written into the current tab's intent before it is refreshed. That second path needs
     * listActivity to be a ChannelsBaseActivity.
     */
    protected void onRowClick(final Channel channel) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPreviewActivity() != null) {
                    Intent intent = new Intent(listActivity, getPreviewActivity());
                    intent.putExtra("channel", String.valueOf(channel.getId()));
                    TabsActivity.INSTANCE.updateViewSpec(intent);
                } else {
                    TabsActivity.INSTANCE.getCurrentView().getIntent().putExtra("channel", String.valueOf(channel.getId()));
                    TabsActivity.INSTANCE.getCurrentView().getIntent().putExtra("listState",((ChannelsBaseActivity)listActivity).getListHelper().getListView().onSaveInstanceState());
                    TabsActivity.INSTANCE.updateCurrentView();
                }
            }
        });
    }

    public ImageView getAvatar(){
        if (avatar == null) {
            avatar = (ImageView) row.findViewById(R.id.ChannelAvatar);
        }
        return avatar;
    }

    /**
     * The label getters cache their view lookup. When the intent carries a "channel" extra, the
     * text is divided by 1.3 only on the first lookup (for example 26px becomes 20px), so repeated
     * binds do not shrink it again.
     */
    public TextView getLabelProgram1() {
        if (labelProgram1 == null) {
            labelProgram1 = (TextView) row.findViewById(R.id.ChannelProgram1TextView);
            String channelID = listActivity.getIntent().getStringExtra("channel");
            if (channelID!=null) {
                labelProgram1.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelProgram1.getTextSize() / 1.3f);
            }
        }
        return labelProgram1;
    }

    public TextView getLabelProgram2() {
        if (labelProgram2 == null) {
            labelProgram2 = (TextView) row.findViewById(R.id.ChannelProgram2TextView);
            String channelID = listActivity.getIntent().getStringExtra("channel");
            if (channelID!=null) {
                labelProgram2.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelProgram2.getTextSize() / 1.3f);
            }
        }
        return labelProgram2;
    }

    public TextView getLabelProgram3() {
        if (labelProgram3 == null) {
            labelProgram3 = (TextView) row.findViewById(R.id.ChannelProgram3TextView);
            String channelID = listActivity.getIntent().getStringExtra("channel");
            if (channelID!=null) {
                labelProgram3.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelProgram3.getTextSize() / 1.3f);
            }
        }
        return labelProgram3;
    }

    /**
     * The sort row makes this layout visible; this class itself never changes it.
     */
    protected LinearLayout getMarkCheckBoxLayout() {
        if (checkBoxMarkLayout == null) {
            checkBoxMarkLayout = (LinearLayout)row.findViewById(R.id.CheckBoxMarkLayout);
        }
        return checkBoxMarkLayout;
    }
}
