/*
 * Lists the scheduled, not-yet-recorded programmes from the PVR box, using the shared static list
 * Scheduling.hash as a cache. It mirrors the recorded list, with its own static sort mode that
 * defaults to ascending date. Null checks are kept on Scheduling.hash in each path. Deletion runs
 * the service call on a new thread and logs one analytics event for each removed scheduling. It
 * then posts a result dialog, and a sub-menu button switches to the recorded screen.
 */
package fennerel.spelain.se.activity;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.ChannelPreviewItem;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.soap.ContentManager;

public class RecordingPlannedActivity extends RecordingActivityBase {

    /**
     * Static and separate from the recorded screen's field, though both are loaded from the same
     * SORT_MODE preference key.
     */
    static int sortMode;
    boolean useCache = false;

    @Override
    public void buildLayout(View mainView) {
        if (listHelper == null) {
            listHelper = new PVRListHelper<ChannelPreviewItem>(this) {

                @Override
                protected int getRowResource() {
                    return R.layout.section_recordings_list_row;
                }

                @Override
                protected PVRListRowViewBase createRowWrapper(View row, Object itemBean, PVRActivity context) {
                    return new SectionScedulingRowView(row, itemBean, context);
                }

                @Override
                public String getEmptyListMessage() {
                    return showNoContact ? getString(R.string.PLEASE_TRY_LATER) :
                            (ContentManager.INSTANCE.getCurrentUser().isPvrBox() ? getString(R.string.YOU_CAN_CHOOSE_SCHEDULE_OR_RECORD_PROGRAM) : getString(R.string.THIS_FEATURE_IS_NOT_AVAILABLE));
                }

                @Override
                public String getEmptyListMessageTitle() {
                    return showNoContact ? getString(R.string.WE_CURRENTLY_HAVE_NO_CONTACT_WITH_THE_BOX_) :
                            (ContentManager.INSTANCE.getCurrentUser().isPvrBox() ? getString(R.string.YOU_HAVE_NOTHING_SCHEDULED) : getString(R.string.THIS_FEATURE_IS_NOT_AVAILABLE));
                }
            };
        }

        super.buildLayout(mainView);
    }

    @Override
    protected void onStart() {
        showNoContact = false;
        super.onStart();
    }

    @Override
    protected List<ChannelPreviewItem> loadData() {
        synchronized (this) {
            // Edit mode skips the fetch so the checked flags survive. Otherwise only schedulings
            // are fetched here, and useCache is cleared again after 1000 ms.
            useCache = getIntent().getBooleanExtra("editMode", false);
            if (!useCache) {
                Scheduling.hash = ContentManager.getPvrService().getSchedulings();
                useCache = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        useCache = false;
                    }
                }, 1000);
            }
        }
        List<ChannelPreviewItem> ret = new ArrayList<ChannelPreviewItem>();
        // A null list gives an empty result, which shows the empty-list texts.
        if (Scheduling.hash != null) {
            ret.addAll(Scheduling.hash);
        }
        // With no stored value, the order is ascending by date, the opposite of the recorded
        // screen's default.
        int sortMode = getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt(SORT_MODE, SORT_DATE_ASC_FULL_NAME);
        setSortMode(sortMode);
        return sortData(ret);
    }

    @Override
    protected void subMenu(LinearLayout btnPlanned, LinearLayout btnRecorded, LinearLayout submenuLayout) {
        // Highlights the second segment of the sub menu, the one for planned items.
        submenuLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.sort_btn2_2ndactive));
        setWindowsTitle(String.format("%s - %s", getString(R.string.Recordings), ((TextView) btnPlanned.getChildAt(0)).getText().toString()));

        // Only the recorded button gets a listener, because the planned button leads to this
        // screen.
        btnRecorded.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logEvent("Recordings: show recorded", new HashMap<String, String>());
                Intent intent = new Intent(getActivity(), RecordingDoneListActivity.class);
                TabsActivity.INSTANCE.updateViewSpec(intent);
            }
        });
    }

    @Override
    protected void onCancelEdit() {
        if (Scheduling.hash != null) {
            for (int i = 0; i < Scheduling.hash.size(); i++) {
                Scheduling rec = Scheduling.hash.get(i);
                rec.setChecked(false);
            }
        }
    }

    @Override
    protected void onDelete(boolean all) {
        final ArrayList<Scheduling> schedulings = new ArrayList<Scheduling>();
        // With all set, every scheduling is taken regardless of its check; a null or empty list
        // means no service call.
        if (Scheduling.hash != null) {
            for (int i = 0; i < Scheduling.hash.size(); i++) {
                final Scheduling rec = Scheduling.hash.get(i);
                if (rec.isChecked() || all) {
                    schedulings.add(rec);
                }
            }
        }
        if (schedulings.size() != 0) {
            // The first selected scheduling alone decides whether the result dialog reports
            // success or failure.
            final Scheduling fscheduling = schedulings.get(0);
            showProgress(getString(R.string.PLEASE_WAIT));
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    Scheduling.hash = mergeSelectedScheduling(ContentManager.getPvrService().deleteSchedulings(schedulings));
                    // Logs one "Delete" event per requested scheduling, with its channel name and
                    // programme title. This happens whether or not the service actually removed
                    // it.
                    for (int i = 0; i < schedulings.size(); i++) {
                        Scheduling deletedScheduling = schedulings.get(i);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("Channel", ContentManager.getChannelHash(deletedScheduling.getChannelId()).getName());
                        params.put("Program", deletedScheduling.getTitle());
                        logEvent("Delete", params);
                    }

                    hideProgress();


                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String title = getString(R.string.SCHEDULING_CANCELLED);
                            String message = getString(R.string.SCHEDULING_HAS_BEEN_CANCELLED);
                            // A null list after the merge counts as success; failure is shown only
                            // when the first selected scheduling is still present.
                            if (Scheduling.hash != null && Scheduling.hash.indexOf(fscheduling) != -1) {
                                title = getString(R.string.Error);
                                message = getString(R.string.DELETE_FAILED);
                            }
                            showMessage(title, message, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Refreshes tab index 2 and stays on this screen.
                                    TabsActivity.INSTANCE.updateView(2, false);
                                }
                            });
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public CharSequence getDeleteConfirmMessage() {
        return getString(R.string.scheduling_delete_confirm);
    }

    @Override
    protected CharSequence getDeleteAllConfirmMessage() {
        return getString(R.string.scheduling_delete_all_confirm);
    }

    @Override
    public int getSortMode() {
        return  sortMode;
    }

    @Override
    public void setSortMode(int mode) {
        sortMode = mode;
    }
}
