/*
 * Shows a full-width bottom dialog with zoom and contrast seek bars, both ranging from 0 to 100,
 * and reports their changes and tab switches to a ZoomContrastListener. Only one bar shows at a
 * time: zoomSelected picks it, and updatePanelState redraws the tabs, icons and reset control to
 * match. Zoom rests at 0 and contrast at 50; the reset control appears when the shown bar leaves
 * its rest value, and clicking it puts the bar back. zoomProgress holds the zoom value across the
 * view's life, so setZoomProgress may be called before the view exists and the bar picks the value
 * up when it is built.
 */
package app.ixnovan.utsushite.copy.view.menu;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.OverlapGuideView;

/**
 * Zoom and Contrast Menu.
 */
public class ZoomContrastFragment extends DialogFragment {

  private static final String TAG = ZoomContrastFragment.class.getSimpleName();

  /**
   * Host callbacks, run from view listeners on the UI thread and only when a listener is set.
   */
  public interface ZoomContrastListener {

    /**
     * Receives the zoom value, 0 to 100, on every change, whether dragged or set in code.
     */
    public void onZoomChanged(int progress);

    public void onPanelModeChanged(OverlapGuideView.GuideMode panelGuideMode);

    public void onResetVisibilityChanged(boolean visible);

    /**
     * Receives the contrast value, 0 to 100, where 50 is neutral.
     */
    public void onContrastChanged(int progress);
  }

  /**
   * Set through newInstance or setListener; every callback site checks it for null, and the
   * progress callbacks update the reset control only when it is set.
   */
  private ZoomContrastListener listener = null;

  private AppPreferences viewSettings = null;

  private OverlapGuideView guideView;

  private RelativeLayout drawerLayout;

  private SeekBar contrastSeekBar;

  private SeekBar zoomSeekBar;

  /**
   * True while the zoom tab is active; it decides which controls updatePanelState shows.
   */
  private boolean zoomSelected = true;

  /**
   * Last zoom value set from outside or reported by the bar; it also seeds the bar when the view
   * is built.
   */
  private int zoomProgress = 0;

  /**
   * Set when setZoomProgress runs before any bar exists.
   */
  private boolean zoomProgressPending = false;

  public static ZoomContrastFragment newInstance(ZoomContrastListener listener) {
    ZoomContrastFragment fragment = new ZoomContrastFragment();
    fragment.setListener(listener);
    fragment.setArguments(new Bundle());
    return fragment;
  }

