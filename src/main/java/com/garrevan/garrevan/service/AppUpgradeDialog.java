/*
 * Shows an upgrade prompt built from the shared AppContext.upgradeInfo. When the user confirms, it
 * starts UpdateService with the download URL. One static dialog field is reused, so a new call
 * first dismisses any prompt still showing. A force value of 1 makes the prompt uncancellable and,
 * after a confirm with network, replaces it with an uncancellable progress dialog. A separate
 * helper reads the installed version code.
 */
package com.garrevan.garrevan.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;

public class AppUpgradeDialog {

	/**
	 * Holds the current dialog. Both button listeners read this field when clicked, not when
	 * created, so after a forced confirm it refers to the progress dialog.
	 */
	private static BaseDialog upgradeDialog;
	
	/**
	 * Returns without showing anything when there is no upgrade info, when the app is not in the
	 * foreground, or when the activity is finishing.
	 */
	public static void showUpgradeDialog(final Context context) {
		
		if(AppContext.upgradeInfo == null) {
			return;
		}
		
		if (!CloudWindowApp.inForeground) {
			return;
		}

		// The cast requires the context to be an Activity; any other Context type throws
		// ClassCastException here.
		if (((Activity) context).isFinishing()) {
			return;
		}

		if (upgradeDialog != null && upgradeDialog.isShowing()) {
			upgradeDialog.dismiss();
		}

		upgradeDialog = DialogFactory.create(context, DialogFactory.TYPE_CONFIRM);
		upgradeDialog.setTitle(R.string.app_upgrade_dialog_title);
		upgradeDialog.setMessage(context.getString(R.string.app_upgrade_content, AppContext.upgradeInfo.getVersion(),AppContext.upgradeInfo.getNote()));
		upgradeDialog.show();
		
		if(AppContext.upgradeInfo.getForce() == 1) {
			upgradeDialog.setCancelable(false);
			upgradeDialog.hideCloseButton();
		}
		
		upgradeDialog.setPositiveButton(context.getString(R.string.update), new BaseDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				if (NetworkUtil.isNetworkAvailable(context)) {

					upgradeDialog.setPositiveEnabled(true);
					Intent i = new Intent(context, UpdateService.class);
					i.putExtra("update_url", AppContext.upgradeInfo.getUrl());
					// From Android 8.0 (API 26), a service started from the background must use
					// startForegroundService.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(i);
					} else {
						context.startService(i);
					}
					if(AppContext.upgradeInfo.getForce() == 1) {
						// For a forced upgrade, the static field now points at the
						// DialogFactory.getInstance dialog. It shows progress and cannot be
						// cancelled, so the user cannot leave while updating.
						upgradeDialog = DialogFactory.getInstance(context);
						upgradeDialog.showProgress();
						upgradeDialog.setMessage(context.getString(R.string.app_updating));
						upgradeDialog.setCancelable(false);
						upgradeDialog.show();
					}

				} else {
					// Without network, a forced upgrade disables the Update button while an
					// optional one keeps it enabled; both cases show the toast.
					if(AppContext.upgradeInfo.getForce() == 1) {
						upgradeDialog.setPositiveEnabled(false);
					}else {
						upgradeDialog.setPositiveEnabled(true);
					}
					ToastUtil.showToast(R.string.tip_network_unavailable);
				}
			}
		});
		upgradeDialog.setNegativeButton(context.getString(R.string.app_upgrade_update_later), new BaseDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				upgradeDialog.dismiss();
			}
		});
	}

	/**
	 * Gives 0 for a null context or when the package lookup fails; otherwise it gives the
	 * installed versionCode.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		if (context == null) {
			return versionCode;
		}
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

}
