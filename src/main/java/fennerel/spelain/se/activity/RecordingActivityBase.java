/*
 * Base for list screens of ChannelPreviewItem rows, with a two-tab header, a sort dialog and an
 * edit mode that adds a delete footer. buildLayout runs the subclass's loadData on a worker
 * thread, then on the handler gives the list to listHelper and builds the views. Subclasses supply
 * the data, deletion, cancelling, tab wiring and sort-mode storage through the abstract methods,
 * and sortData orders the list by getSortMode. The intent's "editMode" extra is the flag that the
 * menu, the footer buttons and onUpdateViewCleanUp set and clear, and buildLayout reads it to
 * restore the footer.
 */
package fennerel.spelain.se.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.ChannelPreviewItem;
import fennerel.spelain.se.soap.ContentManager;

public abstract class RecordingActivityBase extends PVRListActivity<ChannelPreviewItem> {

    //sort 
    protected final static String SORT_MODE = "sort";
    /**
     * Name of the private preferences file where the chosen sort mode is saved under SORT_MODE.
     */
    protected final static String SETTINGS = "setings";
    
	/**
	 * The mode values equal the positions of the four choices in the sort dialog, so the chosen
	 * item index is stored and used directly as the mode.
	 */
	protected final static int SORT_ALPLHA_ASC_FULL_NAME  = 0; 	
	protected final static int SORT_ALPLHA_DESC_FULL_NAME  = 1;
	protected final static int SORT_DATE_ASC_FULL_NAME  = 2;
	protected final static int SORT_DATE_DESC_FULL_NAME  = 3;

	
	/**
	 * Starts null; a subclass must assign it before buildLayout's UI step runs, because that step
	 * uses it without a check.
	 */
	PVRListHelper<ChannelPreviewItem> listHelper = null;
	/**
	 * Created with the activity, so runnables posted here run on the thread that built the
	 * activity, which buildLayout relies on to touch views.
	 */
	Handler handler = new Handler();

	/**
	 * Non-null while the delete footer is in the layout; onMenuOpened uses it to keep the options
	 * menu closed.
	 */
	private LinearLayout footer = null;

    protected abstract CharSequence getDeleteAllConfirmMessage();

	protected abstract void onDelete(boolean deleteAll);

	public abstract CharSequence getDeleteConfirmMessage();

	protected abstract void onCancelEdit();

	protected abstract List<ChannelPreviewItem> loadData();

	public abstract int getSortMode();

	public abstract void setSortMode(int mode);

	protected abstract void subMenu(LinearLayout leftMenu, LinearLayout rightMenu, LinearLayout layout);

    @Override
    protected void onUpdateViewCleanUp() {
    	// Clearing edit mode before the refresh makes the rebuilt list start without the delete
    	// footer.
    	getIntent().putExtra("editMode", false);
    	super.onUpdateViewCleanUp();
    }
    
    public void notifyDataSetChanged() {
    	listHelper.getListAdapter().notifyDataSetChanged();
    }
	
    @Override
	public void buildHeader(LinearLayout header) {
		super.buildHeader(header);
		
		header.setVisibility(View.VISIBLE);

		LinearLayout submenuLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.sub_menu, null);
		submenuLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.addView(submenuLayout);

		LinearLayout btnPlanned = (LinearLayout) submenuLayout.findViewById(R.id.right);
		TextView txtPlanned = (TextView) submenuLayout.findViewById(R.id.rightText);
		txtPlanned.setTextColor(Color.WHITE);
		txtPlanned.setText(R.string.Planned);

		LinearLayout btnRecorded = (LinearLayout) submenuLayout.findViewById(R.id.left);
		TextView txtRecorded = (TextView) submenuLayout.findViewById(R.id.leftText);
		txtRecorded.setTextColor(Color.WHITE);
		txtRecorded.setText(R.string.Recorded);

		// The right tab, labelled Planned, is passed first and the left tab, labelled Recorded,
		// second; the subclass decides what each does.
		subMenu(btnPlanned, btnRecorded, submenuLayout);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	
	@Override
	public void buildLayout(final View mainView) {
		// Cleared before the rebuild so a footer from the old layout no longer blocks the options
		// menu.
		footer = null;
		showProgress(getString(R.string.request_progress));
        new Thread(){
        	public void run() {
	    		// loadData runs off the UI thread, so it may block but must not touch views.
	    		final List<ChannelPreviewItem> data = loadData(); 
				handler.post(new Runnable() {
					public void run() {
						listHelper.setData(data);

						RecordingActivityBase.super.buildLayout(mainView);
						listHelper.buildLayout(mainView);
						// The footer is restored only when edit mode is on and the list has items
						// to delete.
						if (getIntent().getBooleanExtra("editMode", false) && listHelper != null 
								&& listHelper.getListAdapter() != null && !listHelper.getListAdapter().isEmpty()) {
					    	addDeleteFooterMenu();		
				    	}
						hideProgress();
					}
				});
        	}
        }.start();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only for a non-empty list; otherwise it is left as it is and true
		// is still returned.
		if (listHelper != null && listHelper.getListAdapter() != null && ! listHelper.getListAdapter().isEmpty())
		{
			MenuInflater inflater = getMenuInflater();
			menu.clear();
			inflater.inflate(R.menu.menu, menu);
		}
        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuOpened( int featureId, Menu menu) {
		if( footer != null )
			return false;
		return super.onMenuOpened(featureId,menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        	case R.id.itemSort:
                final String[] items = {
                		getResources().getString(R.string.SORT_ALPLHA_ASC_FULL_NAME),
                		getResources().getString(R.string.SORT_ALPLHA_DESC_FULL_NAME),
                		getResources().getString(R.string.SORT_DATE_ASC_FULL_NAME),
                		getResources().getString(R.string.SORT_DATE_DESC_FULL_NAME)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                setCustomTitle(builder, getResources().getString(R.string.SORT_RECORDINGS_TITLE));
                
    	        // getSortMode serves as the checked dialog position, which works because each mode
    	        // equals its choice's index.
    	        builder.setSingleChoiceItems(getAdapter(items, getSortMode()), getSortMode(), new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int item) {
    	            	hideAlert();
    	            	setSortMode(item);
    	            	// Sorts the helper's list in place, then saves the choice in preferences
    	            	// so it persists; commit writes synchronously.
    	            	sortData(listHelper.listItems);
    	            	SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
			    		SharedPreferences.Editor editor = settings.edit();
			    		editor.putInt(SORT_MODE, item);
			    		editor.commit();
			    		
			    		HashMap<String, String> params = new HashMap<String, String>();
		    			params.put("Sort Type", items[item].toString());
		    			PVRBaseActivity.logEvent("Sort", params);	
			    		((RecordingActivityBase) listHelper.activity).listHelper.getListAdapter().notifyDataSetChanged();
    	            }
    	        });
    	        final AlertDialog alert = builder.create();
    	        show(alert);
    			return true;
            case R.id.itemEdit: {
            	// Edit mode is entered only when there are items; because onMenuOpened keeps the
            	// menu closed while a footer is shown, this item cannot add a second footer.
            	if( listHelper != null && listHelper.getListAdapter() != null && ! listHelper.getListAdapter().isEmpty() ) {
            		getIntent().putExtra("editMode", true);
            		addDeleteFooterMenu();
            		listHelper.getListAdapter().notifyDataSetChanged();
            	}
    			return true;
    		}
            default:
    			return false;
        }
    }
    
