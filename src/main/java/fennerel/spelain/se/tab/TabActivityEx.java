/*
 * Tab activity that looks up its tab host as a TabHostEx and, after a default tab is set by index
 * or tag, turns tab switching back on.
 */
package fennerel.spelain.se.tab;

import android.app.TabActivity;

public class TabActivityEx extends TabActivity {

	protected TabHostEx getTabHostEx() {
		return (TabHostEx) this.findViewById(android.R.id.tabhost);
	}
	

	@Override
	public void setDefaultTab(int index) {
		super.setDefaultTab(index);
		getTabHostEx().setEnableTabSwitch(true);
	}
	@Override
	public void setDefaultTab(String tag) {
		super.setDefaultTab(tag);
		getTabHostEx().setEnableTabSwitch(true);
	}

}
