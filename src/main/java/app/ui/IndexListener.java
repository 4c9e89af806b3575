/*
 * Callback pair for scrolling an index by a delta and for selecting a position.
 */
package app.ui;

public interface IndexListener {
    boolean onIndexScrolled(int dx, int dy);

    void onIndexSelected(int pos);
}
