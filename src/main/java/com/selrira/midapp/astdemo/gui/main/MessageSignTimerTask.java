package com.selrira.midapp.astdemo.gui.main;

import java.util.TimerTask;

/**
 * Runs on the Timer's thread, so logout is handed to the activity's UI-thread method.
 */
class MessageSignTimerTask extends TimerTask {
    final MessageSignActivity activity;

    /**
     * Creates a task that, when run, has the given activity log out on the
     * ui thread.
     *
     * @param activity {@link MessageSignActivity}
     */
    MessageSignTimerTask(final MessageSignActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.logoutOnUiThread();
    }
}
