/*
 * Single callback reporting a drop by its from and to positions.
 */
package fennerel.spelain.se.gui.dragndrop;

public interface DropListener {
	void onDrop(int from, int to);
}
