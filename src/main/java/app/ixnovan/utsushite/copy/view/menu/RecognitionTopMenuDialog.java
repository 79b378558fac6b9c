/*
 * Shows a menu at the top left for choosing the input source: camera, QR camera, picture, QR
 * picture or history. After the dialog's content is attached, it marks the current source with a
 * check view, hides rows that do not apply to the layout mode, and binds the row clicks. Choosing
 * a source other than the current one reports it to the listener and cancels the dialog. Tapping
 * the current source does nothing, and history always reports. setSourceGroup and setSelectedMode
 * must be called before the dialog is shown, because onActivityCreated reads them once.
 */
package app.ixnovan.utsushite.copy.view.menu;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.R;

/**
 * Top menu dialog for choosing the input source.
 */
public class RecognitionTopMenuDialog extends DialogFragment {
    private static final String TAG = RecognitionTopMenuDialog.class.getSimpleName();

    public interface RecognitionMenuListener {
        public void onModeChosen(AppLinks.InputSource mode);
    }

    /**
     * Set only by newInstance. The click handlers call it without a null check.
     */
    private RecognitionMenuListener listener = null;

    /**
     * When null, or a mode other than the two checked in onActivityCreated, every row stays
     * visible.
     */
    private AppLinks.LayoutMode sourceGroup;
    private AppLinks.InputSource selectedMode = AppLinks.InputSource.CAMERA;

    public static RecognitionTopMenuDialog newInstance(RecognitionMenuListener l){
        RecognitionTopMenuDialog f = new RecognitionTopMenuDialog();
        f.listener = l;

        Bundle args = new Bundle();

        f.setArguments(args);

        return f;
    }

    /**
     * The camera check is the fallback, so CAMERA, HISTORY and any unmatched mode all mark the
     * camera row.
     */
    private void highlightSelected(Dialog dialog){
        View theView = dialog.findViewById(R.id.check_camera);
        switch(selectedMode) {
            case CAMERA:
                break;
            case QR_CAMERA:
                theView = dialog.findViewById(R.id.check_qr_camera);
                break;
            case PICTURE:
                theView = dialog.findViewById(R.id.check_picture);
                break;
            case QR_PICTURE:
                theView = dialog.findViewById(R.id.check_qr_picture);
                break;
            default:
                break;
        }
        theView.setVisibility(View.VISIBLE);
    }

    private void bindClicks(final Dialog dialog){
        // Tapping this area closes the menu without reporting a choice.
        dialog.findViewById(R.id.view_dummy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.text_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the source already selected does nothing and leaves the menu open. The
                // same rule applies to the next three rows.
                if(selectedMode != AppLinks.InputSource.CAMERA) {
                    listener.onModeChosen(AppLinks.InputSource.CAMERA);
                    dialog.cancel();
                }
            }
        });

        dialog.findViewById(R.id.text_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedMode != AppLinks.InputSource.PICTURE) {
                    listener.onModeChosen(AppLinks.InputSource.PICTURE);
                    dialog.cancel();
                }
            }
        });

        dialog.findViewById(R.id.text_qr_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedMode != AppLinks.InputSource.QR_CAMERA) {
                    listener.onModeChosen(AppLinks.InputSource.QR_CAMERA);
                    dialog.cancel();
                }
            }
        });

        dialog.findViewById(R.id.text_qr_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedMode != AppLinks.InputSource.QR_PICTURE) {
                    listener.onModeChosen(AppLinks.InputSource.QR_PICTURE);
                    dialog.cancel();
                }
            }
        });

        dialog.findViewById(R.id.text_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // History has no selected-mode guard, so it is reported on every tap.
                listener.onModeChosen(AppLinks.InputSource.HISTORY);
                dialog.cancel();
            }
        });
    }

    public void setSourceGroup(AppLinks.LayoutMode sourceGroup) {
        this.sourceGroup = sourceGroup;
    }

    public void setSelectedMode(AppLinks.InputSource selectedMode) {
        this.selectedMode = selectedMode;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        // DialogFragment attaches the view from onCreateView to the dialog during this super call,
        // so dialog.findViewById only finds the rows after it.
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        highlightSelected(dialog);

        // MUSHROOM keeps only the camera rows, and OTHER_APPLICATION keeps only the picture rows.
        // History is hidden in both cases.
        if(sourceGroup == AppLinks.LayoutMode.MUSHROOM){
            dialog.findViewById(R.id.top_menu_picture).setVisibility(View.GONE);
            dialog.findViewById(R.id.top_menu_qr_picture).setVisibility(View.GONE);
            dialog.findViewById(R.id.top_menu_history).setVisibility(View.GONE);
        } else if(sourceGroup == AppLinks.LayoutMode.OTHER_APPLICATION){
            dialog.findViewById(R.id.top_menu_camera).setVisibility(View.GONE);
            dialog.findViewById(R.id.top_menu_qr_camera).setVisibility(View.GONE);
            dialog.findViewById(R.id.top_menu_history).setVisibility(View.GONE);
        }

        // Clicks are bound even on hidden rows, but a GONE row cannot receive taps.
        bindClicks(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.RecognitionTopMenuDialogTheme);
        // Recreated by the system (rotation, process restore), the fragment has lost its
        // listener, so it closes rather than offer items that cannot answer.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Anchors the window to the top left of the screen.
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){

        View rootView = inflater.inflate(R.layout.recognition_top_menu, container, false);



        return rootView;
    }

}
