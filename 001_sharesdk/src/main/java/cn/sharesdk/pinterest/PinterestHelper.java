package cn.sharesdk.pinterest;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a pin to the Pinterest client (package com.pinterest) by an ACTION_SEND of type image/*:
 * EXTRA_STREAM, a file Uri, for a local image, else com.pinterest.EXTRA_IMAGE, the image URL; then
 * com.pinterest.EXTRA_URL (the page), EXTRA_DESCRIPTION (the text) and EXTRA_PARTNER_ID (the client id).
 */
public class PinterestHelper {
	private static final String PACKAGE = "com.pinterest";
	private static PinterestHelper instance;

	private final Platform platform;
	private String clientId;

	/** One instance is shared by all callers; the platform passed on later calls is ignored. */
	public static PinterestHelper getInstance(Platform plat) {
		// Created on first use and never replaced, so the first platform's context serves every
		// later call.
		if (instance == null) {
			instance = new PinterestHelper(plat);
		}
		return instance;
	}

	private PinterestHelper(Platform plat) {
		platform = plat;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	private Intent intent() {
		// isValid and share both use this intent, so the check matches what share starts.
		return new Intent(Intent.ACTION_SEND).setPackage(PACKAGE).setType("image/*");
	}

	@SuppressWarnings("deprecation")
	public boolean isValid() {
		PackageManager pm = platform.getContext().getPackageManager();
		// Valid needs both a client id and some Pinterest activity that takes this send.
		return !TextUtils.isEmpty(clientId) && !pm.queryIntentActivities(intent(), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** Starts the client with the pin; a missing local image, or no client to start, throws. */
	public void share(String text, String imagePath, String imageUrl, String url,
			PlatformActionListener listener) throws FileNotFoundException {
		Intent i = intent();
		// A local path wins over imageUrl; the URL is used only when the path is empty.
		if (!TextUtils.isEmpty(imagePath)) {
			File file = new File(imagePath);
			// A missing path or a directory throws before anything starts.
			if (!file.isFile()) {
				throw new FileNotFoundException(imagePath);
			}
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		} else {
			i.putExtra(PACKAGE + ".EXTRA_IMAGE", imageUrl);
		}
		i.putExtra(PACKAGE + ".EXTRA_URL", url);
		i.putExtra(PACKAGE + ".EXTRA_DESCRIPTION", text);
		i.putExtra(PACKAGE + ".EXTRA_PARTNER_ID", clientId);
		// The platform's context need not be an Activity, and starting from one that isn't
		// requires this flag.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		platform.getContext().startActivity(i);
	}
}
