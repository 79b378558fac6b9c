/*
 * Shows one piece of recognized text, lets the user copy, share or edit it, and can pop up and
 * save the source picture. A factory method packs arguments into a Bundle. onCreateView then looks
 * up the history entry, inflates the layout and wires the buttons. onActivityCreated, which runs
 * after it, chooses the text to show from saved state, the history entry, the explicit text or a
 * word of the report. The shared fields (textView, report, history, historyMode, popupWindow) are
 * filled in that order, so the click handlers and public accessors only work once the view exists.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.history.HistoryItem;
import app.ixnovan.utsushite.copy.history.HistoryManager;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.util.ClipboardHelper;
import app.ixnovan.utsushite.copy.util.FileCopier;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.menu.ShareMenuFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds the text view and the state read from arguments, so the button handlers and the hosting
 * activity can reach the current text, report and history entry.
 */
public class TextReaderFragment extends Fragment {

    private static final String TAG = TextReaderFragment.class.getSimpleName();

    /**
     * Created in onCreateView; setText, getText, saveText and onSaveInstanceState all read it, so
     * they fail if called before the view exists.
     */
    private TextView textView;
    private RecognizeReport report;
    private int index;

    /**
     * Keeps the argument text only; the text restored from saved state goes to a local variable in
     * onActivityCreated, not here.
     */
    private String text = null;
    /**
     * Read twice: onCreateView defaults it to 0, then onActivityCreated overwrites it with a
     * default of -1, so after both run a missing key gives -1.
     */
    private int requestCode;
    private boolean historyMode;
    private int historyId = -1;
    /**
     * Loaded in onCreateView from historyId; null when no entry matches, which hides the picture
     * button in history mode.
     */
    private HistoryItem history;
    /**
     * Holds the most recently opened picture popup; the close and save handlers check this field,
     * so a new click replaces it.
     */
    private PopupWindow popupWindow;

