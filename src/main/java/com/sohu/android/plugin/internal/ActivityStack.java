/*
 * Tracks plugin activities created here in a stack of weak references, newest on top, and decides
 * for each launch intent whether an existing one is reused or a new one is made. obtainActivity
 * runs the intent's flags through findActivity, which may finish and drop tracked activities. If
 * nothing matches, the plugin named by the component's package builds a new instance, which is
 * pushed on top. Cleared references are pruned whenever a scan meets them.
 */
package com.sohu.android.plugin.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.sohu.android.plugin.app.PluginActivity;
import com.sohu.android.plugin.hookcore.app.ActivityThreadHelper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

public class ActivityStack {
    
    /**
     * Stack iterates from index 0, so the loops below walk from the oldest entry to the newest;
     * the weak references never keep an activity alive.
     */
    private Stack<WeakReference<Activity>> activities = new Stack<WeakReference<Activity>>();
    private SHPluginMananger manager;
    
    ActivityStack() {
        // Read once at construction, so the static manager must already be set when this object is
        // built.
        this.manager = SHPluginMananger.mananger;
    }
    
    public Activity obtainActivity(SHPluginLoader loader, Intent intent) {
        ComponentName component = intent.getComponent();
        String packageName = component.getPackageName();
        String className = component.getClassName();
        // findActivity may already have finished other tracked activities before either branch
        // runs.
        Activity activity = findActivity(intent);
        if (activity == null) {
            return createPluginActivity(packageName, className);
        } else {
            // The match receives the intent through dispatchNewIntent, but the caller gets a new
            // PluginActivity built from loader rather than the matched instance, and nothing is
            // pushed.
            ActivityThreadHelper.getInstance().dispatchNewIntent(activity, intent);
            return new PluginActivity(loader);
        }
    }
    
    public void removeActivity(Activity activity) {
        Iterator<WeakReference<Activity>> stackIt = activities.iterator();
        while (stackIt.hasNext()) {
            Activity stackActivity = stackIt.next().get();
            // Compares by identity, and the same pass discards every cleared reference it meets.
            if (stackActivity == null || stackActivity == activity) {
                stackIt.remove();
            }
        }
    }
    
    private Activity findActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        String packageName = component.getPackageName();
        String className = component.getClassName();
        int flags = intent.getFlags();
        // Runs first and empties the stack, so the searches below find nothing and a new instance
        // results.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            finishAll();
        }

        Activity activity = null;
        // Keeps the lowest match and finishes everything above it: for stack A, B, C (bottom to
        // top) and target B, A is skipped, B is chosen, C is removed and finished, and B is
        // returned.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            synchronized (activities) {
                Iterator<WeakReference<Activity>> stackIt = activities.iterator();
                while (stackIt.hasNext()) {
                    Activity stackActivity = stackIt.next().get();
                    if (stackActivity == null) {
                        stackIt.remove();
                        continue;
                    }
                    if (activity != null) {
                        stackIt.remove();
                        stackActivity.finish();
                        continue;
                    }
                    if (matchesComponent(packageName, className, stackActivity)) {
                        activity = stackActivity;
                    }
                }
            }
        }
        if (activity == null && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            activity = findTopActivity(component);
        }
        // The matching entry is finished while activity stays null, so obtainActivity creates a
        // fresh instance on top.
        if (activity == null && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            synchronized (activities) {
                Iterator<WeakReference<Activity>> stackIt = activities.iterator();
                while (stackIt.hasNext()) {
                    Activity stackActivity = stackIt.next().get();
                    if (stackActivity == null) {
                        stackIt.remove();
                        continue;
                    } else if (matchesComponent(packageName, className, stackActivity)) {
                        // The relay cannot move the existing activity up in the task, so it is
                        // finished and a new one is created on top.
                        stackIt.remove();
                        stackActivity.finish();
                        break;
                    } else if (activity != null) {
                        activity.finish();
                    }
                }
            }
        }
        return activity;
    }

    /**
     * Returns the top live activity only if its package and class match; an empty stack or a live
     * top that does not match gives null.
     */
    public Activity findTopActivity(ComponentName component) {
        Activity activity = null;
        // 弹出已被回收的引用，只比较栈顶的Activity
        while (activity == null && !activities.isEmpty()) {
            activity = activities.peek().get();
            if (activity == null) {
                activities.pop();
            } else {
                String packageName = component.getPackageName();
                String className = component.getClassName();
                if (matchesComponent(packageName, className, activity)) {
                    return activity;
                }
                break;
            }
        }
        return null;
    }
    
    private Activity createPluginActivity(String packageName, String className) {
        try {
            // Pushing on top lets later SINGLE_TOP checks see it; checked failures are wrapped in
            // RuntimeException, unchecked ones pass through unchanged.
            Activity activity = (Activity) manager.loadPlugin(packageName).newComponent(className);
            activities.push(new WeakReference<Activity>(activity));
            return activity;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    private void finishAll() {
        for (WeakReference<Activity> weakActivity : activities) {
            Activity existedActivity = weakActivity.get();
            if (existedActivity != null) {
                existedActivity.finish();
            }
        }
        activities.clear();
    }
    
    private boolean matchesComponent(String packageName, String className, Activity activity) {
        // Both the package the activity reports and its fully qualified runtime class name must
        // equal the intent's component.
        return activity.getPackageName().equals(packageName)
                && activity.getClass().getName().equals(className);
    }
    
}
