/*
 * Shows one piece of text in an editor with copy, share, back and finish buttons, in one of two
 * modes set by the arguments. Text mode edits a plain string, and document mode edits the word at
 * index in a RecognizeReport. onCreateView inflates the layout, keeps the EditText and wires the
 * buttons; onActivityCreated, which runs after it, fills the editor from the arguments or the
 * saved state. Copy and share read the result through getEditedText, which in document mode writes
 * the edit back into the report before joining its words. onSaveInstanceState stores the editor
 * contents so a recreated fragment shows them again.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.util.ClipboardHelper;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.menu.ShareMenuFragment;

public class SingleTextEditorFragment extends Fragment {
    private static final String TAG = SingleTextEditorFragment.class.getSimpleName();

    /**
     * Text argument as first read in onActivityCreated, before any saved state replaces the local
     * copy.
     */
    private String orgText = null;
    /**
     * Set in onCreateView; getEditedText and onSaveInstanceState use it without a check, so they
     * must run after the view has been created.
     */
    private EditText editor;
    /**
     * Null in text mode; in document mode getEditedText changes it in place.
     */
    private RecognizeReport report;
    /**
     * Position of the edited word in report; 0 when neither the arguments nor the saved state hold
     * an index.
     */
    private int index;

    /**
     * Builds a text-mode instance; kindOfFanctionId is stored under PARAM_KEY_FROM_FUNCTION.
     */
    public static SingleTextEditorFragment newInstance(String text, int kindOfFanctionId) {
        final SingleTextEditorFragment fragment = new SingleTextEditorFragment();
        final Bundle args = new Bundle();
        args.putString("text", text);
        args.putInt("PARAM_KEY_FROM_FUNCTION", kindOfFanctionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a document-mode instance; no index is stored, so the word at 0 is edited unless saved
     * state supplies another.
     */
    public static SingleTextEditorFragment newInstance(RecognizeReport report, int kindOfFanctionId) {
        final SingleTextEditorFragment fragment = new SingleTextEditorFragment();
        final Bundle args = new Bundle();
        args.putParcelable("report", report);
        args.putInt("PARAM_KEY_FROM_FUNCTION", kindOfFanctionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * In document mode, the editor contents are written back into the word at index. All words are
     * then joined with single spaces. For example, words "foo" and "bar" with "baz" typed at index
     * 0 give "baz bar". A report with no word at index gives the editor contents as they are.
     */
    public String getEditedText() {
        String text;
        if(this.report != null && index < this.report.getWords().size()) {
            // Writes into the shared report, so a later getReport call, as the share buttons make,
            // sees the edited word.
            this.report.getWord(index).setText(editor.getText().toString());
            StringBuilder allString = new StringBuilder();
            String separator = "";
            for (RecognizeWord word : this.report.getWords()) {
                allString.append(separator).append(word.getText());
                separator = " ";
            }
            text = allString.toString();
        } else {
            text = editor.getText().toString();
        }
        return text;
    }

    public RecognizeReport getReport() {
        return this.report;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.verbose(TAG, "onActivityCreated is called. savedInstanceState=" + savedInstanceState);

        // Runs after onCreateView, so editor is normally already set here.
        String text = getArguments().getString("text");
        orgText = text;
        report = getArguments().getParcelable("report");
        index = getArguments().getInt("index", 0);
        getArguments().getInt("PARAM_KEY_FROM_FUNCTION");

        // Saved values replace the arguments. Because onSaveInstanceState always stores "text",
        // text is non-null after recreation and the text branch below is taken even in document
        // mode, showing the saved editor contents.
        if (savedInstanceState != null) {
            text = savedInstanceState.getString("text", text);
            report = savedInstanceState.getParcelable("report");
            index = savedInstanceState.getInt("index", index);
        }

        // Text takes priority when both text and report exist; setSelection with the length puts
        // the cursor at the end.
        if (text != null && editor != null) {
            // テキストモードの場合
            Logger.info(TAG, "SingleTextモード: " + text);
            editor.setText(text);
            editor.setSelection(text.length());
        } else if (report != null && editor != null) {
            // ドキュメントモードの場合
            if(index < report.getWords().size()) {
                // index lies inside the word list here, e.g. index 1 with two words shows the
                // second word.
                text = report.getWord(index).getText();
                Logger.info(TAG, "Documentモード: " + text);
                editor.setText(text);
                editor.setSelection(text.length());
            } else {
                Logger.info(TAG, "Documentモード: EMPTY");
                editor.setText("");
            }
        } else {
            // Reached when neither a text nor a report is available.
            editor.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreateView is called. savedInstanceState=" + savedInstanceState);

        final MyApplication application = (MyApplication) getActivity().getApplication();

        // The screen view is sent only on first creation, not when the fragment is rebuilt from
        // saved state.
        if (savedInstanceState == null) {
            application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_text_edit));
        }

        View rootView = inflater.inflate(R.layout.fragment_single_text_editor, container, false);

        editor = (EditText) rootView.findViewById(R.id.view_text_editor);
        editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so the key code is read only when an event exists; IME
                // actions can arrive with a null event.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    application.getAnalytics().sendEvent(
                            getString(R.string.analytics_category_edit),
                            getString(R.string.analytics_action_edit_text));
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        // コピーボタン
        rootView.findViewById(R.id.view_button_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                application.getAnalytics().sendEvent(
                        getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_copy)
                        );
                // In document mode the copied text is the whole joined report, not only the edited
                // word.
                ClipboardHelper.copyToClipboardWithPosition(getActivity(), getEditedText(), R.string.msg_copy_no_input, Gravity.TOP, 0.2f, 0.0f);
            }
        });

        // A second copy control with the same behaviour as the one above.
        rootView.findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                application.getAnalytics().sendEvent(
                        getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_copy)
                );
                ClipboardHelper.copyToClipboardWithPosition(getActivity(), getEditedText(), R.string.msg_copy_no_input, Gravity.TOP, 0.2f, 0.0f);
            }
        });

        // 共有ボタン
        rootView.findViewById(R.id.view_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                application.getAnalytics().sendEvent(
                        getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_share));
                // Arguments are evaluated left to right, so getEditedText updates the report
                // before getReport passes it on.
                ShareMenuFragment menuFragment = ShareMenuFragment.newInstance(getEditedText(), getReport(), false);
                menuFragment.show(getFragmentManager(), "test");
            }
        });

        // A second share control with the same behaviour as the one above.
        rootView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                application.getAnalytics().sendEvent(
                        getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_share));
                ShareMenuFragment menuFragment = ShareMenuFragment.newInstance(getEditedText(), getReport(), false);
                menuFragment.show(getFragmentManager(), "test");
            }
        });

        // 戻るボタン
        rootView.findViewById(R.id.btn_edit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                application.getAnalytics().sendEvent(
                        getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_back));
                // The host must be a TextEditorActivity, or this cast throws ClassCastException.
                TextEditorActivity activity = (TextEditorActivity) getActivity();
                activity.finish();
            }
        });

        // A second back control with the same behaviour as the one above.
        rootView.findViewById(R.id.text_edit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                application.getAnalytics().sendEvent(
                        getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_back));
                TextEditorActivity activity = (TextEditorActivity) getActivity();
                activity.finish();
            }
        });

        // 完了ボタン
        rootView.findViewById(R.id.btn_edit_fin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                application.getAnalytics().sendEvent(
                        getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_complete)
                );
                // Closes through the activity's finishWithResult instead of finish; the call takes
                // no arguments, so the text is not handed over here.
                TextEditorActivity activity = (TextEditorActivity) getActivity();
                activity.finishWithResult();
            }
        });

        // A second finish control with the same behaviour as the one above.
        rootView.findViewById(R.id.text_edit_fin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                application.getAnalytics().sendEvent(
                        getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_complete)
                );
                TextEditorActivity activity = (TextEditorActivity) getActivity();
                activity.finishWithResult();
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Document mode saves the report and index. Both modes save the current editor contents
        // under "text", which onActivityCreated reads back.
        if (report != null) {
            outState.putParcelable("report", report);
            outState.putInt("index", index);
        }
        outState.putString("text", editor.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