  /**
   * Uses INVISIBLE rather than GONE so the hidden reset control keeps its space and nothing around
   * it moves; the panel is changed only when the text view is found.
   */
  private void setResetVisible(boolean visible) {
    // visible or invisible
    TextView resetText = (TextView)drawerLayout.findViewById(R.id.view_reset_text);
    ImageView resetPanel = (ImageView)drawerLayout.findViewById(R.id.view_reset_panel);
    if (resetText != null) {
      if (visible) {
        resetText.setVisibility(View.VISIBLE);
        resetPanel.setVisibility(View.VISIBLE);
      } else {
        resetText.setVisibility(View.INVISIBLE);
        resetPanel.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Needs drawerLayout and both seek bars assigned, because the bars are read below without a null
   * check, so it may only run after setupZoomContrastDrawerLayout has looked them up.
   */
  private void updatePanelState() {
    // The contrast and zoom control groups always take opposite visibility, and GONE frees the
    // space for the other group.
    int contrastVisible = zoomSelected ? View.GONE : View.VISIBLE;
    int zoomVisible = zoomSelected ? View.VISIBLE : View.GONE;
    RelativeLayout contrastControlLeft = (RelativeLayout)drawerLayout
        .findViewById(R.id.view_contrast_control_left);
    if (contrastControlLeft != null) {
      contrastControlLeft.setVisibility(contrastVisible);
    }
    RelativeLayout contrastControlRight = (RelativeLayout)drawerLayout
        .findViewById(R.id.view_contrast_control_right);
    if (contrastControlRight != null) {
      contrastControlRight.setVisibility(contrastVisible);
    }
    RelativeLayout contrastControlCenter = (RelativeLayout)drawerLayout
        .findViewById(R.id.view_contrast_control_center);
    if (contrastControlCenter != null) {
      contrastControlCenter.setVisibility(contrastVisible);
    }
    RelativeLayout zoomControlLeft = (RelativeLayout)drawerLayout
        .findViewById(R.id.view_zoom_control_left);
    if (zoomControlLeft != null) {
      zoomControlLeft.setVisibility(zoomVisible);
    }
    RelativeLayout zoomControlRight = (RelativeLayout)drawerLayout
        .findViewById(R.id.view_zoom_control_right);
    if (zoomControlRight != null) {
      zoomControlRight.setVisibility(zoomVisible);
    }

    ImageView leftImage = (ImageView)drawerLayout.findViewById(R.id.view_left_image);
    if (leftImage != null) {
      if (zoomSelected) {
        leftImage.setImageResource(R.drawable.ic_panel_zoom_out);
      } else {
        leftImage.setImageResource(R.drawable.ic_panel_contrast_dark);
      }
    }

    ImageView rightImage = (ImageView)drawerLayout.findViewById(R.id.view_right_image);
    if (rightImage != null) {
      if (zoomSelected) {
        rightImage.setImageResource(R.drawable.ic_panel_zoom_in);
      } else {
        rightImage.setImageResource(R.drawable.ic_panel_contrast_bright);
      }
    }

    TextView zoomText = (TextView)drawerLayout.findViewById(R.id.view_zoom_text);
    if (zoomText != null) {
      if (zoomSelected) {
        zoomText.setTextColor(ContextCompat
            .getColor(getActivity(), R.color.menu_panel_text_select));
      } else {
        zoomText.setTextColor(ContextCompat
            .getColor(getActivity(), R.color.menu_panel_text_not_select));
      }
    }
    TextView contrastText = (TextView)drawerLayout.findViewById(R.id.view_contrast_text);
    if (contrastText != null) {
      if (zoomSelected) {
        contrastText.setTextColor(ContextCompat
            .getColor(getActivity(), R.color.menu_panel_text_not_select));
      } else {
        contrastText.setTextColor(ContextCompat
            .getColor(getActivity(), R.color.menu_panel_text_select));
      }
    }

    // The reset control shows when the active bar is away from rest: zoom 0 or contrast 50 hides
    // it, while contrast 70 or zoom 30 shows it.
    if (zoomSelected) {
      if (zoomSeekBar.getProgress() == 0) {
        setResetVisible(false);
      } else {
        setResetVisible(true);
      }
    } else {
      if (contrastSeekBar.getProgress() == 50) {
        setResetVisible(false);
      } else {
        setResetVisible(true);
      }
    }

  }

  /**
   * @return the zoomProgress
   */
  public int getZoomProgress() {
    return zoomProgress;
  }

  /**
   * @param zoomProgress the zoomProgress to set
   */
  public void setZoomProgress(int zoomProgress) {
    this.zoomProgress = zoomProgress;
    // If the view exists, setProgress fires the change callback here, so that change is reported
    // normally and the bar's next change is the user's own.
    if (zoomSeekBar != null) {
      zoomSeekBar.setProgress(zoomProgress);
    } else {
      // pending until a bar is created, which then takes this stored value
      zoomProgressPending = true;
    }
  }

  public void setListener(ZoomContrastListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set here so the style applies when onCreateDialog builds the dialog.
    setStyle(DialogFragment.STYLE_NORMAL, R.style.ControlMenuDialogTheme);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // Full screen width, with the height fitted to the content.
    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT);
    // A tap outside cancels the dialog.
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.zoom_contrast_drawer, container, false);
    guideView = (OverlapGuideView)view.findViewById(R.id.view_overlap_guide);

    // Assigns the bar and layout fields that setZoomProgress and updatePanelState rely on, so it
    // must run before the view is returned.
    setupZoomContrastDrawerLayout(view);

    return view;
  }

  private void setupZoomContrastDrawerLayout(View view) {
    drawerLayout = (RelativeLayout)view.findViewById(R.id.zoom_contrast_drawer);
    // Contrast
    contrastSeekBar = (SeekBar)drawerLayout.findViewById(R.id.view_contrast_control);
    if (contrastSeekBar != null) {
      // Progress is set before the listener is attached, so the neutral 50 fires no callback.
      contrastSeekBar.setMax(100);
      contrastSeekBar.setProgress(50);

      contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // do nothing

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          // One analytics event per drag start, not per value change.
          MyApplication application = ((MyApplication)getActivity().getApplication());
          application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment),
              getString(R.string.analytics_action_ajustment_contrast_bar));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // fromUser is not checked, so changes made in code, such as a reset to 50, are reported
          // to the listener like drags.
          Logger.debug(TAG, "Progress Changed contrast. progress=" + progress);
          if (listener != null) {
            listener.onContrastChanged(progress);
            // visible or invisible
            if (progress != 50) {
              setResetVisible(true);
            } else {
              setResetVisible(false);
            }
          }
        }
      });
    }

    // Zoom
    zoomSeekBar = (SeekBar)drawerLayout.findViewById(R.id.view_zoom_control);
    if (zoomSeekBar != null) {
      // Same 0 to 100 range as contrast, with 0 as the rest value.
      zoomSeekBar.setMax(100);
      // The progress is set before the listener is attached, so the initial value fires no
      // callback. The bar now shows the stored value, so no change is pending any more.
      zoomSeekBar.setProgress(zoomProgress);
      zoomProgressPending = false;

      zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // do nothing
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          MyApplication application = ((MyApplication)getActivity().getApplication());
          application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment),
              getString(R.string.analytics_action_ajustment_zoom_bar));

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          Logger.debug(TAG, "Progress Changed zoom. progress=" + progress);
          if (listener != null) {
            // While pending, the first change of any kind reports the stored value instead of the
            // new one and snaps the bar back to it. A bar is created with the stored value, which
            // clears the flag, so a drag after setZoomProgress is kept.
            if (zoomProgressPending) {
              zoomProgressPending = false;
              listener.onZoomChanged(zoomProgress);
              zoomSeekBar.setProgress(zoomProgress);
            } else {
              listener.onZoomChanged(progress);
              zoomProgress = progress;
            }
            // visible or invisible
            if (zoomProgress != 0) {
              setResetVisible(true);
            } else {
              setResetVisible(false);
            }
          }
        }
      });
    }

    // The panel always opens on the zoom tab, whichever tab was shown before the view was rebuilt.
    zoomSelected = true;
    updatePanelState();

    // Zoom tab
    ((TextView)drawerLayout.findViewById(R.id.view_zoom_text))
        .setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            MyApplication application = ((MyApplication)getActivity().getApplication());
            application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment),
                getString(R.string.analytics_action_ajustment_zoom));
            // Switching tabs changes only visibility; neither bar's value is reset or reported,
            // only the new guide mode.
            contrastSeekBar.setVisibility(View.GONE);
            zoomSeekBar.setVisibility(View.VISIBLE);
            zoomSelected = true;
            updatePanelState();
            if (listener != null) {
              listener.onPanelModeChanged(OverlapGuideView.GuideMode.CAMERA_PANEL_ZOOM);
            }
          }
        });

    // Contrast tab
    ((TextView)drawerLayout.findViewById(R.id.view_contrast_text))
        .setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            MyApplication application = ((MyApplication)getActivity().getApplication());
            application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment),
                getString(R.string.analytics_action_ajustment_contrast));
            // The contrast bar keeps whatever value it had, so the reset control reappears at once
            // if it is off 50.
            contrastSeekBar.setVisibility(View.VISIBLE);
            zoomSeekBar.setVisibility(View.GONE);
            zoomSelected = false;
            updatePanelState();
            if (listener != null) {
              listener.onPanelModeChanged(OverlapGuideView.GuideMode.CAMERA_PANEL_CONTRAST);
            }
          }
        });

    // Reset
    ((TextView)drawerLayout.findViewById(R.id.view_reset_text))
        .setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            // The bar to reset is chosen by visibility, checking contrast first. setProgress fires
            // the bar's change callback only when the value actually changes, which reports the
            // rest value and hides the reset control.
            if (contrastSeekBar.getVisibility() == View.VISIBLE) {
              contrastSeekBar.setProgress(50);
              if (listener != null) {
                // The host is told false after a contrast reset and true after a zoom reset.
                listener.onResetVisibilityChanged(false);
              }
            } else if (zoomSeekBar.getVisibility() == View.VISIBLE) {
              zoomSeekBar.setProgress(0);
              if (listener != null) {
                listener.onResetVisibilityChanged(true);
              }
            }
            MyApplication application = ((MyApplication)getActivity().getApplication());
            application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment),
                getString(R.string.analytics_action_ajustment_reset));
          }
        });

    // Close
    ((TextView)drawerLayout.findViewById(R.id.view_close_text))
        .setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            MyApplication application = ((MyApplication)getActivity().getApplication());
            application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment),
                getString(R.string.analytics_action_ajustment_close));
            // cancel rather than dismiss, so the close button ends the dialog the same way as a
            // tap outside.
            getDialog().cancel();
          }
        });

  }

  @Override
  public void onStart() {
    super.onStart();

    // getDialog is null when the fragment is not shown as a dialog. Otherwise the full-width
    // layout is set again here, after the content is attached, so the window still spans the
    // screen when shown.
    if (getDialog() != null) {
      getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.WRAP_CONTENT);
    }
  }

}
