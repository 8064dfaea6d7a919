/*
 * Builds option screens as blocks of two-column table rows. beginBlock inflates a fresh table
 * section, addRow appends clickable rows with delimiter lines between them, and endBlock adds the
 * section to the options layout. For each block the order is beginBlock, then addRow, then
 * endBlock, with setOptionsLayout called before the first endBlock.
 */
package fennerel.spelain.se.activity;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fennerel.spelain.se.R;

public class PVROptionBaseActivity extends PVRBaseActivity {

	private LinearLayout tableViewLayout = null;
	private LinearLayout options = null;
	/**
	 * Counts the rows in the current block; beginBlock resets it, and addRow uses it to decide
	 * whether a delimiter goes first.
	 */
	private int rowCount = 0;

	public void setOptionsLayout(LinearLayout options) {
		this.options = options;
	}

	protected void beginBlock() {
		tableViewLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.section_table, null);
		rowCount = 0;
	}

	protected void endBlock() {
		options.addView(tableViewLayout);
	}

	protected void addRow(String col1, String col2, Class<?> activityClass) {
		// Clicking the row passes an intent for activityClass to
		// TabsActivity.INSTANCE.updateViewSpec instead of starting that activity here.
		addRow(col1, col2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), activityClass);
				TabsActivity.INSTANCE.updateViewSpec(intent);
			}
		});
	}

	protected void addRow(String col1, String col2,
			View.OnClickListener listener) {
		getLayoutInflater();
		TableLayout tableView = (TableLayout) tableViewLayout
				.findViewById(R.id.NoteTableLayout);
		// If it is not first row then add delimiter line
		if (rowCount != 0) {
			View lineInTable = getLayoutInflater().inflate(
					R.layout.section_table_delimiter, null);
			tableView.addView(lineInTable);
		}

		// Add new row into table
		TableRow tableRow = (TableRow) getLayoutInflater().inflate(
				R.layout.section_table_label_row, null);
		tableRow.setLayoutParams(new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView textView = (TextView) tableRow.findViewById(R.id.col1Text);
		textView.setText(col1);
		textView = (TextView) tableRow.findViewById(R.id.col2Text);
		textView.setText(col2);
		tableRow.setOnClickListener(listener);
		tableView.addView(tableRow);
		rowCount++;
	}
}
