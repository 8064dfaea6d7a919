package fennerel.spelain.se.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;

import fennerel.spelain.se.R;

/**
 * Shared by the login and account screens: the fields whose placeholder text has already been
 * cleared, and the look of their buttons.
 */
public abstract class AccountActivityBase extends PVRActivity {

	/** Fields that hold real input; a field not in here still shows its placeholder. */
	protected HashMap<View, Boolean> touched = new HashMap<View, Boolean>();

	protected void applyLoginButtonStyle(Button button) {
		button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_selector));
		button.setTextColor(Color.WHITE);
	}
}
