package fennerel.spelain.se;

import android.app.Application;

/**
 * The application; instance() gives it to code that has no context of its own.
 */
public class PVRApplication extends Application {
	private static PVRApplication instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static PVRApplication instance() {
		return instance;
	}
}
