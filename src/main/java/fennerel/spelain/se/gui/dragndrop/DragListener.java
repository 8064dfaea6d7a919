/*
 * Callbacks for a drag: start and stop get the view; each move gets coordinates and the ListView.
 */
package fennerel.spelain.se.gui.dragndrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onDrag(int x, int y, ListView listView);
	void onStartDrag(View view);
	void onStopDrag(View view);
}
