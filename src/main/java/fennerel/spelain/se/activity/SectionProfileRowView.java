/*
 * Binds one stored user profile in a profile list: it shows the user's title, marks the currently
 * active user with a radio-on image, and switches the active user on click. A click copies the
 * profile's name and password into ContentManager's current user. It then reports result 1 and
 * closes the hosting activity. The edit subclass reuses this binding and then replaces the icon
 * and the click action.
 */
package fennerel.spelain.se.activity;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.ChannelPreviewItem;
import fennerel.spelain.se.model.User;
import fennerel.spelain.se.soap.ContentManager;

public class SectionProfileRowView extends PVRListRowViewBase {
    protected TextView profileTextView;
    protected ImageView statusImageView;

    public SectionProfileRowView(View row, Object item, PVRActivity listActivity) {
        super(row, item, listActivity);
    }

    protected void updateView() {
        final User user = (User) item;
        // The item must be a User; any other item type fails at this cast.
        getProfileTextView().setText(user.getTitle());
        getProfileTextView().setTextColor(Color.BLACK);
        // Returning false leaves every touch unhandled here, so the click listener below still
        // receives the tap.
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    // The current user object is changed in place and rememberMe is called after
                    // name and password are set, so it sees the new credentials.
                    ContentManager.INSTANCE.getCurrentUser().setName(user.getName());
                    ContentManager.INSTANCE.getCurrentUser().setPassword(user.getPassword());
                    ContentManager.INSTANCE.getCurrentUser().rememberMe();
                    // Result code 1 tells the caller that the active user changed before the list
                    // closes.
                    listActivity.setResult(1);
                    listActivity.finish();
            }
        });
        row.setBackgroundDrawable(listActivity.getResources().getDrawable(R.drawable.account_list_selector));
        // A null current name means no active user, and every row then shows radio-off. Otherwise
        // only the profile with an equal name is marked on.
        if (ContentManager.INSTANCE.getCurrentUser().getName() != null && user.getName().equals(ContentManager.INSTANCE.getCurrentUser().getName().toString())) {
            getStatusImage().setBackgroundDrawable(listActivity.getResources().getDrawable(R.drawable.radiobtnon));
        } else {
            getStatusImage().setBackgroundDrawable(listActivity.getResources().getDrawable(R.drawable.radiobtnoff));
        }
    }

    /**
     * Profiles carry no programme previews, so the shared channel hook does nothing here.
     */
    protected void syncUpdateView(Channel channel, ArrayList<? extends ChannelPreviewItem> items) {
    }

    protected Class<?> getPreviewActivity() {
        return NewAccountActivity.class;
    }

    public TextView getProfileTextView(){
        if (profileTextView == null) {
            profileTextView = (TextView) row.findViewById(R.id.ProfileTextView);
        }
        return profileTextView;
    }

    public ImageView getStatusImage() {
        if (statusImageView == null) {
            statusImageView = (ImageView) row.findViewById(R.id.statusCheck);
        }
        return statusImageView;
    }
}
