package com.lorrelix.social.xjfad;

import java.util.Collections;
import java.util.List;

/**
 * Fixed account lists of the app. 6387228 is the customer-service account (MinePageFragment's
 * CUSTOMER_SERVICE_CONV_ID), which is not an ordinary user.
 */
public final class Constants {

    /**
     * Never instantiated. singletonList and emptyList give immutable lists, so add, remove or set
     * on any of these throws UnsupportedOperationException.
     */
    private Constants() {
    }

    /**
     * System accounts: their chat screen has no input, profile menu or reply tips.
     */
    public static final List<Integer> specialUids = Collections.singletonList(6387228);

    /**
     * Accounts whose personal home page is never opened.
     */
    public static final List<Integer> blockedIds = Collections.singletonList(6387228);

    /**
     * Peers whose safe-mode images are kept instead of deleted.
     */
    public static final List<Integer> excludedUserIds = Collections.emptyList();

    /**
     * Chat peers whose safe-mode messages never expire.
     */
    public static final List<Integer> NON_EXPIRING_CHAT_TYPES = Collections.emptyList();
}
