package com.selrira.midapp.astdemo.state;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;

import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.model.SessionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * <p>
 * Application state container, all state informations are kept here.
 */
public enum AppState {
    /**
     * The single constant gives one process-wide instance. Every field is public, mutable and
     * unguarded by locks, so whatever was written last is what every reader sees.
     */
    INSTANCE;
    public int confirmationType;
    public int retryCount;

    public boolean offlineMode;
    public Timer timer;
    public ProgressDialog waitDialog;
    public String[] configBundles;
    public String logPrefix = "";
    public String userName;
    public String deviceName;
    public String huaweiPushToken;
    public List<String> userList;
    /**
     * <h3>used to hold activity stack</h3>
     */

    public ArrayList<Activity> activityStack = new ArrayList<>();
    /**
     * <p>A handle for the web view.</p>
     */
    public WebView webView = null;
    public ThemePalettes.FlowStep currentStep = ThemePalettes.FlowStep.START;   //application flow step, to track the current step state of flow
    public ProductType hardwareDevice;
    public SessionData sessionInfo;
    public Locale locale;
    public boolean hardwareConnected;
    public boolean googleServicesAvailable;
    public boolean huaweiServicesAvailable;

    public boolean busy = false;  //application flow state is busy or not.
    public List<String> defaultViewEntries = new ArrayList<>();
    public String hardwareSerialNumber = "";
    public String softwareName = "";
    /**
     * publicKey, hardwareVersion, challenge and response stay null until assigned.
     */
    public byte[] publicKey;
    public byte[] hardwareVersion;
    public byte[] challenge = null;
    public byte[] response = null;
    public ProgressDialog progressDialog;

    /**
     * initialized starts false, like every boolean here not given a value.
     */
    public boolean initialized;
    public String hardwareDeviceName = "";

    public String displayData;

    /**
     * PIN, PUK and code fields start empty rather than null, so string checks on them cannot throw
     * before input arrives.
     */
    public String pin = "";
    public String configBundle = "";
    public boolean playNotification;
    public String puk = "";
    public String newPin = "";
    public boolean pinChanged = false;
    public boolean loginInProgress = false;
    public boolean updateRequired = false;
    public boolean alertShown = false;
    public boolean loggingEnabled = true;

    /**
     * Bundles accumulate in this list; nothing here trims it.
     */
    public ArrayList<Bundle> savedStates = new ArrayList<>();

    public ThemePalettes.LoginState loginState = ThemePalettes.LoginState.LOGGED_OUT;
    public boolean dialogShown = false;                                                   //flag indicates if a dialog message is displayed on the screen or not
    public boolean hardwareLocked = false;                                                //flag is set to true if hardware/PIN is locked
    public boolean deviceNameSet = false;                                                 // inform device name is set or not
    public int pendingStartScreen = 0;  //screen MainActivity reopens on resume: 1 activation, 2 login, 3 connect, 4 offline login
    public boolean completed = false;

    public String activationCode = "";

    /**
     * Both stay 0 until set, so a difference taken before both are written is meaningless.
     */
    public long startTime;
    public long endTime;

    public int lastListPosition;  //first visible row of the message list

}
