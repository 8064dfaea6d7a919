package fennerel.spelain.se;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Plays the host's TabHost: keeps the tabs and the current one as the platform does (a first tab
 * added selects tab 0 through setCurrentTab, clearing resets it), but starts no activity; tests
 * build the current tab's activity themselves.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {
	@RealObject
	private TabHost realHost;
	private final List<TabHost.TabSpec> specs = new ArrayList<TabHost.TabSpec>();
	/**
	 * -1 means no current tab; getCurrentTabSpec throws while it holds.
	 */
	private int current = -1;
	private TabHost.OnTabChangeListener listener;

	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		specs.add(spec);
		// A spec with no view indicator is kept but adds nothing to the tab widget.
		View indicator = shadowOf(spec).getIndicatorAsView();
		if (indicator != null) {
			realHost.getTabWidget().addView(indicator);
		}
		// Only the first tab added selects tab 0, through setCurrentTab so the listener is told.
		if (current == -1) {
			realHost.setCurrentTab(0);
		}
	}

	@Implementation
	protected void clearAllTabs() {
		specs.clear();
		// Reset so the next addTab selects tab 0 again.
		current = -1;
		realHost.getTabWidget().removeAllViews();
	}

	@Implementation
	protected void setCurrentTab(int index) {
		// Out-of-range indexes are ignored, and reselecting the current tab does not notify the
		// listener again.
		if (index >= 0 && index < specs.size() && index != current) {
			current = index;
			if (listener != null) {
				listener.onTabChanged(specs.get(index).getTag());
			}
		}
	}

	@Implementation
	protected int getCurrentTab() {
		return current;
	}

	@Implementation
	protected void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
		this.listener = listener;
	}

	public TabHost.TabSpec getCurrentTabSpec() {
		return specs.get(current);
	}
}
