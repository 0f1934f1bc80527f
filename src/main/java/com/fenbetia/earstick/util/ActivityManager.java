package com.fenbetia.earstick.util;

import com.fenbetia.earstick.MainActivity;
import com.fenbetia.earstick.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of live activities: BaseActivity pushes itself in onCreate and pops in onDestroy.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    private final List<BaseActivity> mStack = new ArrayList<>();

    public static ActivityManager getInstance() {
        return instance;
    }

    private ActivityManager() {
    }

    public void pushActivity(BaseActivity activity) {
        mStack.add(activity);
    }

    public void popActivity(BaseActivity activity) {
        mStack.remove(activity);
    }

    /**
     * The most recently created activity still alive, or null.
     */
    public BaseActivity getTopActivity() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    public void popAllActivity() {
        for (BaseActivity activity : new ArrayList<>(mStack)) {
            activity.finish();
        }
    }

    /**
     * Finishes every activity except MainActivity.
     */
    public void popActivityOnlyMain() {
        for (BaseActivity activity : new ArrayList<>(mStack)) {
            if (!(activity instanceof MainActivity)) {
                activity.finish();
            }
        }
    }
}
