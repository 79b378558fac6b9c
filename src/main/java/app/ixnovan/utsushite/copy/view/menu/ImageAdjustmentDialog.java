/*
 * Shows a full-width dialog at the bottom of the screen with two sliders, zoom and rotation, only
 * one of which is visible at a time, and passes every change to an ImageAdjustmentListener. The
 * zoom bar maps progress 0..100 to a factor of 1.0..2.0, and the rotation bar maps 0..100 around a
 * centre of 50 to -45..45 degrees. updatePanels switches the side panels, icons, label colours and
 * arrow actions to the chosen mode. setResetVisible shows the reset label only while the visible
 * bar, or the angle the listener returns, is away from its neutral value. setZoomValue may run
 * before or after the view exists, because zoomProgress carries the value into onCreateView. Taps
 * on the labels, rotation arrows, reset and close, and the start of each bar drag, send an
 * analytics event.
 */
package app.ixnovan.utsushite.copy.view.menu;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.ExternalImageActivity;
import app.ixnovan.utsushite.copy.view.OverlapGuideView;
import app.ixnovan.utsushite.copy.view.QrExternalImageActivity;

/**
 * Dialog for adjusting the zoom and rotation of an image.
 */
public class ImageAdjustmentDialog extends DialogFragment {
    private static final String LOG_TAG = ImageAdjustmentDialog.class.getSimpleName();


    /**
     * Every use checks this for null first, so with no listener the bars and buttons only change
     * the dialog's own views.
     */
    private ImageAdjustmentListener listener = null;

    /**
     * Created in onCreateView. The zoom and rotation label clicks make exactly one of the two bars
     * visible, and reset and onResume act on whichever bar is visible.
     */
    private SeekBar rotationSeekBar;
    private SeekBar zoomSeekBar;

    /**
     * Root for every findViewById in updatePanels and setResetVisible, so those methods need
     * onCreateView to have run.
     */
    private RelativeLayout zoomRotationPanel;
    private RelativeLayout captureBar;

    private boolean zoomSelected = true;
    /**
     * Last zoom bar position in 0..100, equal to (zoom - 1) x 100. It is written by setZoomValue
     * and by the bar listener, and read when the bar is created and when deciding whether reset
     * shows.
     */
    private int zoomProgress = 0;

    /**
     * Set by setZoomValue so that the next zoom bar change pushes its new position onto the bar again.
     */
    private boolean zoomProgressPending = false;

    /**
     * The listener is stored on the instance and not in the empty arguments bundle, so a fragment
     * the system recreates starts with a null listener.
     */
    public static ImageAdjustmentDialog newInstance(ImageAdjustmentListener l){
        ImageAdjustmentDialog f = new ImageAdjustmentDialog();
        f.setListener(l);

        // Supply arguments as bundle.
        Bundle args = new Bundle();

        f.setArguments(args);

        return f;
    }

