/*
 * Holds one list row's view, its bound item and the activity. The list adapter keeps it in the
 * row's tag and, when the row is reused, swaps the item with setItem before calling updateView.
 */
package fennerel.spelain.se.activity;

import android.view.View;

public abstract class PVRListRowViewBase {
	protected View row = null;
	protected Object item = null;
	protected PVRActivity listActivity = null;

	public PVRListRowViewBase(View row, Object item, PVRActivity listActivity) {
		this.row = row;
		this.item = item;
		this.listActivity = listActivity;
	}

	protected abstract Class<?> getPreviewActivity();

	protected abstract void updateView();

	public Object getItem() {
		return item;
	}

	public void setItem(Object item) {
		this.item = item;
	}
}
