/*
 * Declares four no-argument callbacks for maximizing, minimizing and closing toward either side.
 */
package video;

public interface DraggableListener {
    public void onMaximized();

    public void onMinimized();

    public void onClosedToLeft();

    public void onClosedToRight();
}