    /**
     * true shows the zoom panels with zoom-out and zoom-in icons that have no click action. false
     * shows the rotation panels and turns the side images into rotate buttons that step by -90 and
     * +90. Each lookup is null-checked, so a layout without one of these views is tolerated.
     */
    private void updatePanels(boolean isZoomSelected) {
        int visibleZoom = View.GONE;
        int visibleRotation = View.VISIBLE;
        if(isZoomSelected){
            visibleZoom = View.VISIBLE;
            visibleRotation = View.GONE;
        }
        RelativeLayout rotationLeftPanel = (RelativeLayout) zoomRotationPanel.findViewById(R.id.view_rotation_control_left);
        if(rotationLeftPanel != null){
            rotationLeftPanel.setVisibility(visibleRotation);
        }
        RelativeLayout rotationRightPanel = (RelativeLayout) zoomRotationPanel.findViewById(R.id.view_rotation_control_right);
        if(rotationRightPanel != null){
            rotationRightPanel.setVisibility(visibleRotation);
        }
        RelativeLayout rotationCenterPanel = (RelativeLayout) zoomRotationPanel.findViewById(R.id.view_rotation_control_center);
        if(rotationCenterPanel != null){
            rotationCenterPanel.setVisibility(visibleRotation);
        }
        RelativeLayout zoomLeftPanel = (RelativeLayout) zoomRotationPanel.findViewById(R.id.view_zoom_control_left);
        if(zoomLeftPanel != null){
            zoomLeftPanel.setVisibility(visibleZoom);
        }
        RelativeLayout zoomRightPanel = (RelativeLayout) zoomRotationPanel.findViewById(R.id.view_zoom_control_right);
        if(zoomRightPanel != null){
            zoomRightPanel.setVisibility(visibleZoom);
        }

        ImageView leftImage = (ImageView) zoomRotationPanel.findViewById(R.id.view_left_image);
        if(leftImage != null) {
            if (isZoomSelected) {
                leftImage.setImageResource(R.drawable.ic_panel_zoom_out);
                leftImage.setOnClickListener(null);
            } else {
                leftImage.setImageResource(R.drawable.ic_panel_rotation_left);
                leftImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication application = (MyApplication) ImageAdjustmentDialog.this.getActivity().getApplication();

                        application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment), getString(R.string.analytics_action_ajustment_rotation_left));

                        // The rotation is only applied when the host is one of these two
                        // activities; otherwise the tap only records the analytics event.
                        if ((ImageAdjustmentDialog.this.getActivity() instanceof ExternalImageActivity
                                || ImageAdjustmentDialog.this.getActivity() instanceof QrExternalImageActivity) && listener != null) {
                            // The listener returns the resulting angle. A value of 0 or 360 counts
                            // as neutral and hides reset, even if the rotation bar is off centre.
                            float rotation = listener.rotateLeft(-90.0f);
                            if (rotation == 0.0f || rotation == 360.0f) {
                                setResetVisible(false);
                            } else {
                                setResetVisible(true);
                            }
                        }
                    }
                });
            }
        }

        ImageView rightImage = (ImageView) zoomRotationPanel.findViewById(R.id.view_right_image);
        if(rightImage != null) {
            if (isZoomSelected) {
                rightImage.setImageResource(R.drawable.ic_panel_zoom_in);
                rightImage.setOnClickListener(null);
            } else {
                rightImage.setImageResource(R.drawable.ic_panel_rotation_right);
                rightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication application = (MyApplication) ImageAdjustmentDialog.this.getActivity().getApplication();

                        application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment), getString(R.string.analytics_action_ajustment_rotation_right));

                        if ((ImageAdjustmentDialog.this.getActivity() instanceof ExternalImageActivity
                                || ImageAdjustmentDialog.this.getActivity() instanceof QrExternalImageActivity) && listener != null) {
                            // Same as the left arrow with +90. For example, from an angle of 270
                            // the listener might report 360, which hides reset.
                            float rotation = listener.rotateRight(90.0f);
                            if (rotation == 0.0f || rotation == 360.0f) {
                                setResetVisible(false);
                            } else {
                                setResetVisible(true);
                            }
                        }
                    }
                });
            }
        }



        TextView zoomText = (TextView) zoomRotationPanel.findViewById(R.id.view_zoom_text);
        if(zoomText != null){
            if (isZoomSelected) {
                zoomText.setTextColor(ContextCompat.getColor(getActivity(), R.color.menu_panel_text_select));
            } else {
                zoomText.setTextColor(ContextCompat.getColor(getActivity(), R.color.menu_panel_text_not_select));
            }
        }

        TextView rotationText = (TextView) zoomRotationPanel.findViewById(R.id.view_rotation_text);
        if(rotationText != null){
            if (isZoomSelected) {
                rotationText.setTextColor(ContextCompat.getColor(getActivity(), R.color.menu_panel_text_not_select));
            } else {
                rotationText.setTextColor(ContextCompat.getColor(getActivity(), R.color.menu_panel_text_select));
            }
        }

        // Neutral positions are 0 on the zoom bar (factor 1.0) and 50 on the rotation bar (0
        // degrees).
        if(isZoomSelected){
            if(zoomSeekBar.getProgress() == 0){
                setResetVisible(false);
            } else {
                setResetVisible(true);
            }
        } else {
            if (rotationSeekBar.getProgress() == 50) {
                setResetVisible(false);
            } else {
                setResetVisible(true);
            }
        }

    }

    /**
     * Uses INVISIBLE instead of GONE, so the label keeps its space in the layout. Only resetText
     * is null-checked, so resetPanel must exist whenever resetText does.
     */
    private void setResetVisible(boolean isVisible){
        TextView resetText = (TextView) zoomRotationPanel.findViewById(R.id.view_reset_text);
        ImageView resetPanel = (ImageView) zoomRotationPanel.findViewById(R.id.view_reset_panel);

        if(resetText != null){
            if (isVisible) {
                resetText.setVisibility(View.VISIBLE);
                resetPanel.setVisibility(View.VISIBLE);
                // The background panel takes the label's size as its minimum. Before the label has
                // been laid out its width and height are 0.
                resetPanel.setMinimumWidth(resetText.getWidth());
                resetPanel.setMinimumHeight(resetText.getHeight());
            } else {
                resetText.setVisibility(View.INVISIBLE);
                resetPanel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Updates or initializes the zoom to apply.
     * @param value the current value of zoom to apply (1 is normal, 2 is two times etc.)
     */
    public void setZoomValue(float value) {
        // 1.5 gives round(0.5 x 100) = 50, 2.0 gives 100 and 1.0 gives 0. SeekBar clamps values
        // outside 0..max.
        zoomProgress = Math.round((value - 1)*100);

        // Before onCreateView the bar is null, and onCreateView applies the stored zoomProgress
        // when it creates the bar.
        if (zoomSeekBar != null) {
            zoomSeekBar.setProgress(zoomProgress);
        }
        // Makes the next onProgressChanged forward the zoom and set the bar's position again.
        zoomProgressPending = true;
    }

    public void setListener(ImageAdjustmentListener l){
        this.listener = l;
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.ControlMenuDialogTheme);
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Anchors the window to the bottom centre at full screen width and content height.
        dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){

        View rootView = inflater.inflate(R.layout.zoom_rotation_drawer, container, false);

        LanguageMenuListView listView =(LanguageMenuListView) rootView.findViewById(R.id.language_list);
        zoomRotationPanel = (RelativeLayout) rootView.findViewById(R.id.zoom_rotation_drawer);
        captureBar = (RelativeLayout) rootView.findViewById(R.id.view_ui_capture_bar);

        rotationSeekBar = (SeekBar) zoomRotationPanel.findViewById(R.id.view_rotation_control);
        if(rotationSeekBar != null){
            // Starts at 50, which is 0 degrees. It is set before the listener is attached, so no
            // setRotation call fires.
            rotationSeekBar.setProgress(50);
            rotationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    //pos -50..50
                    int pos = progress - 50;

                    //scale pos to the interval -45..45
                    float value = Math.round(pos*0.9f);
                    if(listener != null) {
                        // Reset hides only when the bar is centred and the listener also reports
                        // an angle of 0, so a turn made with the arrows keeps reset visible.
                        float rotation = listener.setRotation(value);

                        if(progress == 50 && rotation == 0.0f){
                            setResetVisible(false);
                        } else {
                            setResetVisible(true);
                        }
                    }
                }



                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                    MyApplication application = (MyApplication) ImageAdjustmentDialog.this.getActivity().getApplication();

                    application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment), getString(R.string.analytics_action_ajustment_rotation_bar));

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if(listener != null){
                        // Called once when the drag ends, after all the setRotation calls made
                        // while dragging.
                        listener.endRotationChange();
                    }
                }
            });

        }

        zoomSeekBar = (SeekBar) zoomRotationPanel.findViewById(R.id.view_zoom_control);
        if(zoomSeekBar != null) {
            // With a maximum of 100, progress 0..100 gives a zoom of 1.0..2.0. The restored
            // position is set before the listener is attached, so it does not call setZoom.
            zoomSeekBar.setMax(100);
            zoomSeekBar.setProgress(zoomProgress);
            zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 35 gives 1 + 35/100 = 1.35.
                    float value = 1 + (float)progress/100.0f;
                    Logger.debug(LOG_TAG, "onZoomProgressChanged:zoom[" + value + "]");

                    if(listener != null) {
                        // The flag is cleared before setProgress, so any change notification that
                        // call triggers takes the plain branch instead of looping.
                        if(zoomProgressPending) {
                            zoomProgressPending = false;
                            listener.setZoom(value);

                            // Forces to visually update the point
                            zoomSeekBar.setProgress(progress);
                        } else {
                            listener.setZoom(value);
                        }
                        // Only updated when a listener exists, so without one the reset check
                        // below uses the older value.
                        zoomProgress = progress;
                    }

                    if (zoomProgress != 0) {
                        setResetVisible(true);
                    } else {
                        setResetVisible(false);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                    MyApplication application = (MyApplication) ImageAdjustmentDialog.this.getActivity().getApplication();

                    application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment), getString(R.string.analytics_action_ajustment_zoom_bar));

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if(listener != null){
                        listener.endZoomChange();
                    }
                }
            });
        }

        // The dialog opens in zoom mode.
        updatePanels(true);

        TextView zoomText = (TextView) zoomRotationPanel.findViewById(R.id.view_zoom_text);
        zoomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication application = (MyApplication) ImageAdjustmentDialog.this.getActivity().getApplication();

                application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment), getString(R.string.analytics_action_ajustment_zoom));

                // Swapping bar visibility matters, because reset and onResume pick which value to
                // restore from the visible bar.
                rotationSeekBar.setVisibility(View.GONE);
                zoomSeekBar.setVisibility(View.VISIBLE);
                updatePanels(true);
                if (listener != null) {
                    listener.setGuideMode(OverlapGuideView.GuideMode.IMAGE_PANEL_ZOOM);
                }
            }
        });

        TextView rotationText = (TextView) zoomRotationPanel.findViewById(R.id.view_rotation_text);
        rotationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication application = (MyApplication) ImageAdjustmentDialog.this.getActivity().getApplication();

                application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment), getString(R.string.analytics_action_ajustment_rotation));

                rotationSeekBar.setVisibility(View.VISIBLE);
                zoomSeekBar.setVisibility(View.GONE);
                updatePanels(false);
                if(listener != null){
                    listener.setGuideMode(OverlapGuideView.GuideMode.IMAGE_PANEL_ROTATION);
                }
            }
        });

        TextView resetText = (TextView) zoomRotationPanel.findViewById(R.id.view_reset_text);
        resetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication application = (MyApplication) ImageAdjustmentDialog.this.getActivity().getApplication();

                application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment), getString(R.string.analytics_action_ajustment_reset));

                // Only the visible bar is reset. setProgress(50) triggers onProgressChanged, which
                // calls setRotation(0) before reset(false), but only if the position actually
                // changes.
                if(rotationSeekBar.getVisibility() == View.VISIBLE){
                    rotationSeekBar.setProgress(50);
                    if(listener != null){
                        listener.reset(false);
                    }
                } else if(zoomSeekBar.getVisibility() == View.VISIBLE){
                    // Moving the bar to 0 makes onProgressChanged call setZoom(1.0) before
                    // reset(true), again only if the position changes.
                    zoomSeekBar.setProgress(0);
                    if(listener != null){
                        listener.reset(true);
                    }
                }
                // Hidden explicitly, because a bar already at its neutral position fires no change
                // callback, for example rotation at 50 after an arrow turn.
                setResetVisible(false);

            }
        });

        TextView closeText = (TextView) zoomRotationPanel.findViewById(R.id.view_close_text);
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication application = (MyApplication) ImageAdjustmentDialog.this.getActivity().getApplication();

                application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment), getString(R.string.analytics_action_ajustment_close));

                // cancel() runs the dialog's cancel listener, if any, and then dismisses it.
                ImageAdjustmentDialog.this.getDialog().cancel();
            }
        });

        return rootView;
    }

    /**
     * Reset visibility is worked out again from the position of the bar shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Uses the visible bar's neutral position: 0 for zoom and 50 for rotation.
        if(zoomSeekBar.getVisibility() == View.VISIBLE ? zoomSeekBar.getProgress() == 0 : rotationSeekBar.getProgress() == 50){
            setResetVisible(false);
        } else {
            setResetVisible(true);
        }

    }

    @Override
    public void onStart(){

        super.onStart();

        if(getDialog() != null) {
            // Applies the same full-width, content-height size as onCreateDialog again, once the
            // dialog exists at start.
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * setRotation, rotateLeft and rotateRight return the resulting angle, which the dialog
     * compares with 0 (bar) or with 0 and 360 (arrows). setZoom receives 1.0..2.0, and reset gets
     * true for zoom and false for rotation.
     */
    public interface ImageAdjustmentListener {
        void setGuideMode(OverlapGuideView.GuideMode mode);
        void reset(boolean isZoom);
        float setRotation(float rotation);
        void setZoom(float zoom);
        float rotateRight(float value);
        float rotateLeft(float value);
        void endZoomChange();
        void endRotationChange();
    }

}
