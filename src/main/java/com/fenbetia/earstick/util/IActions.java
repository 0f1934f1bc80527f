package com.fenbetia.earstick.util;

/**
 * Marker shared by BaseActivity and BaseFragment; its implementers use no members of it.
 */
public interface IActions {
}
