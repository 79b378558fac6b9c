/*
 * Abstract base activity that turns the user's choice of input source into either a result handed
 * back to the caller or a follow-up screen. Camera and QR camera always finish with RESULT_OK and
 * the source in the "recognition_mode" extra. The two picture sources do the same only when
 * currentMode is OTHER_APPLICATION; otherwise they open the image picker and record in qrMode
 * which kind of picture was asked for. Subclasses call the select* methods directly, and
 * showModeMenu routes the menu dialog's choice through the same private helpers after logging an
 * analytics event.
 */
package app.ixnovan.utsushite.copy.view;

import android.content.Intent;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.util.ImagePicker;
import app.ixnovan.utsushite.copy.view.menu.RecognitionTopMenuDialog;

public abstract class RecognitionActivity extends CommonActivity {

    /**
     * Starts as SINGLE_LINE. It decides whether picture choices are returned to the caller or
     * handled by the picker here. It is also passed to the history screen and to the menu dialog
     * as its source group.
     */
    protected AppLinks.LayoutMode currentMode = AppLinks.LayoutMode.SINGLE_LINE;
    /**
     * Written only just before the image picker opens: true on the QR picture path and false on
     * the plain one. It is not read in this class.
     */
    protected boolean qrMode;
    /**
     * Created on the first showModeMenu call and reused afterwards, so its listener is built only
     * once.
     */
    protected RecognitionTopMenuDialog modeMenu;

    /**
     * Resolves both string resource ids to text before sending them. The cast requires the
     * application object to be a MyApplication; any other application class throws
     * ClassCastException here.
     */
    private void trackEvent(int category, int action) {
        MyApplication application = (MyApplication) getApplication();
        application.getAnalytics().sendEvent(getString(category), getString(action));
    }

    /**
     * Does not open a camera itself. It only reports CAMERA to the activity that started this one
     * and closes.
     */
    private void finishWithCamera() {
        Intent i = new Intent();
        i.putExtra("recognition_mode", AppLinks.InputSource.CAMERA);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * With OTHER_APPLICATION, PICTURE goes back to the caller as a result. In every other mode
     * this activity stays open and launches the picker with qrMode cleared.
     */
    private void finishWithPicture() {
        if(currentMode == AppLinks.LayoutMode.OTHER_APPLICATION) {
            Intent i = new Intent();
            i.putExtra("recognition_mode", AppLinks.InputSource.PICTURE);
            setResult(RESULT_OK, i);
            finish();
        } else {
            qrMode = false;
            ImagePicker.startPicker(this, false);
        }
    }

    private void finishWithQrCamera() {
        Intent i = new Intent();
        i.putExtra("recognition_mode", AppLinks.InputSource.QR_CAMERA);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Mirrors finishWithPicture, but reports QR_PICTURE or sets qrMode to true before opening the
     * picker.
     */
    private void finishWithQrPicture() {
        if(currentMode == AppLinks.LayoutMode.OTHER_APPLICATION) {
            Intent i = new Intent();
            i.putExtra("recognition_mode", AppLinks.InputSource.QR_PICTURE);
            setResult(RESULT_OK, i);
            finish();
        } else {
            qrMode = true;
            ImagePicker.startPicker(this, false);
        }
    }

    /**
     * Opens history for a result with request code 202, passing the current layout mode under
     * "mode".
     */
    private void openHistory() {
        Intent i = new Intent(this, HistoryListActivity.class);
        i.putExtra("mode", currentMode);
        startActivityForResult(i, 202);
    }

    protected void selectPicture() {
        finishWithPicture();
    }

    protected void selectCamera() {
        finishWithCamera();
    }

    protected void selectQrCamera() {
        finishWithQrCamera();
    }

    /**
     * Only the history path logs an event here, using the menu category. The other select*
     * wrappers send nothing, while the dialog path below logs each choice under the button
     * category.
     */
    protected void selectHistory() {
        trackEvent(R.string.analytics_category_menu, R.string.analytics_action_menu_history);
        openHistory();
    }

    public AppLinks.LayoutMode getCurrentMode() {
        return currentMode;
    }

    /**
     * The tap is logged on every call, even when the dialog is already showing and nothing else
     * happens.
     */
    public void showModeMenu(AppLinks.InputSource initialMode) {
        trackEvent(R.string.analytics_category_button, R.string.analytics_action_button_recognition_mode);

        if(modeMenu == null) {
            modeMenu = RecognitionTopMenuDialog.newInstance(new RecognitionTopMenuDialog.RecognitionMenuListener() {
                @Override
                public void onModeChosen(AppLinks.InputSource mode) {
                    // Each case logs a distinct button action and then takes the same path as the
                    // matching select* method. Any other source value is ignored.
                    switch (mode) {
                        case CAMERA:
                            trackEvent(R.string.analytics_category_button, R.string.analytics_action_button_camera);
                            finishWithCamera();
                            break;
                        case PICTURE:
                            trackEvent(R.string.analytics_category_button, R.string.analytics_action_button_album);
                            finishWithPicture();
                            break;
                        case QR_CAMERA:
                            trackEvent(R.string.analytics_category_button, R.string.analytics_action_button_qr_camera);
                            finishWithQrCamera();
                            break;
                        case QR_PICTURE:
                            trackEvent(R.string.analytics_category_button, R.string.analytics_action_button_qr_album);
                            finishWithQrPicture();
                            break;
                        case HISTORY:
                            trackEvent(R.string.analytics_category_button, R.string.analytics_action_button_history);
                            openHistory();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        // The visibility check keeps the dialog from being shown twice. Source group and selection
        // are reapplied on each show, so a change to currentMode since the last show is picked up.
        if (!modeMenu.isVisible()) {
            modeMenu.setSourceGroup(currentMode);
            modeMenu.setSelectedMode(initialMode);
            modeMenu.show(getFragmentManager(), "test");
        }
    }

    protected void selectQrPicture() {
        finishWithQrPicture();
    }
}
