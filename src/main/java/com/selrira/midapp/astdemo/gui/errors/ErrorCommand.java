/*
 * Base for error commands. Each subclass fills params in its constructor and shows an alert in
 * execute. onClick, from DialogInterface.OnClickListener, reacts to the dialog button using the
 * shared session, hardware and config singletons.
 */
package com.selrira.midapp.astdemo.gui.errors;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;

public abstract class ErrorCommand implements DialogInterface.OnClickListener {
    protected AppState session = AppState.INSTANCE;
    protected AppFlowController hardware = AppFlowController.INSTANCE;
    protected ConfigHolder config = ConfigHolder.INSTANCE;
    protected ErrorParams params;

    /**
     * Execute action after error command interpretation.
     */
    public abstract void execute();
}
