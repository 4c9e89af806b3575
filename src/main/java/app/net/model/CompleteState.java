/*
 * Data-free State subtype that passes null to State's constructor; INSTANCE is a shared ready-made
 * object.
 */
package app.net.model;

import com.lorrelix.social.xjfad.bean.State;

import org.jetbrains.annotations.NotNull;

public final class CompleteState extends State {

    @NotNull
    public static final CompleteState INSTANCE = new CompleteState();

    public CompleteState() {
        super(null);
    }
}
