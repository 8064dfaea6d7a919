package fennerel.spelain.se;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Plays the host's TabActivity: the tab host is the one in the activity's layout.
 */
@Implements(TabActivity.class)
public class TabActivityShadow extends ShadowActivityGroup {
	@RealObject
	private TabActivity realActivity;

	/**
	 * Looked up on each call, so this returns null until a layout holding android.R.id.tabhost is
	 * set.
	 */
	@Implementation
	protected TabHost getTabHost() {
		return (TabHost) realActivity.findViewById(android.R.id.tabhost);
	}
}