    /**
     * 認識結果とテキストをテキスト結果画面に表示する場合
     *
     * @param report      認識結果
     * @param text        テキスト
     * @param function    呼び出し元の機能
     * @param requestCode リクエストコード
     * @param historyId   履歴ID
     * @return fragment
     */
    public static TextReaderFragment newInstance(RecognizeReport report,String text,int function,int requestCode,int historyId) {
        // The keys written here must match those read in onCreateView and onActivityCreated;
        // history_mode false makes onActivityCreated use the explicit text or the report instead
        // of the stored entry.
        TextReaderFragment fragment = new TextReaderFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("report", report);
        bundle.putString("text", text);
        bundle.putInt("PARAM_KEY_FROM_FUNCTION", function);
        bundle.putInt("PARAM_KEY_FROM_REQUEST_CODE", requestCode);
        bundle.putInt("historyId", historyId);
        bundle.putBoolean("history_mode",false);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * テキストをテキスト結果画面に表示する場合
     *
     * @param text      テキスト
     * @param function  呼び出し元の機能
     * @param historyId 履歴ID
     * @return fragment
     */
    public static TextReaderFragment newTextInstance(String text,int function,int historyId) {
        // No report or request code is stored, so onActivityCreated gets a null report and a
        // request code of -1, and the text is always what is shown.
        TextReaderFragment fragment = new TextReaderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        bundle.putInt("PARAM_KEY_FROM_FUNCTION", function);
        bundle.putInt("historyId", historyId);
        bundle.putBoolean("history_mode", false);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 履歴用
     * @param historyId 履歴ID
     * @return fragment
     */
    public static TextReaderFragment newHistoryInstance(int historyId) {
        // Only the id and history_mode true are stored; the text then comes from the entry that
        // onCreateView looks up.
        TextReaderFragment fragment = new TextReaderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("historyId", historyId);
        bundle.putBoolean("history_mode", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Android re-creates fragments through this no-argument constructor, so all inputs must travel
     * through setArguments as the factories do.
     */
    public TextReaderFragment() {
    }



    public void saveText(){
        // Writes the currently shown text, including any edits, into the history entry with
        // historyId; with the -1 default the update targets id -1.
        HistoryManager historyManager = new HistoryManager(getActivity());
            //編集したテキストを保存
            historyManager.updateText(historyId,textView.getText().toString());
    }

    public void setText(String text){
        // Needs onCreateView to have run, since textView is null before that.
        textView.setText(text);
    }
    public String getText(){
        // Handlers call this at click time, so copy, share and edit always use what is on screen
        // right now.
        return textView.getText().toString();
    }

    public RecognizeReport getReport() {
        return report;
    }

    protected void showOverlapGuide() {
        // Needs a view with this id in the activity's layout; the cast fails if it is some other
        // view type.
        OverlapGuideView overlapGuideView = (OverlapGuideView) getActivity().findViewById(R.id.view_overlap_guide);

        // ガイド内にクリップを表示する
        overlapGuideView.setupWithClip(OverlapGuideView.GuideMode.RECOGNIZE_RESULT_FIRST,
                getView().getWidth(), getView().getHeight(), null, 0, 0);
        // アナリティクスのハンドリング
        overlapGuideView.setListener(new OverlapGuideView.Listener() {
            @Override
            public void onAnalyticsEvent(String category, String action) {
                ((MyApplication) getActivity().getApplication()).getAnalytics().sendEvent(category, action);
            }
        });
        overlapGuideView.setVisibility(View.VISIBLE);
        overlapGuideView.refresh();
    }

    /**
     * Runs after onCreateView, so textView and history are already set here. History mode uses the
     * entry's text, or the text saved before a re-creation. Otherwise an explicit text beats the
     * report, and the report gives the word at index.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.verbose(TAG, "onActivityCreated is called. savedInstanceState=" + savedInstanceState);

        // create fragment mode
        String text = getArguments().getString("text");
        // The field gets the argument text before the saved-state check, so this.text never holds
        // restored text.
        this.text = text;
        report = getArguments().getParcelable("report");
        // Defaults to 0 when the arguments have no index, so the report's first word is used.
        index = getArguments().getInt("index", 0);
        requestCode = getArguments().getInt("PARAM_KEY_FROM_REQUEST_CODE",-1);
        historyMode = getArguments().getBoolean("history_mode", false);
        historyId = getArguments().getInt("historyId", -1);
        getArguments().getInt("PARAM_KEY_FROM_FUNCTION");

        // Saved state wins over the arguments. onSaveInstanceState stores the shown text, and report
        // and index when a report exists. A missing text falls back to the argument text. A missing
        // report becomes null.
        if (savedInstanceState != null) {
            // re-create mode
            text = savedInstanceState.getString("text", text);
            report = savedInstanceState.getParcelable("report");
            index = savedInstanceState.getInt("index", index);
        }
        if(historyMode){
            if(history != null) {
                //履歴のテキストをセット
                Logger.info(TAG,"\u5c65\u6b74\u30e2\u30fc\u30c9: " + history.getText());
                textView.setText(text != null ? text : history.getText());

            }else {
                textView.setText("");
            }
        }else {
            if (text != null && textView != null) {
                Logger.info(TAG,"SingleText\u30e2\u30fc\u30c9: " + text);
                // show one text only
                textView.setText(text);
            } else if (report != null && textView != null) {
                // An index at or past the word count shows empty text; for example, index 3 with 3
                // words goes to the else branch.
                if (index < report.getWords().size()) {
                    text = report.getWord(index).getText();
                    //テキストをセット
                    Logger.info(TAG,"Document\u30e2\u30fc\u30c9: " + text);
                    textView.setText(text);
                } else {
                    Logger.info(TAG,"Document\u30e2\u30fc\u30c9: EMPTY");
                    textView.setText("");
                }
            } else {
                textView.setText("");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreateView is called. savedInstanceState=" + savedInstanceState);

        //履歴ID(-1)で初期化
        Bundle args = getArguments();
        // Read here, not only in onActivityCreated, because onCreateView runs first and needs the
        // id to load the entry below.
        historyId = args.getInt("historyId",-1);
        historyMode = args.getBoolean("history_mode",false);

        //ID番号からhistoryを取得
        final HistoryManager historyManager = new HistoryManager(getActivity());
        // Called even when no id was given, with -1; the logs below record whether an entry came
        // back.
        history = historyManager.findHistoryById(historyId);

        if (history != null){
            Logger.info(TAG, "History found. history id:" + historyId);
        }else{
            Logger.warn(TAG, "History not found. history id:" + historyId);
        }

        final MyApplication app = ((MyApplication) getActivity().getApplication());
        // Only on first creation; a re-created fragment has saved state and does not send the
        // screen view again.
        if (savedInstanceState == null) {
            app.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_album_recognize));
        }
        final View v = inflater.inflate(R.layout.fragment_text_reader, container, false);
        textView = (TextView) v.findViewById(R.id.view_text_reader);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getAnalytics().sendEvent(getString(R.string.analytics_category_edit),getString(R.string.analytics_action_edit_text));
                //テキスト部分をタップしたら編集画面に移動。
                String text = getText();

                Intent intent = new Intent(getActivity(),TextEditorActivity.class);
                intent.putExtra("text", text);
                intent.putExtra("PARAM_KEY_FROM_FUNCTION",getArguments().getInt("PARAM_KEY_FROM_FUNCTION"));
                // Started from the activity, so the result with request code 99 goes to the
                // activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent,99);
            }
        });


        TextView btnPicture = (TextView) v.findViewById(R.id.text_display_picture);

        // Overwritten later by onActivityCreated, which reads the same key with a -1 default.
        requestCode = getArguments().getInt("PARAM_KEY_FROM_REQUEST_CODE");


        // 履歴モードの場合、写真が無い場合は非表示
        if (historyMode && (!historyMode || history == null)) {
            btnPicture.setVisibility(View.GONE);
        } else {
            btnPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    app.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
                            getString(R.string.analytics_action_result_show_image));
                    Bitmap bitmap = null;
                    int popupHeight = 0;
                    int popupWidth = 0;

                    boolean rotation = false;

                    // 開く画像が縦向きか横向きかを判定し、縦横入れ替えが必要なら入れ替える
                    RelativeLayout popupLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.popup_dispaly_picture, null);
                    final ImageView displayPictureDialog = (ImageView) popupLayout.findViewById(R.id.view_display_picture_dialog);


                    if (historyMode) {
                        // history is non-null here, because in history mode the button is only
                        // wired when an entry was found.
                        bitmap = new HistoryManager(getActivity()).loadPicture(history);
                        // A ROTATION_0 picture is turned 90 degrees, so its bitmap height becomes
                        // the shown width.
                        if (history.getPictureOrientation() == Surface.ROTATION_0) {
                            rotation = true;
                            popupWidth = bitmap.getHeight();
                            popupHeight = bitmap.getWidth();

                        } else {
                            popupWidth = bitmap.getWidth();
                            popupHeight = bitmap.getHeight();
                        }
                    } else {
                        if (report != null && report.getText()!=null) {
                            // report.getText() is decoded as an image file path; a report without
                            // it leaves bitmap null and the sizes at 0.
                            bitmap = BitmapFactory.decodeFile(report.getText());
                            // A flagged report is shown turned 90 degrees, so width and height
                            // swap just as in the history branch.
                            if (report.isFlagged()) {
                                rotation = true;
                                popupWidth = bitmap.getHeight();
                                popupHeight = bitmap.getWidth();

                            } else {
                                popupWidth = bitmap.getWidth();
                                popupHeight = bitmap.getHeight();
                            }
                        } else {
                            Logger.warn(TAG, "Bitmap not found.");
                        }
                    }


                    // Stays 1.0 when no bitmap loaded, so the popup below is sized 0 by 0.
                    float scale = 1.0f;


                    if (bitmap != null) {
                        Resources resources = getActivity().getResources();
                        // Takes the smaller of the two ratios so the picture fits the dialog box
                        // and keeps its aspect. For example, a 800x1000 box and a shown size of
                        // 2000x1500 give min(0.4, 0.667) = 0.4, so the popup is 800x600.
                        scale = Math.min((float)resources.getDimensionPixelSize(R.dimen.display_picture_dialog_width) / (float) popupWidth,
                                (float)resources.getDimensionPixelSize(R.dimen.display_picture_dialog_height) / (float) popupHeight);
                        Matrix m = new Matrix();
                        m.postScale(scale, scale);

                        if (rotation) {
                            // Rotates about the bitmap center; createBitmap sizes its result to
                            // the bounds of the transformed rectangle, so the result is the scaled
                            // shown size. A 1500x2000 bitmap with scale 0.4 and rotation gives
                            // 800x600.
                            m.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
                            m.postRotate(90);
                            m.postTranslate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                        }

                        // The filter flag smooths the downscale; the original bitmap is not
                        // recycled here.
                        final Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

                        displayPictureDialog.setImageBitmap(resizeBitmap);
                        displayPictureDialog.invalidate();
                        displayPictureDialog.setVisibility(View.VISIBLE);
                        Logger.debug(TAG, "popupWidth[" + popupWidth + "] popupHeight[" + popupHeight + "]");
                        Logger.debug(TAG, "display_picture_dialog_width[" + resources.getDimensionPixelSize(R.dimen.display_picture_dialog_width) + "] display_picture_dialog_height[" + resources.getDimensionPixelSize(R.dimen.display_picture_dialog_height) + "]");
                        Logger.debug(TAG, "scale[" + scale + "]");

                        Logger.debug(TAG, "resizeBitmap.width[" + resizeBitmap.getWidth() + "] resizeBitmap.height[" + resizeBitmap.getHeight() + "]");
                    }

                    // A new popup and layout are built on every click, and the field then points
                    // at the latest one.
                    popupWindow = new PopupWindow(getActivity());
                    popupWindow.setWindowLayoutMode( LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);

                    // レイアウトをViewとして読み込む
                    popupWindow.setContentView(popupLayout);

                    GradientDrawable gd = new GradientDrawable();
                    gd.mutate();
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setCornerRadius(5);
                    gd.setColor(Color.parseColor("#FFFFFF"));
                    popupWindow.setBackgroundDrawable(gd);
                    // With a background drawable set, outside-touchable and focusable let a touch
                    // outside the popup or the back key close it.
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    // The popup is the scaled shown size.
                    popupWindow.setWindowLayoutMode((int) (popupWidth * scale), (int) (popupHeight*scale));
                    // The int cast truncates, so 799.6 pixels becomes 799.
                    popupWindow.setWidth((int) (popupWidth * scale));
                    popupWindow.setHeight((int) (popupHeight * scale));
                    // 画面中央に表示
                    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

                    //「閉じる」ボタンの処理
                    popupLayout.findViewById(R.id.view_close_text).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            app.getAnalytics().sendEvent(getString(R.string.analytics_category_show_image),
                                    getString(R.string.analytics_action_button_close));
                            if (popupWindow.isShowing()) {
                                popupWindow.dismiss();
                            }


                        }
                    });
                    //「保存」ボタンの処理
                    popupLayout.findViewById(R.id.view_save_text).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            app.getAnalytics().sendEvent(getString(R.string.analytics_category_show_image),
                                    getString(R.string.analytics_action_result_save_image));
                            // Only saves while this popup is still showing.
                            if (popupWindow.isShowing()) {

                                Bitmap bitmap = null;
                                File saveFile = null;
                                if (historyMode) {

                                    // History images are copied byte for byte from the history
                                    // image folder into the public DCIM folder under the same file
                                    // name.
                                    File filePath = new File(historyManager.getImageDir(), history.getImageFileName());

                                    bitmap = BitmapFactory.decodeFile(filePath.getPath());
                                    saveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + new File(history.getImageFileName()));

                                    FileInputStream inputStream = null;

                                    try {
                                        inputStream = new FileInputStream(filePath);
                                        FileCopier.copyStreamToFile(inputStream, saveFile.getAbsolutePath());
                                    } catch (Exception e) {
                                        Logger.error(TAG, "save picture failed.", e);
                                        // On failure it returns early, so there is no media scan
                                        // and no toast.
                                        return;
                                    } finally {
                                        if (inputStream != null) {
                                            try {
                                                inputStream.close();
                                            } catch (IOException e) {
                                            }
                                        }

                                    }
                                } else {
                                    // For a report the picture is re-encoded as JPEG at quality
                                    // 100 into DCIM under the source file's name, overwriting any
                                    // file with that name.
                                    bitmap = BitmapFactory.decodeFile(report.getText());
                                    saveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + new File(report.getText()).getName());

                                    FileOutputStream fileOutputStream = null;
                                    try {
                                        fileOutputStream = new FileOutputStream(saveFile, false);
                                        // Applies the same 90-degree turn the popup used, so the
                                        // saved file matches what was shown.
                                        if (report.isFlagged()) {
                                            // フラグが立っている画像は90度回転して保存する
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(90);
                                            Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
                                                    .compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                        } else {
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                        }
                                        fileOutputStream.flush();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // As in the history branch, a failure skips the scan and
                                        // the toast.
                                        return;
                                    } finally {
                                        if (fileOutputStream != null) {
                                            try {
                                                fileOutputStream.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                        if (bitmap != null) {
                                            // Recycles only the decoded source bitmap; it is not
                                            // used again after the save.
                                            bitmap.recycle();
                                        }
                                    }
                                }



                                String[] paths = {saveFile.getAbsolutePath()};
                                String[] mimeTypes = { "image/jpeg" };
                                // Registers the new file with the media store so the gallery can
                                // find it; the completion callback does nothing.
                                MediaScannerConnection.scanFile(getActivity(), paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String s, Uri uri) {
                                    }
                                });

                                // Reached only when the chosen branch did not return early.
                                Toast.makeText(getActivity(), R.string.msg_save_picture,Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }
            });
        }


        // This button and btn_copy below do the same thing, so a change to one should go to both.
        v.findViewById(R.id.view_button_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_copy));
                // Copies the current screen text rather than the argument text.
                ClipboardHelper.copyToClipboardWithPosition(getActivity(), getText(), R.string.msg_copy_no_input,Gravity.TOP,0.2f,0.0f);
            }
        });

        v.findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_copy));
                ClipboardHelper.copyToClipboardWithPosition(getActivity(), getText(), R.string.msg_copy_no_input,Gravity.TOP,0.2f,0.0f);
            }
        });

        v.findViewById(R.id.view_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_share));
                // Passes the live text and report; view_button_share and btn_share below behave
                // the same.
                ShareMenuFragment.newInstance(getText(), getReport(), false).show(getFragmentManager(), "test");
            }
        });

        v.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_share));

                ShareMenuFragment.newInstance(getText(), getReport(), false).show(getFragmentManager(), "test");

            }
        });


        v.findViewById(R.id.btn_edit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_back));

                ((TextReaderActivity) getActivity()).cleanupAndFinish();

            }
        });

        v.findViewById(R.id.text_edit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_back));

                ((TextReaderActivity) getActivity()).cleanupAndFinish();

            }
        });

        return v;
    }

    /**
     * Stores report and index when a report exists, and always the shown text, which
     * onActivityCreated shows again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(report != null){
            //report がある場合は report と index を保存する
            outState.putParcelable("report", report);
            outState.putInt("index", index);
        }
        //表示中の文字列を保存する
        outState.putString("text", textView.getText().toString());

        super.onSaveInstanceState(outState);
    }
}
