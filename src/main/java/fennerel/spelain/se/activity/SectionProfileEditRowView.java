/*
 * Turns a profile row into an editing entry: it keeps the parent's title and selection styling but
 * shows an arrow icon. A click opens the account screen for that user instead of switching to the
 * user.
 */
package fennerel.spelain.se.activity;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.User;

public class SectionProfileEditRowView extends SectionProfileRowView {

    public SectionProfileEditRowView(View row, Object item, PVRActivity listActivity) {
        super(row, item, listActivity);
    }

    @Override
    protected void updateView() {
        super.updateView();
        // Replaces the radio on/off image that the parent just set.
        getStatusImage().setBackgroundDrawable(listActivity.getResources().getDrawable(R.drawable.arrow));
        final User user = (User) item;
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // Setting a new click listener replaces the parent's listener, so clicking edits the user
        // rather than logging in as that user.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(getPreviewActivity() != null) {
                    Intent intent = new Intent(listActivity, getPreviewActivity());
                    intent.putExtra("user", String.valueOf(user.getName()));
                    // Forwards the caller's "topSpace" extra, which is 0 when it is absent. The
                    // account screen is started with request code 1.
                    intent.putExtra("topSpace",listActivity.getIntent().getIntExtra("topSpace", 0));
                    listActivity.startActivityForResult(intent, 1);
                }
            }
        });
    }

    @Override
    protected Class<?> getPreviewActivity() {
        return NewAccountActivity.class;
    }
}
