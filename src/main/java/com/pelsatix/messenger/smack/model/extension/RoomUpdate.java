package com.pelsatix.messenger.smack.model.extension;

/**
 * The room values a room notice changes in the room cache.
 */
public interface RoomUpdate {

    int getVersion();

    String getOwner();

    String getName();

    boolean isCanWithdraw();
}
