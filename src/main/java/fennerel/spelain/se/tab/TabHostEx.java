/*
 * Tab host that gates tab changes and focus changes on one static flag shared by every instance,
 * so turning switching off through one host turns it off for all. While switching is on,
 * setCurrentTab switches the tab and logs the selection. It then asks the TabsActivity singleton
 * to rebuild the view spec, view and header when the tab changed or when checkCurrent returns
 * false for that tab's top intent. setTab ignores the flag, pushes a history entry and updates
 * only the header.
 */
package fennerel.spelain.se.tab;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TabHost;

import java.util.HashMap;

import fennerel.spelain.se.activity.PVRBaseActivity;
import fennerel.spelain.se.activity.TabsActivity;

public class TabHostEx extends TabHost {
	/**
	 * Static and starting true, so a value written through any host is what every host reads.
	 */
	private static boolean enableTabSwitch = true;

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		// Focus changes reach the base class only while switching is enabled; any Throwable from
		// it is swallowed.
		try {
			if ( isEnableTabSwitch() ) 
				super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		}
		catch (Throwable e) {
		}
		
	}
	
	
	/**
	 * Switches to the given tab regardless of the tab switch flag,
	 * then updates the header and pushes the tab's top intent to history.
	 */
	public void setTab(int tabAbsoluteIndex) {
		if ( getCurrentTab() != tabAbsoluteIndex  ) {
			super.setCurrentTab(tabAbsoluteIndex);
			TabsActivity.INSTANCE.updateHeader();
			TabsActivity.INSTANCE.pushHistory(new HistoryItem(
					TabsActivity.INSTANCE.getTopIntents().get(tabAbsoluteIndex), tabAbsoluteIndex));
		}
	}

	@Override
	public void setCurrentTab(int index) {
		if ( isEnableTabSwitch() ) {
			
			final boolean oldversion = false;
			if ( oldversion ) {
				if ( getCurrentTab() != index ) {
					super.setCurrentTab(index);
					TabsActivity.INSTANCE.updateHeader();
					TabsActivity.INSTANCE.pushHistory(new HistoryItem(
							TabsActivity.INSTANCE.getTopIntents().get(index), index));
				}
				else  if ( index >= 0 ) {
					TabsActivity.INSTANCE.updateViewSpec(TabsActivity.INSTANCE.getTopIntents().get(index));
				}
			}
			else {
				boolean bNeedRebuild = false;
				// A real tab change is logged under the tab's name and always forces a rebuild,
				// whatever checkCurrent would return.
				if ( getCurrentTab() != index ) {
					super.setCurrentTab(index);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("Tab ID", TabsActivity.INSTANCE.getTabName(index));
					PVRBaseActivity.logEvent("Tab selected", params);		
					bNeedRebuild = true;
				}
				
				// With no tab change, a rebuild still happens when checkCurrent returns false for
				// the tab's top intent; reselecting the current tab with a matching intent does
				// nothing.
				if ( bNeedRebuild || !TabsActivity.INSTANCE.checkCurrent(TabsActivity.INSTANCE.getTopIntents().get(index)))
					bNeedRebuild = true;
				else
					bNeedRebuild = false;
				
				if ( bNeedRebuild ) {
					TabsActivity.INSTANCE.updateViewSpec(TabsActivity.INSTANCE.getTopIntents().get(index));
					TabsActivity.INSTANCE.updateView(index, true);
					TabsActivity.INSTANCE.updateHeader();
				}
			}
		}
	}

	@Override
	public void setCurrentTabByTag(String tag) {
		if ( isEnableTabSwitch() ) 
			super.setCurrentTabByTag(tag);
	}


	public TabHostEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabHostEx(Context context) {
		super(context);
	}


	/**
	 * Writes the static field, so the new value also governs focus and tab changes on every other
	 * host.
	 */
	public synchronized void setEnableTabSwitch(boolean enableTabSwitch) {
		TabHostEx.enableTabSwitch = enableTabSwitch;
	}


	public synchronized boolean isEnableTabSwitch() {
		return enableTabSwitch;
	}

	
}
