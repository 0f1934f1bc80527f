/*
 * Keeps one shared list of observers and delivers each device notification to them on the main
 * thread. A call made on the main thread runs the observers at once, in registration order. A call
 * from any other thread posts itself to the main looper and runs there.
 */
package com.fenbetia.earstick.device.cmd;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.json.bean.CmdInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every device notification on to the registered observers, on the main thread. An
 * observer registered several times is called once.
 */
public class CommandBus {
    private static final CommandBus ourInstance = new CommandBus();
    /**
     * The copy-on-write list lets an observer register or unregister during a delivery without
     * disturbing the loop in progress.
     */
    private final CopyOnWriteArrayList<IObserver<CmdInfo>> mObservers = new CopyOnWriteArrayList<>();

    public static CommandBus getInstance() {
        return ourInstance;
    }

    private CommandBus() {
    }

    public void register(IObserver<CmdInfo> observer) {
        if (observer != null) {
            mObservers.addIfAbsent(observer);
        }
    }

    public void unregister(IObserver<CmdInfo> observer) {
        mObservers.remove(observer);
    }

    public void notify(final CmdInfo cmdInfo) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            for (IObserver<CmdInfo> observer : mObservers) {
                observer.onCommand(cmdInfo);
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CommandBus.this.notify(cmdInfo);
                }
            });
        }
    }
}
