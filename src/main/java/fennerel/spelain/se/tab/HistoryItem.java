package fennerel.spelain.se.tab;

import android.content.Intent;

/**
 * One back-stack entry: the intent shown as a page and the absolute index of the tab that page
 * belongs to, so going back can restore both.
 */
public class HistoryItem  {
	private Intent intent;
	private int tabIndex;

	/**
	 * @return the intent
	 */
	public Intent getIntent() {
		return intent;
	}

	/**
	 * @param intent the intent to set
	 */
	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	
	/**
	 * @return the tabIndex
	 */
	public int getTabIndex() {
		return tabIndex;
	}

	/**
	 * @param index the tabIndex to set
	 */
	public void setTabIndex(int index) {
		this.tabIndex = index;
	}
	
	/**
	 * Constructor. 
	 * 
	 * @param ntent
	 *            intent of history page
	 * @param index
	 *            index of the tab the page belongs to
	 */
	public HistoryItem(Intent ntent, int index) {
		this.intent = ntent;
		this.tabIndex = index;
	}

}
