package com.fenbetia.earstick.device.cmd;

/**
 * Receives the device's commands handed on by CommandBus, on the main thread.
 */
public interface IObserver<T> {
    void onCommand(T t);
}
