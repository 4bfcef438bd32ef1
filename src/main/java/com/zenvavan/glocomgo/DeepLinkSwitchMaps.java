/*
 * Holds lookup tables that turn a DeepLinkActivity enum constant into a fixed case number through
 * its ordinal. A switch on table[constant.ordinal()] then stays correct even if the enum constants
 * are reordered, since the numbers are tied to the constants themselves. Each table is sized from
 * values(), and any constant not given a number keeps the default 0.
 */
package com.zenvavan.glocomgo;

/**
 * Ordinal lookup tables for switches over the DeepLinkActivity enums.
 */
public final class DeepLinkSwitchMaps {

    /**
     * Connection states NO_NETWORK through NOT_LOGGED_IN get case numbers 1 to 5 in the static
     * block below.
     */
    public static final int[] $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$ConnectionState = new int[DeepLinkActivity.ConnectionState.values().length];
    public static final int[] $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$Action;

    static {
        $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$ConnectionState[DeepLinkActivity.ConnectionState.NO_NETWORK.ordinal()] = 1;
        $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$ConnectionState[DeepLinkActivity.ConnectionState.PW_CONNECTING.ordinal()] = 2;
        $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$ConnectionState[DeepLinkActivity.ConnectionState.CONNECTED.ordinal()] = 3;
        $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$ConnectionState[DeepLinkActivity.ConnectionState.DISCONNECTED.ordinal()] = 4;
        $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$ConnectionState[DeepLinkActivity.ConnectionState.NOT_LOGGED_IN.ordinal()] = 5;
        // The Action table is sized and filled after the connection table; CALL to NO_ACTION get
        // case numbers 1 to 4.
        $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$Action = new int[DeepLinkActivity.ActionType.values().length];
        $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$Action[DeepLinkActivity.ActionType.CALL.ordinal()] = 1;
        $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$Action[DeepLinkActivity.ActionType.JOIN_STATIC_CONF.ordinal()] = 2;
        $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$Action[DeepLinkActivity.ActionType.CREATE_DYNAMIC_CONF.ordinal()] = 3;
        $SwitchMap$com$zenvavan$glocomgo$DeepLinkActivity$Action[DeepLinkActivity.ActionType.NO_ACTION.ordinal()] = 4;
    }
}
