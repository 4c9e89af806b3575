/*
 * Callback pair reporting whether a confirm or a cancel action happened.
 */
package app.ui;

public interface ConfirmListener {
    void onConfirm();

    void onCancel();
}