    protected void deleteFooterMenu(){
    	// Does nothing to the layout when no footer is shown.
    	LinearLayout center = (LinearLayout) listHelper.mainView.findViewById(R.id.Center);
    	if (footer != null) {
    		center.removeView(footer);
    		footer = null;
    	}
    }
    
    protected void addDeleteFooterMenu(){
    	// The footer is added to the Center view of listHelper's main view, so buildLayout must
    	// have run first.
    	LinearLayout center = (LinearLayout) listHelper.mainView.findViewById(R.id.Center);
    	footer = (LinearLayout) getLayoutInflater().inflate(R.layout.section_footer, null);
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    	footer.setLayoutParams(lp);
    	
    	Button deleteSelected = (Button) footer.findViewById(R.id.ButtonDelete);
    	deleteSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit mode is turned off and the rows are redrawn before the footer is removed;
				// deletion is then handed to onDelete with deleteAll false.
				getIntent().putExtra("editMode", false);
				((RecordingActivityBase) listHelper.activity).listHelper.getListAdapter().notifyDataSetChanged();
		    	deleteFooterMenu();
		    	onDelete(false);
			}
		});
    	
    	Button cancel = (Button) footer.findViewById(R.id.ButtonCancel);
    	cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves edit mode the same way as the delete button, but calls onCancelEdit
				// instead of deleting.
				getIntent().putExtra("editMode", false);
				((RecordingActivityBase) listHelper.activity).listHelper.getListAdapter().notifyDataSetChanged();
				deleteFooterMenu();
		    	onCancelEdit();
			}
		});
    	
    	center.addView(footer);
    }

    /**
     * Sorts data in place by the current mode and returns the same list; an unknown mode leaves
     * the order unchanged.
     */
    protected List<ChannelPreviewItem> sortData(List<ChannelPreviewItem> data) {
    	// Titles are compared with the shared Collator, so alphabetical order follows its locale
    	// rules rather than raw character codes.
    	final Collator collator = ContentManager.INSTANCE.getCollator();
    	
    	switch (getSortMode()) {
    		case SORT_ALPLHA_ASC_FULL_NAME:
    			Collections.sort(data, new Comparator<ChannelPreviewItem>() {
					@Override
					public int compare(ChannelPreviewItem object1, ChannelPreviewItem object2) {
						String name1 = object1.getTitle();
						String name2 = object2.getTitle();
						return collator.compare(name1, name2);
					}
				});
    			break;
    		case SORT_ALPLHA_DESC_FULL_NAME:
    			Collections.sort(data, new Comparator<ChannelPreviewItem>() {
    				@Override
					public int compare(ChannelPreviewItem object1, ChannelPreviewItem object2) {
    					String name1 = object1.getTitle();
						String name2 = object2.getTitle();
						// Negating the Collator result reverses the order, and equal titles still
						// compare as 0.
						return (-1) * collator.compare(name1, name2);
					}
				});
    			break;
    		case SORT_DATE_ASC_FULL_NAME:
    			Collections.sort(data, new Comparator<ChannelPreviewItem>() {
					@Override
					public int compare(ChannelPreviewItem object1, ChannelPreviewItem object2) {
						String date1 = object1.getStartDate();
						String date2 = object2.getStartDate();
						// Start dates are compared as plain strings, so the order is lexical; for
						// example "10" sorts before "9".
						return date1.compareTo(date2);
					}
    			});
    			break;
    		case SORT_DATE_DESC_FULL_NAME:
    			Collections.sort(data, new Comparator<ChannelPreviewItem>() {
					@Override
					public int compare(ChannelPreviewItem object1, ChannelPreviewItem object2) {
						String date1 = object1.getStartDate();
						String date2 = object2.getStartDate();
						return (-1) * date1.compareTo(date2);
					}
				});
    			break;
    		default:
    			break;
    	}
		return data;
    }
}
