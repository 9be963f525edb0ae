/*
 * Base activity that makes a screen wait for a fixed set of runtime permissions, keeps text at the
 * default font scale and can close itself on a rightward swipe. A subclass calls checkPermissions.
 * If every permission is already held, onPermissionsGranted runs at once. Otherwise
 * onRequestPermissionsResult checks the answers and either calls onPermissionsGranted or shows an
 * alert that cannot be cancelled and whose only button exits through onSwipeBack. The swipe
 * gesture and the alert share onSwipeBack, so overriding it changes both exits.
 */
package com.pellavo.mobile.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.pellavo.mobile.permission.PermissionUtils;
import com.umeng.analytics.MobclickAgent;

public abstract class BasePermissionActivity extends AppCompatActivity {
	protected static String tag = "BasePermissionActivity";

	/**
	 * The alert now on screen, or null; showPermissionAlert replaces it and dismissDialog clears
	 * it.
	 */
	private Dialog permissionDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** Loads url in the view only when it is on host; any other site opens outside the app. */
	protected void loadOnlyFromHost(com.tencent.smtt.sdk.WebView view, String url, String host) {
		if (host.equals(Uri.parse(url).getHost())) {
			view.loadUrl(url);
		} else {
			try {
				// If no app can handle the intent, the exception is caught and only logged, so
				// nothing opens.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed before super.onDestroy so it does not outlive its window, but
		// dismissDialog skips this while the activity is finishing.
		dismissDialog();
		super.onDestroy();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each flag stays 0 until its permission appears in permissions with PERMISSION_GRANTED,
		// so a permission missing from the arrays counts as denied. The requestCode is not
		// checked, so every permission request made from this activity goes through the same
		// evaluation.
		int writeStorageGranted = 0;
		int readStorageGranted = 0;
		int internetGranted = 0;
		int networkStateGranted = 0;
		int wifiStateGranted = 0;
		int changeWifiGranted = 0;
		int phoneStateGranted = 0;
		int foregroundServiceGranted = 0;
		// FOREGROUND_SERVICE is only requested from API 28 on
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
			// Below API 28 checkPermissions sends only seven permissions, so this flag is preset;
			// without it the all-granted test could never pass.
			foregroundServiceGranted = 1;
		}
        for (int i = 0; i < permissions.length; i++) {
			if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])){
				// grantResults is read in step with permissions; the catch covers a results array
				// shorter than permissions and leaves the flag at 0.
				try {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						writeStorageGranted = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])){
				try {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						readStorageGranted = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(Manifest.permission.INTERNET.equals(permissions[i])){
				try {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						internetGranted = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(Manifest.permission.ACCESS_NETWORK_STATE.equals(permissions[i])){
				try {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						networkStateGranted = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(Manifest.permission.ACCESS_WIFI_STATE.equals(permissions[i])){
				try {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						wifiStateGranted = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(Manifest.permission.CHANGE_WIFI_STATE.equals(permissions[i])){
				try {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						changeWifiGranted = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(Manifest.permission.READ_PHONE_STATE.equals(permissions[i])){
				try {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						phoneStateGranted = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				if (Manifest.permission.FOREGROUND_SERVICE.equals(permissions[i])) {
					try {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							foregroundServiceGranted = 1;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
        }
		// All eight flags must be set. The message names only the storage, internet and wifi
		// groups. For example, if only READ_PHONE_STATE is denied, permissionNames is an empty
		// string.
		if(writeStorageGranted != 0 && readStorageGranted != 0 && internetGranted != 0 && networkStateGranted != 0 && wifiStateGranted != 0 && changeWifiGranted != 0 && phoneStateGranted != 0 && foregroundServiceGranted != 0) {
			onPermissionsGranted();
		}else{
			// Example: with write granted but read and wifi-state denied, the text is "storage
			// permissions wifi permissions " with a trailing space.
			StringBuilder sb = new StringBuilder("");
			if(readStorageGranted == 0 || writeStorageGranted == 0){
				sb.append("storage permissions ");
			}
			if(internetGranted == 0 || networkStateGranted == 0){
				sb.append("internet permissions ");
			}
			if(wifiStateGranted == 0 || changeWifiGranted == 0){
				sb.append("wifi permissions ");
			}
			String permissionNames = sb.toString();
			showPermissionAlert(permissionNames);
		}
    }

	/**
	 * Forces fontScale back to 1 so the system font size setting does not change text size on
	 * these screens. From API 17 the resources come from a configuration context and scaledDensity
	 * is set equal to density; older releases update the shared Resources in place. Example:
	 * fontScale 1.3 with density 3.0 gives scaledDensity 3.0 instead of 3.9.
	 */
	public Resources getResources(){
		Resources res = super.getResources();    //resources读取的配置
		Configuration config = res.getConfiguration();
		DisplayMetrics dm = res.getDisplayMetrics();    //屏幕的额参数
		if (res != null  && config.fontScale != 1) {        //非默认值
			config.fontScale = 1;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Context newContext = this.createConfigurationContext(config);
				res = newContext.getResources();
				dm.scaledDensity = dm.density * config.fontScale;
		    } else {
		    	res.updateConfiguration(config, dm);
		    }
		}
		return res;
	}
	
	protected void checkPermissions() {
		// This list must match the flags in onRequestPermissionsResult; adding a permission here
		// needs a matching flag there, or its answer is ignored.
		String[] permissions = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			permissions = new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.INTERNET,
					Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.ACCESS_WIFI_STATE,
					Manifest.permission.CHANGE_WIFI_STATE,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.FOREGROUND_SERVICE
			};
		}else {
			permissions = new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.INTERNET,
					Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.ACCESS_WIFI_STATE,
					Manifest.permission.CHANGE_WIFI_STATE,
					Manifest.permission.READ_PHONE_STATE
			};
		}
		if (!PermissionUtils.hasPermissions(BasePermissionActivity.this, permissions)) {
			// The callback body is empty; this class acts on the user's answers in
			// onRequestPermissionsResult, which ignores request code 1.
			PermissionUtils.requestPermissions(BasePermissionActivity.this, 1, permissions, new PermissionUtils.PermissionCallback() {
                @Override
                public void onGranted() {
                	
                }
            });			
		} else {
			onPermissionsGranted();
		}
	}

    private void showPermissionAlert(String permissionNames) {
		if(isFinishing()) {
			return;
		}
		dismissDialog();
    	try {	
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Permission Alert");
            builder.setMessage("you need " + permissionNames + " to run the app, or the app wont' run");
            builder.setPositiveButton("Yeas, I know", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
            		// The button clears the field and then calls onSwipeBack, which by default
            		// finishes the activity, so a denied permission closes the screen unless a
            		// subclass overrides onSwipeBack.
            		if (null != permissionDialog && permissionDialog.isShowing()) {
            			permissionDialog.dismiss();
            		}
            		permissionDialog = null;
            		onSwipeBack();

                }
            });
            // Back presses and taps outside do not close the alert, so its button is the only way
            // out.
            builder.setCancelable(false);
            permissionDialog = builder.create();
            permissionDialog.show();	            
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void dismissDialog() {
		if(isFinishing()) {
			return;
		}
    	try {	
            if (null != permissionDialog && permissionDialog.isShowing()) {
            	permissionDialog.dismiss();
            }		        	
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	permissionDialog = null;
    }
    
    protected abstract void onPermissionsGranted();


	private boolean swipeEnabled = false;

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}
	private float downX;
	private float downY;
	private float moveX;
	private float moveY;

	/**
	 * Created by trackVelocity on the first tracked event and recycled on ACTION_UP, so it is null
	 * between finished gestures.
	 */
	private VelocityTracker velocityTracker;

	// A mostly horizontal swipe to the right closes the activity when enabled
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (swipeEnabled) {
			trackVelocity(ev);
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = ev.getRawX();
					downY = ev.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					moveX = ev.getRawX();
					moveY = ev.getRawY();

					int distanceX = (int) (moveX - downX);
					int distanceY = (int) (moveY - downY);
					int velocity = getVerticalVelocity();
					// Thresholds: more than 50 px to the right, less than 100 px up or down, and
					// vertical speed under 1000 px/s. Example: down at (100, 500) and move to
					// (170, 540) at vertical speed 400 gives distanceX 70 and distanceY 40, so
					// onSwipeBack runs.
					if (distanceX > 50 && distanceY < 100 && distanceY > -100 && velocity < 1000) {
						onSwipeBack();
					}
					break;
				case MotionEvent.ACTION_UP:
					releaseVelocityTracker();
					break;

			}
		}
		// The event always goes on to the normal dispatch, so views still receive the touches that
		// make up a swipe.
		return super.dispatchTouchEvent(ev);
	}
	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}
	private void releaseVelocityTracker() {
		velocityTracker.recycle();
		velocityTracker = null;
	}

	private int getVerticalVelocity() {
		// Units of 1000 give pixels per second; only the absolute vertical speed counts, so a fast
		// move up or down both stop the swipe.
		velocityTracker.computeCurrentVelocity(1000);
		return Math.abs((int) velocityTracker.getYVelocity());
	}
	/**
	 * Shared exit for the swipe and the permission alert's button; a subclass that overrides it
	 * changes both.
	 */
	protected void onSwipeBack() {
		finish();
	}

}
