/*
 * Base for fragments with a scroll guide message view, keeping that view's visibility in step with
 * a stored preference. updateGuideVisibility only copies the preference onto a given root view.
 * toggleGuideMessage flips both the view and the stored value, then calls setupMainMenu(false) on
 * the host CommonActivity. A missing guide view is logged and otherwise ignored.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Fragment;
import android.view.View;

import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;

public abstract class GuideFragment extends Fragment {
    private static final String TAG = GuideFragment.class.getSimpleName();

    public void updateGuideVisibility(View rootView) {
        final View view = rootView.findViewById(R.id.view_guide_message);
        if(view == null) {
            Logger.warn(TAG, "scroll guide is null");
        } else {
            AppPreferences pref = new AppPreferences(getActivity());
            if(pref.isShownScrollGuide()) {
                view.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the guide's layout space, so hiding it does not shift the other
                // views.
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void toggleGuideMessage() {
        // getView() is null until the view exists, so this must run after onCreateView.
        final View view = getView().findViewById(R.id.view_guide_message);
        if(view == null) {
            Logger.warn(TAG, "scroll guide is null");
        } else {
            AppPreferences pref = new AppPreferences(getActivity());
            if(pref.isShownScrollGuide()) {
                view.setVisibility(View.INVISIBLE);
                pref.setShownScrollGuide(false);
            } else {
                view.setVisibility(View.VISIBLE);
                pref.setShownScrollGuide(true);
            }
            ((CommonActivity) getActivity()).setupMainMenu(false);
        }
    }
}
