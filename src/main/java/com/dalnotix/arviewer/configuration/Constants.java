/*
 * Holds a single shared string constant whose value equals its own name.
 */
package com.dalnotix.arviewer.configuration;

public class Constants {

    public static final String BROADCAST_PAUSE_VIDEO = "BROADCAST_PAUSE_VIDEO";

}
