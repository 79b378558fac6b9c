/*
 * Shows and edits the app's tuning settings. onResume copies these values from application-wide
 * state into the form: the switches, filter thresholds, timeout, and per-language buffer and
 * matching sizes. onPause writes the form back, so changes take effect each time the screen leaves
 * the foreground. Both methods compare the engine name with one literal. Only on a match do they
 * show the extra engine panel, fill its three spinners and option dialog, and pass the spinner
 * choices plus an option bit mask to the engine. That mask is carried between the dialog and
 * onPause in a shared boolean array.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.handler.OcrEnginWrapper;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.Language;
import app.ixnovan.utsushite.copy.report.filter.FilterConfig;
import app.ixnovan.utsushite.copy.report.history.BufferSizeConfig;
import app.ixnovan.utsushite.copy.view.selection.ClipTouchHandler;

/**
 * Tuning画面
 */
public class TuningActivity extends Activity {

    private Switch debugMode;

    private Switch gridMode;

    private Switch flipOcrMode;

    private Switch resizeJumpMode;

    private Switch mergeMode;

    private EditText noisePxThreshold;

    private EditText edgeCutThreshold;

    private EditText lineCutThreshold;

    private EditText symbolLineThreshold;

    private EditText ocrDisplayTime;

    /**
     * One buffer-size field per language; onPause and onResume pair each with the same Language
     * value in getBufferSize and setBufferSize.
     */
    private EditText ocrSimilarThresholdJp, ocrSimilarThresholdEn, ocrSimilarThresholdKoHangul, ocrSimilarThresholdZhSimp, ocrSimilarThresholdZhTrad;

    /**
     * One matching-size field per language, paired with the same Language values as the
     * buffer-size fields above.
     */
    private EditText ocrSimilarMatchingThresholdJp, ocrSimilarMatchingThresholdEn, ocrSimilarMatchingThresholdKoHangul, ocrSimilarMatchingThresholdZhSimp, ocrSimilarMatchingThresholdZhTrad;

    // optionLabelsと同じ順序のオプションのビット値
    private static final int[] optionFlags = new int[]{
            1,
            2,
            16,
            32,
            64,
            128,
            512,
            1024
    };

    /**
     * Labels shown in the option dialog; label i names optionFlags[i], so both arrays must keep
     * the same length and order, since checkedOptions is sized from optionFlags and the dialog
     * indexes it by label position.
     */
    private static final CharSequence[] optionLabels = new CharSequence[]{
            "DISABLE_DESKEW",
            "DETECT_PAGE_ORIENTATION",
            "HAS_CJK",
            "FIND_ALL_TEXT",
            "IS_EUROPEAN_WITH_SOME_CJK",
            "PROHIBIT_VERTICAL_CJK_TEXT",
            "BUILD_WORDS_INFO",
            "PREBUILD_WORDS_INFO"
    };

    /**
     * Holds the dialog's check state, one entry per flag. It is filled from the engine on each
     * resume and each time the option button is pressed, edited in place by the dialog, and folded
     * into a bit mask in onPause.
     */
    private boolean[] checkedOptions = new boolean[optionFlags.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tuning);
        // The title shows the engine name, the same value that onPause and onResume compare to
        // decide whether the engine panel is used.
        setTitle(getString(R.string.app_name) + " : " + OcrEnginWrapper.getOcrName());

