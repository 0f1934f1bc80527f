package com.fenbetia.earstick.video;

/**
 * Type of VideoFragment's capture stream field, which is declared but never assigned: photos
 * from the live view are taken by MySurfaceView instead. It has no members for that reason.
 */
public final class CaptureStream {
}
