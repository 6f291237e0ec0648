/*
 * About screen. It fills text rows with fixed text, the installed version name and the device's
 * ANDROID_ID, then wires row taps. One row opens a web page and another copies the id to the
 * clipboard. Two rows open non-cancelable dialogs whose text is read from raw resources: one for
 * the license and one for open-source notices. The empty listeners and the empty-link row leave
 * the rest inert.
 */
package com.ixrorix.txdw.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ixrorix.txdw.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import texture2.ImageLoaders;
import texture2.Logger;

import java.io.InputStream;

public class AboutActivity extends BaseActivity {
	/**
	 * Starts as the four-letter text "null". If reading ANDROID_ID throws, the screen and the
	 * clipboard show that text.
	 */
	private String deviceId = "null";
	/**
	 * Suppresses the lint HardwareIds warning raised by reading Settings.Secure.ANDROID_ID below.
	 */
	@SuppressLint("HardwareIds")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_about);
		setContentView(R.layout.activity_about);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The toolbar's navigation icon closes the screen.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Any exception is logged and leaves deviceId at its default, so the screen still opens.
		try {
			deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Logger.logMessage("Unable to show device id");
		}

		LinearLayout about1 = findViewById(R.id.about1root);
		LinearLayout about2 = findViewById(R.id.about2root);
		LinearLayout about3 = findViewById(R.id.about3root);
		LinearLayout about4 = findViewById(R.id.about4root);
		LinearLayout about5 = findViewById(R.id.about5root);
		LinearLayout about6 = findViewById(R.id.about6root);
		LinearLayout aboutLink = findViewById(R.id.about7root);
		LinearLayout aboutId = findViewById(R.id.aboutidroot);

		TextView about1t = findViewById(R.id.about1);
		TextView about2t = findViewById(R.id.about2);
		TextView about3t = findViewById(R.id.about3);
		TextView about4t = findViewById(R.id.about4);
		TextView aboutIdt = findViewById(R.id.aboutid);

		// Stays empty when the package lookup fails, leaving the version row blank.
		String theVersion = "";

		try {
			// Flags 0 request no extra package details; only versionName is used.
			PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			theVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Logger.logMessage("Unable to load application version");
		}

		about1t.setText("© Sample Studio, 2017-2021. All rights reserved.");
		about2t.setText("Sample Author");
		about3t.setText(theVersion);
		about4t.setText("27.04.2021 Stable (84)");
		aboutIdt.setText(deviceId);

		about1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
		about2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://social.example/sample-author"));
				startActivity(browserIntent);
			}
		});
		about3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
		about4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
		// Builds the dialog before filling the text. The TextView already belongs to the inflated
		// view passed to setView, so text set after create() still appears.
		about5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater factory = getLayoutInflater();
				// The null parent is used because the dialog supplies the container for the view.
				final View textEntryView = factory.inflate(R.layout.license_dialog, null);
				final TextView EULAtv = textEntryView.findViewById(R.id.licensetext);

				MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(AboutActivity.this);
				builder.setView(textEntryView)
						.setCancelable(false)
						.setTitle(getString(R.string.licenseagreement))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				Dialog alertDialog = builder.create();
				InputStream in_s;

				try {
					in_s = getResources().openRawResource(R.raw.eula);
					// Sizes the buffer from available() and reads once. new String(b) decodes with
					// the platform default charset, which is UTF-8 on Android.
					byte[] b = new byte[in_s.available()];
					in_s.read(b);
					EULAtv.setText(new String(b));
					in_s.close();
				} catch (Exception e) {
					// Any failure while reading replaces the text with this message; the dialog is
					// still shown.
					EULAtv.setText("Error: can't show EULA.");
				}

				alertDialog.show();
			}
		});
		// Fills twelve TextViews, osl1 through osl12, each from its own raw resource in a fixed
		// order inside one try block. If one read fails, the views after it keep their layout text
		// and the exception is logged. The dialog opens either way.
		about6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater factory = getLayoutInflater();
				final View textEntryView = factory.inflate(R.layout.osl_dialog, null);
				final TextView kotlin = textEntryView.findViewById(R.id.osl1);
				final TextView jetpack = textEntryView.findViewById(R.id.osl2);
				final TextView firebase = textEntryView.findViewById(R.id.osl3);
				final TextView coil = textEntryView.findViewById(R.id.osl4);
				final TextView gson = textEntryView.findViewById(R.id.osl5);
				final TextView acra = textEntryView.findViewById(R.id.osl6);
				final TextView fastscroll = textEntryView.findViewById(R.id.osl7);
				final TextView checker = textEntryView.findViewById(R.id.osl8);
				final TextView libsquish = textEntryView.findViewById(R.id.osl9);
				final TextView rgetc1 = textEntryView.findViewById(R.id.osl10);
				final TextView fastc = textEntryView.findViewById(R.id.osl11);
				final TextView compressonator = textEntryView.findViewById(R.id.osl12);

				MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(AboutActivity.this);
				builder.setView(textEntryView)
						.setCancelable(false)
						.setTitle(getString(R.string.osl))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				Dialog alertDialog = builder.create();
				Resources res;
				InputStream in_s;
				// res, in_s and b are reused for each resource in turn, each time sized from the
				// new stream.
				try {
					res = getResources();
					in_s = res.openRawResource(R.raw.kotlin);
					byte[] b = new byte[in_s.available()];
					in_s.read(b);
					kotlin.setText(new String(b));

					in_s = res.openRawResource(R.raw.jetpack);
					b = new byte[in_s.available()];
					in_s.read(b);
					jetpack.setText(new String(b));

					in_s = res.openRawResource(R.raw.firebase);
					b = new byte[in_s.available()];
					in_s.read(b);
					firebase.setText(new String(b));

					in_s = res.openRawResource(R.raw.coil);
					b = new byte[in_s.available()];
					in_s.read(b);
					coil.setText(new String(b));

					in_s = res.openRawResource(R.raw.gson);
					b = new byte[in_s.available()];
					in_s.read(b);
					gson.setText(new String(b));

					in_s = res.openRawResource(R.raw.acra);
					b = new byte[in_s.available()];
					in_s.read(b);
					acra.setText(new String(b));

					in_s = res.openRawResource(R.raw.recyclerviewfastscroll);
					b = new byte[in_s.available()];
					in_s.read(b);
					fastscroll.setText(new String(b));

					in_s = res.openRawResource(R.raw.checker);
					b = new byte[in_s.available()];
					in_s.read(b);
					checker.setText(new String(b));

					in_s = res.openRawResource(R.raw.libsquish);
					b = new byte[in_s.available()];
					in_s.read(b);
					libsquish.setText(new String(b));

					in_s = res.openRawResource(R.raw.rgetc1);
					b = new byte[in_s.available()];
					in_s.read(b);
					rgetc1.setText(new String(b));

					in_s = res.openRawResource(R.raw.fastc);
					b = new byte[in_s.available()];
					in_s.read(b);
					fastc.setText(new String(b));

					in_s = res.openRawResource(R.raw.compressonator);
					b = new byte[in_s.available()];
					in_s.read(b);
					compressonator.setText(new String(b));
					in_s.close();
				} catch (Exception e) {
					Logger.logException(e);
				}

				alertDialog.show();
			}
		});
		aboutLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
				// No app takes an empty link; the row then does nothing.
				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					Logger.logException(e);
				}
			}
		});
		// Copies the current deviceId as plain text labelled "Device id", replacing the
		// clipboard's primary clip. A short toast then confirms the copy.
		aboutId.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) AboutActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Device id", deviceId);
				clipboard.setPrimaryClip(clip);

				Toast.makeText(getApplicationContext(), getString(R.string.devidcopy), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
