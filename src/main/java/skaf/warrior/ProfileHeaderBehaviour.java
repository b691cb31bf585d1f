/*
 * Each time CoordinatorLayout reports a change in the dependency view, the behaviour copies that
 * view's shown state onto the TextView and switches the window's system UI flags to match.
 */
package skaf.warrior;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

//Shows the header and hides the status bar while the dependency view is shown
public class ProfileHeaderBehaviour extends CoordinatorLayout.Behavior<TextView> {

    Activity act;

    public ProfileHeaderBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity or this cast throws at construction; the activity is
        // kept because its window is needed on every change.
        act = (Activity) context;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, TextView child, View dependency) {

        if(dependency.isShown()) {
            child.setVisibility(View.VISIBLE);
            act.getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        else {
            child.setVisibility(View.GONE);
            act.getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        // Returning false tells CoordinatorLayout that this method left the child's size and
        // position unchanged.
        return false;
    }
}
