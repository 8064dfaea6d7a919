/*
 * Lists finished recordings from the PVR box. It reads the shared static lists Recording.hash and
 * Scheduling.hash and uses them as a cache. Rows and empty-list texts come from a PVRListHelper
 * created once, and loading, sorting, edit mode and deletion are hooks called by
 * RecordingActivityBase. The sort mode is read from shared preferences on each load and kept in a
 * static field. A sub-menu button switches the tab to the planned screen.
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
import fennerel.spelain.se.model.Recording;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.soap.ContentManager;

public class RecordingDoneListActivity extends RecordingActivityBase {

    /**
     * Reset from the "editMode" extra on each load; after a fetch it is set true and cleared again
     * one second later.
     */
    boolean useCache = false;
    /**
     * Static, so every instance of this screen shares one sort mode, which is kept apart from the
     * planned screen's field.
     */
    static int sortMode;

    @Override
    public void buildLayout(View mainView) {

        // The helper is created only on the first build and reused on later rebuilds.
        if (listHelper == null) {
            listHelper = new PVRListHelper<ChannelPreviewItem>(this) {

                @Override
                protected int getRowResource() {
                    return R.layout.section_recordings_list_row;
                }

                @Override
                protected PVRListRowViewBase createRowWrapper(View row, Object itemBean, PVRActivity context) {
                    return new SectionRecordingRowView(row, itemBean, context);
                }

                @Override
                public String getEmptyListMessage() {
                    // The choice is made in order: no contact gives "try later"; otherwise a
                    // PVR-box user gets a hint to schedule and anyone else gets "not available".
                    return showNoContact ? getString(R.string.PLEASE_TRY_LATER) :
                            (ContentManager.INSTANCE.getCurrentUser().isPvrBox() ? getString(R.string.YOU_CAN_CHOOSE_SCHEDULE_OR_RECORD_PROGRAM) : getString(R.string.THIS_FEATURE_IS_NOT_AVAILABLE));
                }

                @Override
                public String getEmptyListMessageTitle() {
                    return showNoContact ? getString(R.string.WE_CURRENTLY_HAVE_NO_CONTACT_WITH_THE_BOX_) :
                            (ContentManager.INSTANCE.getCurrentUser().isPvrBox() ? getString(R.string.YOU_HAVE_NOTHING_RECORDED) : getString(R.string.THIS_FEATURE_IS_NOT_AVAILABLE));
                }
            };
        }

        super.buildLayout(mainView);
    }

    @Override
    protected void onStart() {
        // Clears the no-contact flag before the base class starts, so the empty-list texts begin
        // from the normal case.
        showNoContact = false;
        super.onStart();
    }

    @Override
    protected List<ChannelPreviewItem> loadData() {
        synchronized (this) {
            // In edit mode, loading skips the service and reuses the current lists, which keeps
            // the checked flags. Otherwise both recordings and schedulings are fetched.
            useCache = getIntent().getBooleanExtra("editMode", false);
            if (!useCache) {

                Recording.hash = ContentManager.getPvrService().getRecordings();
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
        // The list is copied, so sorting reorders only this copy and not Recording.hash.
        ret.addAll(Recording.hash);
        // The sort defaults to SORT_DATE_DESC_FULL_NAME for recordings. The planned screen uses
        // SORT_DATE_ASC_FULL_NAME under the same SORT_MODE key.
        int sortMode = getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt(SORT_MODE, SORT_DATE_DESC_FULL_NAME);
        setSortMode(sortMode);
        return sortData(ret);
    }

    @Override
    protected void subMenu(LinearLayout btnPlanned, LinearLayout btnRecorded, LinearLayout submenuLayout) {
        // Highlights the first segment of the sub menu, the one for recorded items.
        submenuLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.sort_btn2_1stactive));
        // The title becomes "<Recordings> - <label>", where the label is the text of the recorded
        // button's first child view.
        setWindowsTitle(String.format("%s - %s", getString(R.string.Recordings), ((TextView) btnRecorded.getChildAt(0)).getText().toString()));


        // Only the planned button gets a listener here, because the recorded button leads to this
        // screen.
        btnPlanned.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logEvent("Recordings: show planned", new HashMap<String, String>());
                Intent intent = new Intent(getActivity(), RecordingPlannedActivity.class);
                TabsActivity.INSTANCE.updateViewSpec(intent);
            }
        });
    }

    @Override
    protected void onCancelEdit() {
        // Clears the selection on every entry in the shared list.
        for (int i = 0; i < Recording.hash.size(); i++) {
            Recording rec = Recording.hash.get(i);
        rec.setChecked(false);
        }
    }

    @Override
    protected void onDelete(boolean all) {
        final ArrayList<Recording> recordings = new ArrayList<Recording>();
        for (int i = 0; i < Recording.hash.size(); i++) {
            final Recording rec = Recording.hash.get(i);
            if (rec.isChecked() || all) {
            recordings.add(rec);
            }
        }
        if (recordings.size() != 0) {
        // Only the first selected recording decides the result message; if it is still present
        // after the merge, the dialog reports failure.
        final Recording frecording = recordings.get(0);
            showProgress(getString(R.string.PLEASE_WAIT));
             new Thread() {
                 @Override
                 public void run() {
                     super.run();

                     // The merged service result replaces the shared list that the details screen
                     // also reads.
                     Recording.hash = mergeSelectedRecording(ContentManager.getPvrService().deleteRecordings(recordings));
                     hideProgress();


                     handler.post(new Runnable() {
                         @Override
                         public void run() {

                             String title = getString(R.string.Delete);
                             String message = getString(R.string.DELETE_SUCCEEDED);
                             if (Recording.hash.indexOf(frecording) != -1) {
                                 title = getString(R.string.Error);
                                 message = getString(R.string.DELETE_FAILED);
                             }
                             showMessage(title, message, new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     // Refreshes tab index 2; unlike the details screen, it stays
                                     // on this screen.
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
        return getString(R.string.recording_delete_confirm);
    }

    @Override
    protected CharSequence getDeleteAllConfirmMessage() {
        return getString(R.string.recording_delete_all_confirm);
    }

    @Override
    public int getSortMode() {
        return sortMode;
    }

    @Override
    public void setSortMode(int mode) {
        sortMode = mode;
    }
}