        // 設定画面(Tuning)要素を参照
        debugMode = (Switch)findViewById(R.id.debug_mode);
        gridMode = (Switch)findViewById(R.id.grid_mode);
        flipOcrMode = (Switch)findViewById(R.id.flip_ocr_mode);
        resizeJumpMode = (Switch)findViewById(R.id.resize_jump_mode);
        mergeMode = (Switch)findViewById(R.id.merge_mode);
        // onResume and onPause use these references without further lookups, so they must all be
        // bound here before either runs.
        noisePxThreshold = (EditText)findViewById(R.id.noise_px_threshold);
        edgeCutThreshold = (EditText)findViewById(R.id.edge_cut_threshold);
        lineCutThreshold = (EditText)findViewById(R.id.line_cut_threshold);
        symbolLineThreshold = (EditText)findViewById(R.id.symbol_line_threshold);
        ocrDisplayTime = (EditText)findViewById(R.id.ocr_display_time);
        ocrSimilarThresholdJp = (EditText)findViewById(R.id.ocr_similar_threshold_jp);
        ocrSimilarThresholdEn = (EditText)findViewById(R.id.ocr_similar_threshold_en);
        ocrSimilarThresholdKoHangul = (EditText)findViewById(R.id.ocr_similar_threshold_ko_hangl);
        ocrSimilarThresholdZhSimp = (EditText)findViewById(R.id.ocr_similar_threshold_zh_sim);
        ocrSimilarThresholdZhTrad = (EditText)findViewById(R.id.ocr_similar_threshold_zh_trad);
        ocrSimilarMatchingThresholdJp = (EditText)findViewById(R.id.ocr_similar_matching_threshold_jp);
        ocrSimilarMatchingThresholdEn = (EditText)findViewById(R.id.ocr_similar_matching_threshold_en);
        ocrSimilarMatchingThresholdKoHangul = (EditText)findViewById(R.id.ocr_similar_matching_threshold_ko_hangle);
        ocrSimilarMatchingThresholdZhSimp = (EditText)findViewById(R.id.ocr_similar_matching_threshold_zh_simp);
        ocrSimilarMatchingThresholdZhTrad = (EditText)findViewById(R.id.ocr_similar_matching_threshold_zh_trad);
    }

    /**
     * The field's whole number, or current when its text is empty or not a whole number.
     */
    private static int parseInt(EditText field, int current) {
        try {
            // Integer.parseInt throws NumberFormatException for empty text, decimals such as "2.5"
            // or values beyond int range, and each of these returns current; for example "abc"
            // with current 40 gives 40.
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            return current;
        }
    }

    /**
     * The field's number, or current when its text is empty or not a number.
     */
    private static float parseFloat(EditText field, float current) {
        try {
            // Float.parseFloat accepts forms such as "0.25" or "1e-1"; text it cannot read throws
            // NumberFormatException and current is returned.
            return Float.parseFloat(field.getText().toString());
        } catch (NumberFormatException e) {
            return current;
        }
    }

    /**
     * Writes every field back into shared application state whenever the screen leaves the
     * foreground. onResume reads the same targets back, so both methods must list them in step.
     * A field whose text is empty or not a number of its kind keeps its value, and the fields
     * after it are still written.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // 設定画面(Tuning)から設定値を設定
        MyApplication myApp = (MyApplication)getApplication();
        FilterConfig filter = myApp.getFilterConfig();
        BufferSizeConfig policy = myApp.getTimeoutPolicy();
        // Switch states go into static fields, so they apply app-wide and outlive this activity.
        MyApplication.isDebugMode = debugMode.isChecked();
        MyApplication.isGridMode = gridMode.isChecked();
        MyApplication.isRecognizeDirect = flipOcrMode.isChecked();
        MyApplication.isMergeMode = mergeMode.isChecked();
        // The resize switch is stored in the selection handler's static flag rather than in the
        // application.
        ClipTouchHandler.preserveAspect = resizeJumpMode.isChecked();
        // Each numeric field passes its stored value as the fallback, so an invalid entry leaves
        // that setting unchanged; for example an empty noise field with minSize 10 keeps 10.
        filter.minSize = parseInt(noisePxThreshold, filter.minSize);
        filter.offset = parseInt(edgeCutThreshold, filter.offset);
        filter.minScore = parseInt(lineCutThreshold, filter.minScore);
        filter.symbolRatio = parseFloat(symbolLineThreshold, filter.symbolRatio);
        // The stored timeout is cast to int only to serve as the int fallback; the parsed int is
        // then assigned back.
        policy.timeoutMillis = parseInt(ocrDisplayTime, (int) policy.timeoutMillis);
        // Each call reads the old size for its language only as the fallback, then sets the parsed
        // or unchanged value.
        policy.setBufferSize(Language.JAPANESE, parseInt(ocrSimilarThresholdJp, policy.getBufferSize(Language.JAPANESE)));
        policy.setBufferSize(Language.ENGLISH, parseInt(ocrSimilarThresholdEn, policy.getBufferSize(Language.ENGLISH)));
        policy.setBufferSize(Language.KOREAN_HANGUL, parseInt(ocrSimilarThresholdKoHangul, policy.getBufferSize(Language.KOREAN_HANGUL)));
        policy.setBufferSize(Language.CHINESE_SIMPLIFIED, parseInt(ocrSimilarThresholdZhSimp, policy.getBufferSize(Language.CHINESE_SIMPLIFIED)));
        policy.setBufferSize(Language.CHINESE_TRADITIONAL, parseInt(ocrSimilarThresholdZhTrad, policy.getBufferSize(Language.CHINESE_TRADITIONAL)));
        policy.setMatchingSize(Language.JAPANESE, parseInt(ocrSimilarMatchingThresholdJp, policy.getMatchingSize(Language.JAPANESE)));
        policy.setMatchingSize(Language.ENGLISH, parseInt(ocrSimilarMatchingThresholdEn, policy.getMatchingSize(Language.ENGLISH)));
        policy.setMatchingSize(Language.KOREAN_HANGUL, parseInt(ocrSimilarMatchingThresholdKoHangul, policy.getMatchingSize(Language.KOREAN_HANGUL)));
        policy.setMatchingSize(Language.CHINESE_SIMPLIFIED, parseInt(ocrSimilarMatchingThresholdZhSimp, policy.getMatchingSize(Language.CHINESE_SIMPLIFIED)));
        policy.setMatchingSize(Language.CHINESE_TRADITIONAL, parseInt(ocrSimilarMatchingThresholdZhTrad, policy.getMatchingSize(Language.CHINESE_TRADITIONAL)));

        // The panel values are read and sent only when the engine name equals this literal; for
        // any other engine the spinners and checkedOptions are ignored.
        if ("MitavikEngine".equals(OcrEnginWrapper.getOcrName())) {
            Spinner spinnerMode = (Spinner)findViewById(R.id.spinner_mode);
            Spinner spinnerLevel = (Spinner)findViewById(R.id.spinner_level);
            Spinner spinnerCodePage = (Spinner)findViewById(R.id.spinner_codepage);
            // Folds checkedOptions into a mask: flag i is ORed in when entry i is checked, so
            // entries 0 and 2 checked give 1 | 16 = 17.
            int optionVal = 0;
            for (int i = 0; i < checkedOptions.length; ++i) {
                if (checkedOptions[i]) {
                    optionVal |= optionFlags[i];
                }
            }
            // The spinners are filled in onResume under the same name check, so their selected
            // items are strings from the lists set there.
            myApp.getOcrEngine().updateParamterForMitavik(
                    (String)spinnerMode.getSelectedItem(),
                    (String)spinnerLevel.getSelectedItem(),
                    (String)spinnerCodePage.getSelectedItem(),
                    optionVal);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Activityが前面に来る度に呼ばれるので、現在の設定値を表示
        MyApplication myApp = (MyApplication)getApplication();
        FilterConfig filter = myApp.getFilterConfig();
        BufferSizeConfig policy = myApp.getTimeoutPolicy();
        debugMode.setChecked(MyApplication.isDebugMode);
        gridMode.setChecked(MyApplication.isGridMode);
        flipOcrMode.setChecked(MyApplication.isRecognizeDirect);
        resizeJumpMode.setChecked(ClipTouchHandler.preserveAspect);
        mergeMode.setChecked(MyApplication.isMergeMode);
        // Values are shown with String.valueOf, so onPause parses the same text back if the user
        // leaves a field untouched.
        noisePxThreshold.setText(String.valueOf(filter.minSize));
        edgeCutThreshold.setText(String.valueOf(filter.offset));
        lineCutThreshold.setText(String.valueOf(filter.minScore));
        symbolLineThreshold.setText(String.valueOf(filter.symbolRatio));
        ocrDisplayTime.setText(String.valueOf(policy.timeoutMillis));
        ocrSimilarThresholdJp.setText(String.valueOf(policy.getBufferSize(Language.JAPANESE)));
        ocrSimilarThresholdEn.setText(String.valueOf(policy.getBufferSize(Language.ENGLISH)));
        ocrSimilarThresholdKoHangul.setText(String.valueOf(policy.getBufferSize(Language.KOREAN_HANGUL)));
        ocrSimilarThresholdZhSimp.setText(String.valueOf(policy.getBufferSize(Language.CHINESE_SIMPLIFIED)));
        ocrSimilarThresholdZhTrad.setText(String.valueOf(policy.getBufferSize(Language.CHINESE_TRADITIONAL)));
        ocrSimilarMatchingThresholdJp.setText(String.valueOf(policy.getMatchingSize(Language.JAPANESE)));
        ocrSimilarMatchingThresholdEn.setText(String.valueOf(policy.getMatchingSize(Language.ENGLISH)));
        ocrSimilarMatchingThresholdKoHangul.setText(String.valueOf(policy.getMatchingSize(Language.KOREAN_HANGUL)));
        ocrSimilarMatchingThresholdZhSimp.setText(String.valueOf(policy.getMatchingSize(Language.CHINESE_SIMPLIFIED)));
        ocrSimilarMatchingThresholdZhTrad.setText(String.valueOf(policy.getMatchingSize(Language.CHINESE_TRADITIONAL)));

        if ("MitavikEngine".equals(OcrEnginWrapper.getOcrName())) {
            // Visibility is set only in this branch; for other engines the panel keeps the
            // layout's own setting.
            findViewById(R.id.tuning_for_abbbyy).setVisibility(View.VISIBLE);
            final OcrEnginWrapper engine = ((MyApplication)getApplication()).getOcrEngine();
            // The check state starts from the engine's options, so leaving without the dialog
            // pushes them back unchanged.
            int engineOptionVal = engine.getOptionForMitavik();
            // For example an engine mask of 3 checks entries 0 and 1 (flags 1 and 2) and clears
            // the rest.
            for (int i = 0; i < optionFlags.length; ++i) {
                checkedOptions[i] = (optionFlags[i] & engineOptionVal) != 0;
            }

            Spinner spinnerMode = (Spinner)findViewById(R.id.spinner_mode);
            // Each spinner gets a new adapter on every resume and then selects the engine's
            // current value; ArrayAdapter.getPosition returns -1 when that value is not in the
            // list.
            ArrayAdapter<String> spinnerModeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            spinnerModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerModeAdapter.addAll(new String[]{"FAST", "FULL"});
            spinnerMode.setAdapter(spinnerModeAdapter);
            spinnerMode.setSelection(spinnerModeAdapter.getPosition(engine.getModeForMitavik()));

            Spinner spinnerLevel = (Spinner)findViewById(R.id.spinner_level);
            ArrayAdapter<String> spinnerLevelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            spinnerLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerLevelAdapter.addAll(new String[]{"LEVEL0", "LEVEL1", "LEVEL2", "LEVEL3", "LEVEL4"});
            spinnerLevel.setAdapter(spinnerLevelAdapter);
            spinnerLevel.setSelection(spinnerLevelAdapter.getPosition(engine.getLevelForMitavik()));

            Spinner spinnerCodePage = (Spinner)findViewById(R.id.spinner_codepage);
            ArrayAdapter<String> spinnerCodePageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            spinnerCodePageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCodePageAdapter.addAll(new String[]{
                    "ARABIC", "ARABIC_ISO", "BALTIC_ISO", "CYRILLIC", "CYRILLIC_ISO", "EASTERN_EUROPEAN",
                    "EASTERN_EUROPEAN_ISO", "GREEK_ISO", "HEBREW_ISO", "JAPAN_SJIS", "LATIN", "LATIN5_ISO",
                    "LATIN_ISO", "TURKISH_ISO", "US_MSDOS", "UTF8"});
            spinnerCodePage.setAdapter(spinnerCodePageAdapter);
            spinnerCodePage.setSelection(spinnerCodePageAdapter.getPosition(engine.getCodePageForMitavik()));

            // The listener keeps the engine read above and writes into the shared checkedOptions
            // array that onPause later reads.
            findViewById(R.id.button_imageoption).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check state is reloaded from the engine on each press. Toggles made in
                    // an earlier dialog and not yet sent by onPause are replaced by the engine's
                    // current options.
                    int currentOptionVal = engine.getOptionForMitavik();
                    for (int i = 0; i < optionFlags.length; ++i) {
                        if ((optionFlags[i] & currentOptionVal) != 0) {
                            checkedOptions[i] = true;
                        } else {
                            checkedOptions[i] = false;
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(TuningActivity.this);
                    // The dialog is given the array itself and each toggle writes straight into
                    // it. No confirm button is set, so changes count as soon as they are made, and
                    // onPause folds them into the mask.
                    builder.setMultiChoiceItems(optionLabels, checkedOptions, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checkedOptions[which] = isChecked;
                        }
                    });
                    builder.show();
                }
            });
        }
    }
}
