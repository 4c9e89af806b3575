package app.ui.base;

import androidx.fragment.app.Fragment;

import org.jetbrains.annotations.NotNull;

/**
 * Declares two callbacks: a reset, and a fragment switch with a flag.
 */
public interface PageCallback {


    void onReset();

    void onFragmentSwitched(@NotNull Fragment targetFragment, boolean switched);

}
