/*
 * Shows a pager of licence texts read once from app assets in onCreate. Each file becomes one
 * StringBuffer in licenceTexts. onResume sets the layout, wires the previous/next buttons to move
 * currentIndex, and calls showCurrentLicence. showCurrentLicence sets the text and hides whichever
 * arrow would step past either end of the list. currentIndex lives in the field, so rebuilding the
 * layout on resume or on a configuration change keeps the page shown.
 */
package com.selrira.midapp.astdemo.gui.about;

import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LicenceActivity extends Activity {

	private AppState appState = AppState.INSTANCE;
	private AppFlowController serviceHelper = AppFlowController.INSTANCE;
	private ConfigHolder cfgHolder = ConfigHolder.INSTANCE;
	/**
	 * Buffer for the file being read; after onCreate it still refers to the last file added.
	 */
	private StringBuffer currentText;
	private ArrayList<StringBuffer> licenceTexts;
	/**
	 * Index into licenceTexts; the arrow visibility rules keep it in range.
	 */
	private int currentIndex = 0;

	/**
	 * Needs licenceTexts to hold an entry at currentIndex; if the first file failed to load, the
	 * list is empty and get(0) throws.
	 */
	private void showCurrentLicence() {
		TextView licence = (TextView) findViewById(R.id.app_licence_text);
		if (currentText != null) {
			licence.setText(licenceTexts.get(currentIndex));
		}
		ImageButton previousImageView = (ImageButton)findViewById(R.id.btn_previous_license);
		ImageButton nextImageView = (ImageButton)findViewById(R.id.btn_next_license);

		// An invisible button takes no clicks, so hiding it stops currentIndex from leaving the
		// list.
		if (currentIndex == 0){
			previousImageView.setVisibility(View.INVISIBLE);
		}else{
			previousImageView.setVisibility(View.VISIBLE);
		}
		// With five texts, index 4 hides next. With an empty list, size()-1 is -1, so next stays
		// visible.
		if (currentIndex == licenceTexts.size()-1){
			nextImageView.setVisibility(View.INVISIBLE);
		}else{
			nextImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onConfigurationChanged(final Configuration i_newConfig) {

		super.onConfigurationChanged(i_newConfig);
		onResume();
	}

	@Override
	protected final void onCreate(final Bundle i_savedInstanceState) {

		// Created before super.onCreate so the first read has a buffer to append to.
		currentText = new StringBuffer();
		super.onCreate(i_savedInstanceState);
		Logger.logWithException(2, "onCreate License", null);

		appState.activityStack.add(this);

		// Opening this screen clears the shared busy flag.
		appState.busy = false;

		licenceTexts = new ArrayList<StringBuffer>();

		AssetManager assetManager = getAssets();
		try {
			// Only the first file's name takes a prefix from resources; the other four are fixed
			// asset names. Each read appends a newline per line, so the line breaks are kept.
			String licenseFilename = getResources().getString(R.string.licence_file_prefix) + "LICENSE_SELRIRA.txt";
			BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(licenseFilename), "UTF-8"));
			String str;
			while ((str = br.readLine()) != null) {
				currentText.append(str).append("\n");
			}
			licenceTexts.add(currentText);
			currentText = new StringBuffer();
			//LICENSE_ezxml.txt
			br = new BufferedReader(new InputStreamReader(assetManager.open("LICENSE_ezxml.txt"), "UTF-8"));
			while ((str = br.readLine()) != null) {
				currentText.append(str).append("\n");
			}
			licenceTexts.add(currentText);
			currentText = new StringBuffer();
			//LICENSE_libcurl.txt
			br = new BufferedReader(new InputStreamReader(assetManager.open("LICENSE_libcurl.txt"), "UTF-8"));
			while ((str = br.readLine()) != null) {
				currentText.append(str).append("\n");
			}
			licenceTexts.add(currentText);
			currentText = new StringBuffer();
			//LICENSE_OpenSSL.txt
			br = new BufferedReader(new InputStreamReader(assetManager.open("LICENSE_OpenSSL.txt"), "UTF-8"));
			while ((str = br.readLine()) != null) {
				currentText.append(str).append("\n");
			}
			licenceTexts.add(currentText);
			currentText = new StringBuffer();
			//LICENSE_zbar.txt
			br = new BufferedReader(new InputStreamReader(assetManager.open("LICENSE_zbar.txt"), "UTF-8"));
			while ((str = br.readLine()) != null) {
				currentText.append(str).append("\n");
			}
			licenceTexts.add(currentText);

		} catch (Resources.NotFoundException e) {
			// A failure stops the reading at that file. Texts read earlier stay in the list, and
			// the later files are never read.
			Logger.logWithException(3, "LicenceActivity::onCreate::read licence File", e);
		} catch (IOException e) {
			Logger.logWithException(3, "LicenceActivity::onCreate::read licence File", e);
		}

		if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appState.activityStack.remove(this);
	}

	@Override
	public final boolean onKeyDown(final int i_keyCode, final KeyEvent i_event) {

		if (i_keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(i_keyCode, i_event);
	}

	@Override
	public final void onResume() {
		super.onResume();

		Logger.logWithException(2, "onResume License", null);

		// Inflated again on every resume, so both listeners below must be attached anew each time.
		setContentView(R.layout.licence);


		final ImageButton previousImageView = (ImageButton)findViewById(R.id.btn_previous_license);
		final ImageButton nextImageView = (ImageButton)findViewById(R.id.btn_next_license);

		previousImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentIndex--;
				showCurrentLicence();
			}
		});

		nextImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentIndex++;
				showCurrentLicence();
			}
		});

		// Repeats the about screen's both-policy handling, but does so here on each resume of the
		// licence screen.
		if (cfgHolder.certificatePolicy == CertificatePolicy.both) {
			appState.updateRequired = true;
			if (!appState.savedStates.isEmpty()) {
				serviceHelper.showNotification(this);
			}
		}



		showCurrentLicence();

		MainActivity.childActivityResumed = true;
	}
}
