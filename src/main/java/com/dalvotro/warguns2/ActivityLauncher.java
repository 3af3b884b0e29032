package com.dalvotro.warguns2;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/// <summary>
/// A class for starting new Activities by their class name.
/// </summary>
public final class ActivityLauncher {
    /// <summary>
    /// Starts the named Activity, or calls runIntent on the named class if it is not an Activity.
    /// </summary>
    /// <param name="launchingActivity">The calling Activity that will launch the new Activity.</param>
    /// <param name="className">Name of the target Activity.</param>
    /// <param name="debugIdentifier">String for reporting an exception.</param>
    public static void launchNamedActivity(final Activity launchingActivity, final String className, final String debugIdentifier) {
        // Create a fully qualified class name for the target activity using the package name from the
        // main activity and class name from the input.
        final String FULLY_QUALIFIED_NAME = launchingActivity.getPackageName() + "." + className;

        try {
            // The name is resolved against the caller's package. For example, package
            // com.dalvotro.warguns2 and className "Menu" give com.dalvotro.warguns2.Menu.
            final Class<?> activityClass = Class.forName(FULLY_QUALIFIED_NAME);

            if (Activity.class.isAssignableFrom(activityClass)) {
                final Intent INTENT = new Intent(launchingActivity, activityClass);

                // If the target is already in the task, the activities above it are finished and
                // it comes to the front instead of being stacked again.
                INTENT.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // prepareLaunch runs before runLaunch, the same order launchIntent uses.
                AdFlowController.prepareLaunch();
                AdFlowController.runLaunch(launchingActivity, new LaunchRequest(launchingActivity, INTENT));
            } else {
                try {
                    // A non-Activity class needs an accessible no-argument constructor. Otherwise
                    // the exception is caught and nothing runs.
                    final Object targetObject = activityClass.newInstance();

                    for (final Method method : activityClass.getDeclaredMethods()) {
                        // Only methods declared on this class itself are searched. runIntent must
                        // take the Activity as its one argument, and every method with that name
                        // is invoked.
                        if (method.getName().equals("runIntent")) {
                            try {
                                method.invoke(targetObject, launchingActivity);
                            } catch (final InvocationTargetException e) {
                                // The specified runIntent caused an exception; report it.
                                e.getCause().printStackTrace();
                            }
                        }
                    }
                } catch (final InstantiationException | IllegalAccessException e) {
                }
            }
        } catch (final ClassNotFoundException e) {
            // An unknown class launches nothing and throws nothing to the caller.
        }
    }

    /// <summary>
    /// Start an activity with the specified intent.
    /// </summary>
    /// <param name="launchingActivity">An activity trying to start another activity.</param>
    /// <param name="INTENT">The intent we want to start.</param>
    public static void launchIntent(final Activity launchingActivity,
                                    final Intent INTENT) {
        // Same prepare-then-run order as launchNamedActivity, but the intent's flags are left as
        // given.
        AdFlowController.prepareLaunch();
        AdFlowController.runLaunch(launchingActivity, new LaunchRequest(launchingActivity, INTENT));
    }
}
