/*
 * Single callback reporting a removal, identified by one int argument.
 */
package fennerel.spelain.se.gui.dragndrop;

public interface RemoveListener {
	void onRemove(int which);
}
