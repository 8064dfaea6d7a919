package fennerel.spelain.se.activity;

import android.view.View;
import android.widget.LinearLayout;

import fennerel.spelain.se.R;
import fennerel.spelain.se.soap.ContentManager;

/**
 * The info tab: the logged-in ID code and the box's disk use, change account and log out.
 */
public class AboutActivity extends PVROptionBaseActivity {

	@Override
	public void buildLayout(final View mainView) {
		super.buildLayout(mainView);
		setWindowsTitle(getString(R.string.Info));
		showProgress(getString(R.string.PLEASE_WAIT));
		new Thread() {
			public void run() {
				// Reading the recordings brings the box's disk figures with it.
				ContentManager.getPvrService().getRecordings();
				handler.post(new Runnable() {
					public void run() {
						hideProgress();
						buildRows((LinearLayout) mainView.findViewById(R.id.Center));
					}
				});
			}
		}.start();
	}

	private void buildRows(LinearLayout center) {
		center.removeAllViews();
		setOptionsLayout(center);
		beginBlock();
		addRow(getString(R.string.ID_CODE), ContentManager.INSTANCE.getCurrentUser().getName(),
				(View.OnClickListener) null);
		if (ContentManager.INSTANCE.getCurrentUser().isPvrBox()) {
			addRow(getString(R.string.Harddisk), getUserStorageText(), (View.OnClickListener) null);
		}
		endBlock();
		beginBlock();
		addRow(getString(R.string.CHANGE_ACCOUNT), "", new View.OnClickListener() {
			public void onClick(View v) {
				changeAccount(new Runnable() {
					public void run() {
						TabsActivity.INSTANCE.createTab();
					}
				});
			}
		});
		addRow(getString(R.string.LOG_OUT), "", new View.OnClickListener() {
			public void onClick(View v) {
				doLogout(true, true, true);
			}
		});
		endBlock();
	}
}
