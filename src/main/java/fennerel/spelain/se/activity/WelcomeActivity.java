/*
 * Splash screen that decides how the app starts. onCreate handles a reminder that launched the app
 * and sizes the splash artwork to the display. Each resume then either logs in with the saved user
 * or opens RegActivity. The static flags firstStart and omitLoginProcedure keep their values
 * across instances: until login runs, launch waits one second, and an OPEN_LOGIN_SCREEN result
 * sends the next launch to RegActivity. Results from child activities can also clear
 * TabsActivity.INSTANCE.
 */
package fennerel.spelain.se.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Iterator;
import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.ext.CustomAlertDialogBuilder;
import fennerel.spelain.se.model.Alarm;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.ISoapExceptionListener;
import fennerel.spelain.se.util.Log;

public class WelcomeActivity extends PVRActivity implements ISoapExceptionListener {
	
	/**
	 * Result code TabsActivity sets when checkFinish closes it.
	 */
	public static final int SLEEP = 100;
	private static String TAG = "fennerel.spelain.se.activity.WelcomeActivity";
	public Handler handler = new Handler();
	
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}
	
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		Log.d(TAG, "onWindowFocusChanged");
		if (!isFinishing()) {
			// The progress dialog is posted to the handler so it is shown after the resume
			// completes, replacing any earlier one.
			handler.post(new Runnable() { 
	            public void run() { 
	                hideProgress();
	                dialog = showProgress(getString(R.string.PLEASE_WAIT), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	            } 
	        }); 
			// Until login runs, launch is delayed by one second; after that, each resume launches
			// at once.
			if (firstStart) {
				handler.postDelayed(new Runnable() {
		            public void run() {
		            	launch();
		            }
		        }, 1000);
			} else {
				launch();
			}
		}
	}
		
	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}
	
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart");
		ContentManager.INSTANCE.forceDialogs(ContentManager.INSTANCE.getAlertDialog());
		super.onRestart();
	}
	
	public static final int OPEN_LOGIN_SCREEN = 98;
	public static final int MINIMIZE_APP = 99;

	@Override
	public boolean isConnectionError(Exception e) {
		return false;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean handled = false;
    	// Back is consumed here and onBackPressed does nothing, so the back key has no effect on
    	// this screen.
    	if ((keyCode == KeyEvent.KEYCODE_BACK)) { 
			Log.d(TAG, "onBackPressed");
			onBackPressed();
			handled = true;
		} else { 
			handled = super.onKeyDown(keyCode, msg);
		}
		return handled;
	}
	
	public void onBackPressed() {
    }
    
    /**
     * Static, so it stays false for later instances once login has run.
     */
    private static boolean firstStart = true;
    /**
     * Set by an OPEN_LOGIN_SCREEN result and reset by MINIMIZE_APP; while true, launch opens
     * RegActivity instead of logging in.
     */
    static boolean omitLoginProcedure = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
    	Log.d(TAG, "density: " + dm.density);
    	
    	// A "message" extra marks a start from a reminder, whose extras are used to build an
    	// Alarm.
    	final String message = getIntent().getStringExtra("message");
		if (message != null) { 
			final Alarm alarm = new Alarm(getIntent().getExtras());
			Alarm tmp = null;
			
			// The app may start here from a reminder, so the stored alarms need the context now.
			ContentManager.INSTANCE.setContext(this);
			List<Alarm> lst = ContentManager.getAlarmsHash();
			if (lst != null) {
				for (Iterator<Alarm> iterator = lst.iterator(); iterator.hasNext();) {
					Alarm alrm = iterator.next();
					// Only a reminder matching a stored alarm is acted on; the stored one is
					// deleted either way.
					if (alarm.match(alrm)) {
						tmp = alarm;
						break;
					}
				}
			}
			if (tmp != null) {
				// If the tabs already exist, this screen closes and the details open directly;
				// otherwise the alarm is kept for TabsActivity.onCreate to show.
				if (TabsActivity.INSTANCE != null) {
					this.finish();
					alarm.showDetailsView();
					ContentManager.deleteAlarm(tmp);
				} else {
					ContentManager.setAlarmAtStart(alarm);
					ContentManager.deleteAlarm(tmp);
				}
			}
		}
		initSplash();
    }
    
    private void initSplash() {
    	setContentView(R.layout.splash_view);
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        
        /* Set heights dynamically */
        int bottomBar = (int) (height * 0.15); 
        int topBar = bottomBar;
        int gradient = height - (topBar + bottomBar);
        
        
        ImageView bgTopView = (ImageView) findViewById(R.id.splash_bg_top);
        RelativeLayout.LayoutParams relP = (RelativeLayout.LayoutParams) bgTopView.getLayoutParams();
        relP.width = width;
        relP.height = topBar;
        bgTopView.setLayoutParams(relP);
        
        ImageView bgGradientView = (ImageView) findViewById(R.id.splash_bg_gradient);
        relP = (RelativeLayout.LayoutParams) bgGradientView.getLayoutParams();
        relP.width = width;
        relP.height = gradient;
        bgGradientView.setLayoutParams(relP);
        
        ImageView bgbottomView = (ImageView) findViewById(R.id.splash_bg_bottom);
        relP = (RelativeLayout.LayoutParams) bgbottomView.getLayoutParams();
        relP.width = width;
        relP.height = bottomBar;
        bgbottomView.setLayoutParams(relP);
        
        ImageView imageView = (ImageView) findViewById(R.id.splash_image);
        relP = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        
        // The image is scaled to the screen width with its aspect ratio kept; a 240x100 drawable
        // on a 480 px wide screen gives f = 2 and a size of 480x200.
        float f = (float)width/(float)imageView.getDrawable().getIntrinsicWidth();
        relP.width = (int) (imageView.getDrawable().getIntrinsicWidth()*f);
        relP.height = (int) (imageView.getDrawable().getIntrinsicHeight()*f);
        
        imageView.setLayoutParams(relP);
    }
    
    private void launch() {
    	ContentManager.INSTANCE.setContext(this);
    	ContentManager.setTopActivity(WelcomeActivity.this, handler);
    	// A login is needed when the saved user wants automatic login, or when RegActivity had a
    	// login under way and a user is saved.
    	boolean autoLogin = ContentManager.INSTANCE.getCurrentUser().isUserSaved() && ContentManager.INSTANCE.getCurrentUser().isNeedAutoLogin();
    	boolean needLogin = autoLogin;
    	if (RegActivity.performingLogin && ContentManager.INSTANCE.getCurrentUser().isUserSaved()) {
    		needLogin = true;
    	}
    	// The flag is consumed here, so it affects only this launch.
    	RegActivity.performingLogin = false;
		if (needLogin && !omitLoginProcedure) {
			Log.d(TAG, "welcome, login");
			login(autoLogin);
		} else {
			hideProgress();
			Log.d(TAG, "welcome, start regActivity");
			Intent i = new Intent(this, RegActivity.class);
			// Request code 1 identifies RegActivity in onActivityResult.
			startActivityForResult(i, 1);
		}
    }
		
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		Log.d(TAG, "onActivityResult reqCode == " + reqCode + " && resultCode == " + resultCode);
		// The first two checks look only at the result code, whatever the request; SLEEP counts
		// only for request code 2.
		if (resultCode == MINIMIZE_APP) {
			TabsActivity.INSTANCE = null;
			omitLoginProcedure = false;
			finish();
		} else if (resultCode == OPEN_LOGIN_SCREEN) {
			omitLoginProcedure = true;
			TabsActivity.INSTANCE = null;
		} else if (reqCode == 2 && resultCode == SLEEP) {
			TabsActivity.INSTANCE = null;
		}
	}
	
	protected void showMessage(String strTitle, String strMsg, View.OnClickListener listener) {
		try {
			final Dialog MsgDialog = new CustomAlertDialogBuilder(this)
												.setLayout(R.layout.section_alert_dialog_ok)
												.setPositiveButtonText(R.string.OK)
												.setPositiveButton(R.id.dialogButtonOk,listener)
												.setTitle(strTitle)
												.setMessage(strMsg).create();
			show(MsgDialog);
		} catch(Exception e){
			Log.e(TAG, "", e);
		}
	}

	protected void login(boolean auto) {
		// Ends the one-second delay that onResume adds before launch.
		firstStart = false;
		ContentManager.INSTANCE.login(ContentManager.INSTANCE.getCurrentUser().getName(), 
    			ContentManager.INSTANCE.getCurrentUser().getPassword(), 
    			false, auto, null, null);
	}
}
