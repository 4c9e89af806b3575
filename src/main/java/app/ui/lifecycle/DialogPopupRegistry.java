/*
 * Registry that tracks dialogs and popup windows by their runtime class so they can be dismissed
 * together or by type. Each register call keys the object by its class's hash code, so only the
 * latest instance of a given class is kept; dismissFor and isShowingFor build the same key from
 * the Class argument.
 */
package app.ui.lifecycle;

import android.app.Dialog;
import android.util.SparseArray;
import android.widget.PopupWindow;

/**
 * Dialog与PopupWindow统一管理
 * 
 */
public interface DialogPopupRegistry {
    void registerDialog(Dialog dialog);

    void registerPopup(PopupWindow popup);

    void dismissAll();

    void dismissFor(Class type);

    boolean isShowingFor(Class type);

    class DialogPopupRegistryFactory {
        public static DialogPopupRegistry create() {
            return new DialogPopupRegistry() {
                public SparseArray<Dialog> dialogs = new SparseArray<>();
                public SparseArray<PopupWindow> popups = new SparseArray<>();

                @Override
                public void registerDialog(Dialog dialog) {
                    // A second dialog of the same class overwrites the first, which dismissAll
                    // then no longer reaches; popups behave the same way.
                    dialogs.put(dialog.getClass().hashCode(), dialog);
                }

                @Override
                public void registerPopup(PopupWindow popup) {
                    popups.put(popup.getClass().hashCode(), popup);
                }

                @Override
                public void dismissAll() {
                    int size = dialogs.size();
                    for (int i = 0; i < size; i++) {
                        Dialog dialog = dialogs.get(dialogs.keyAt(i));
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    size = popups.size();
                    for (int i = 0; i < size; i++) {
                        PopupWindow popup = popups.get(popups.keyAt(i));
                        if (popup != null) {
                            popup.dismiss();
                        }
                    }

                    // Entries are dropped only here; dismissFor leaves them registered.
                    dialogs.clear();
                    popups.clear();
                }

                @Override
                public void dismissFor(Class type) {
                    // Dismisses without unregistering, so isShowingFor can still find the object
                    // afterwards and reports false for it.
                    Dialog dialog = dialogs.get(type.hashCode());
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    PopupWindow popup = popups.get(type.hashCode());
                    if (popup != null) {
                        popup.dismiss();
                    }
                }

                @Override
                public boolean isShowingFor(Class type) {
                    // The Class argument picks the array: a Dialog subtype searches dialogs, a
                    // PopupWindow subtype searches popups, anything else gives false. The key must
                    // match the exact runtime class, so passing a superclass finds nothing unless
                    // that class was registered itself.
                    if (Dialog.class.isAssignableFrom(type)) {
                        Dialog dialog = dialogs.get(type.hashCode());
                        return dialog != null && dialog.isShowing();
                    } else if (PopupWindow.class.isAssignableFrom(type)){
                        PopupWindow popup = popups.get(type.hashCode());
                        return popup != null && popup.isShowing();
                    }
                    return false;
                }
            };
        }
    }
}
