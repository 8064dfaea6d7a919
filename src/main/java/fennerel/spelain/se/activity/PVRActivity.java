/*
 * Shows two kinds of dialog over activities: one alert shared by all of them through a static
 * field, and one progress dialog per activity. Pausing dismisses both but keeps their references
 * so that resuming can show them again. The alert object itself is reshown, while the progress
 * dialog is rebuilt from the saved message and gravity. Passing false as complete marks a dialog
 * for re-showing, and true forgets it.
 */
package fennerel.spelain.se.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fennerel.spelain.se.R;
import fennerel.spelain.se.util.Log;

public abstract class PVRActivity extends Activity {
	private static String TAG = PVRActivity.class.getName();

	static Dialog alert = null;
	Dialog dialog = null;

	@Override
	protected void onResume() {
		super.onResume();

		if (alert != null) {
			try {
				show(alert);
			} catch (Exception e) {
				// Its window is gone, so it is not tried again
				alert = null;
			}
		}

		if (dialog != null) {
			// A new dialog is built from the saved text and gravity rather than reshowing the old
			// one.
			showProgress(dlgMessage, dlgGravity);
		}
	}

	@Override
	protected void onDestroy() {
		// The shared alert is let go with the activity it was built on, so it keeps it no longer.
		Context owner = alert != null ? alert.getContext() : null;
		// The alert's context may be wrapped, so base contexts are followed until this activity or
		// a plain context is reached.
		while (owner instanceof ContextWrapper && owner != this)
			owner = ((ContextWrapper) owner).getBaseContext();
		if (owner == this)
			alert = null;
		super.onDestroy();
	}

	protected void onUpdateViewCleanUp()
	{
		hideProgress(true, false);
		hideAlert(false);
	}

	/**
	 * Any earlier alert is dismissed and dropped first, so only one alert is held at a time.
	 */
	public static void show(Dialog alertIn)
	{
		hideAlert();
		alert = alertIn;
		alert.show();
	}

	public static void hideAlert()
	{
		hideAlert(true);
	}

	public static void hideAlert(boolean complete)
	{
		try
		{
			if (alert != null)
			{
				// A kept alert that is not showing is dropped even when complete is false, so
				// resume reshows only alerts that were showing at pause.
				if (alert.isShowing())
				{
					alert.dismiss();

					if (complete)
						alert = null;
				}
				else
					alert = null;
			}
		}
		catch (Exception ex)
		{

		}
	}

	@Override
	protected void onPause() {
		hideProgress(true, false);
		hideAlert(false);


		super.onPause();
	}

	public void buildLayout(View mainView)
	{
		// OVERRIDE
	}

	public void hideProgress()
	{
		hideProgress(true);
	}

	public void hideProgress(boolean log)
	{
		hideProgress(log, true);
	}

	public void hideProgress(boolean log, boolean complete)
	{
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {

			}

			if (complete)
				dialog = null;

			if (log)
				Log.d(TAG, "hideProgress");
		}
	}

	public static Dialog createProgressDialog(Context context, int dialogId, String message)
	{
		Dialog dialog = new Dialog(context, dialogId);
		// The context must be an Activity, or this cast throws.
		LayoutInflater li = ((Activity) context).getLayoutInflater();
		View progress = li.inflate(R.layout.section_progress, null);
		TextView text = (TextView) progress.findViewById(R.id.message);
		text.setText(message);

		text = (TextView) progress.findViewById(R.id.message);
		text.setTextColor(Color.WHITE);

		dialog.setContentView(progress);
		return dialog;
	}

	String dlgMessage = null;
	int dlgGravity = -1;

	public Dialog showProgress(String text)
	{
		return showProgress(text, -1);
	}

	public Dialog showProgress(String message, int gravity)
	{
		// Any current progress dialog is dropped without logging, so each activity holds at most
		// one.
		hideProgress(false);

		dialog = createProgressDialog(this, R.style.progressDialog, message);

		dialog.setCancelable(false);

		// -1 keeps the window's default gravity.
		if (gravity != -1)
			dialog.getWindow().getAttributes().gravity = gravity;

		dlgMessage = message;
		dlgGravity = gravity;
		try {
			dialog.show();
			Log.d(TAG, "showProgress: " + message);
		} catch (Exception ex) {

		}
		return dialog;
	}
}
