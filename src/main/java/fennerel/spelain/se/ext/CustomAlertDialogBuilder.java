package fennerel.spelain.se.ext;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fennerel.spelain.se.R;

/**
 * Helper class used for customizing default android alert dialog to more customized ones
 *
 */
public class CustomAlertDialogBuilder {

	private View rootView;
	private CharSequence title;
	private CharSequence message;
	private Activity context;
	private Dialog dialog;
	private int positiveButtonId;
	private int negativeButtonId;
	private int neutralButtonId;
	private String positiveButtonText;
	private String negativeButtonText;
	private String neutralButtonText;
	private View.OnClickListener positiveButtonListener;
	private View.OnClickListener negativeButtonListener;
	private View.OnClickListener neutralButtonListener;
	private TextView titleView;
	private TextView messageView;
	private int layoutId;

	/**
	 * Constructor
	 * Used to set current context (AKA activity)
	 * 
	 * @param context
	 */
	public CustomAlertDialogBuilder(Activity context) {
		this.context = context;
	}

	/**
	 * Set dialog title using id from R.java
	 * 
	 * @param titleId
	 * @return
	 */
	public CustomAlertDialogBuilder setTitle(int titleId) {
		this.title = context.getResources().getText(titleId);
		return this;
	}

	/**
	 * Set dialog title using text
	 * 
	 * @param titleId
	 * @return
	 */
	public CustomAlertDialogBuilder setTitle(CharSequence titleId) {
		this.title = titleId;
		return this;
	}

	/**
	 * Sets dialog message and return builder to enable multiple calls on one line
	 * 
	 * @param messageId
	 * @return
	 */
	public CustomAlertDialogBuilder setMessage(int messageId) {
		this.message = context.getResources().getText(messageId);
		return this;
	}

	/**
	 * Sets dialog message and return builder to enable multiple calls on one line
	 * 
	 * @param messageId
	 * @return
	 */
	public CustomAlertDialogBuilder setMessage(CharSequence messageId) {
		this.message = messageId;
		return this;
	}

	/**
	 * Sets custom layout to new view
	 * 
	 * @param view
	 * @return
	 */
	public CustomAlertDialogBuilder setView(View view) {
		rootView = view;
		// Both views may be null if the given view lacks these ids.
		titleView = (TextView) view.findViewById(R.id.dialogTitle);
		messageView = (TextView) view.findViewById(R.id.dialogMessage);
		return this;
	}

	/**
	 * Shows constructed dialog
	 * 
	 * @return
	 */
	public Dialog show() {
		// Repeated calls reuse the first created dialog, so builder changes made after the first
		// show are not applied.
		if (dialog == null)
			create();

		dialog.show();
		return dialog;
	}

	/**
	 * Sets cancel listener (currently ignored)
	 * 
	 * @param onCancelListener
	 * @return
	 */
	public CustomAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		// The listener is dropped and never attached to the dialog.
		return this;
	}

	/**
	 * Creates and constructs dialog
	 * 
	 * @return
	 */
	public Dialog create() {

		LayoutInflater inflater = LayoutInflater.from(context);

		// The layout is inflated into the activity's dialogRoot view when one exists, so setLayout
		// must have been called first; with layoutId 0 inflation fails.
		View view = inflater.inflate(layoutId, (ViewGroup) context.findViewById(R.id.dialogRoot));

		setView(view);

		// The layout must contain dialogTitle and dialogMessage views, otherwise these calls throw
		// on a null view.
		messageView.setText(message);
		// A null or empty title hides the title view entirely instead of showing a blank line.
		if (title == null || title.length() == 0)
			titleView.setVisibility(View.GONE);
		else
			titleView.setText(title);

		dialog = new Dialog(context, R.style.alertDialog);
		// An empty platform title keeps the dialog's own title text from showing above the custom
		// layout.
		dialog.setTitle("");
		dialog.setContentView(view);

		// Buttons are wired only after setContentView, because they are looked up inside the
		// inflated view.
		setButton(neutralButtonId, neutralButtonListener, neutralButtonText);
		setButton(positiveButtonId, positiveButtonListener, positiveButtonText);
		setButton(negativeButtonId, negativeButtonListener, negativeButtonText);

		return dialog;
	}

	/**
	 * Sets neutral button listener
	 * 
	 * @param neutralButtonId
	 * @param neutralButtonListener
	 * @return
	 */
	public CustomAlertDialogBuilder setNeutralButton(int neutralButtonId, View.OnClickListener neutralButtonListener) {
		this.neutralButtonId = neutralButtonId;
		this.neutralButtonListener = neutralButtonListener;
		return this;
	}

	/**
	 * Sets positive button listener
	 * 
	 * @param positiveButtonId
	 * @param positiveButtonListener
	 * @return
	 */
	public CustomAlertDialogBuilder setPositiveButton(int positiveButtonId, View.OnClickListener positiveButtonListener) {
		this.positiveButtonId = positiveButtonId;
		this.positiveButtonListener = positiveButtonListener;
		return this;
	}

	/**
	 * Sets negative button listener
	 * 
	 * @param negativeButtonId
	 * @param negativeButtonListener
	 * @return
	 */
	public CustomAlertDialogBuilder setNegativeButton(int negativeButtonId, View.OnClickListener negativeButtonListener) {
		this.negativeButtonId = negativeButtonId;
		this.negativeButtonListener = negativeButtonListener;
		return this;
	}

	/**
	 * Sets text to neutral button
	 * 
	 * @param textId
	 * @return
	 */
	public CustomAlertDialogBuilder setNeutralButtonText(int textId) {
		neutralButtonText = context.getResources().getString(textId);
		return this;
	}

	/**
	 * Sets text to positive button
	 * 
	 * @param textId
	 * @return
	 */
	public CustomAlertDialogBuilder setPositiveButtonText(int textId) {
		positiveButtonText = context.getResources().getString(textId);
		return this;
	}

	/**
	 * Sets text to negative button
	 * 
	 * @param textId
	 * @return
	 */
	public CustomAlertDialogBuilder setNegativeButtonText(int textId) {
		negativeButtonText = context.getResources().getString(textId);
		return this;
	}

	private void setButton(int buttonId, View.OnClickListener buttonListener, String buttonText) {
		// A button without a listener keeps its layout text and default behaviour; a button id
		// missing from the layout is silently skipped.
		if (buttonListener != null) {
			Button button = (Button) rootView.findViewById(buttonId);
			if (button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The caller's listener runs before the dialog is dismissed, so it can
						// still read views inside the dialog.
						buttonListener.onClick(v);
						dialog.dismiss();
					}
				});
				if (buttonText != null)
					button.setText(buttonText);
			}
		}

	}

	/**
	 * Sets custom layout to dialog
	 * 
	 * @param layoutId
	 * @return
	 */
	public CustomAlertDialogBuilder setLayout(int layoutId) {
		this.layoutId = layoutId;
		return this;
	}
}
