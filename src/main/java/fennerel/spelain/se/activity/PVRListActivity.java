/*
 * Generic base for list screens; adds nothing to PVRBaseActivity's behaviour.
 */
package fennerel.spelain.se.activity;

public abstract class PVRListActivity<T> extends PVRBaseActivity {
}
