package com.sdk.base.interfaces;

/**
 * Handed to SdkInterface.exit. The Downjoy agent finishes the activity itself and never calls it.
 */
public interface NPCExitListener {
}
