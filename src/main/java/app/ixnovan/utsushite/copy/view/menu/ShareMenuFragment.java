/*
 * Shows a bottom-anchored dialog that offers ways to pass a piece of recognized text on, through a
 * fixed list of built-in actions and a scrolling list of share targets. The text, a report and a
 * flag for the edit entry travel in the fragment arguments set by newInstance and are read back in
 * onCreate and onCreateView. A click in either list sends an analytics event. handleItem then
 * zeroes the stored count for the item's component and dispatches on its event type: the editor,
 * the clipboard, a web search, a Wikipedia or translation page, or a direct send intent. The
 * dialog is dismissed after every click.
 */
package app.ixnovan.utsushite.copy.view.menu;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.util.ClipboardHelper;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.TextEditorActivity;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * share menu.
 */
public class ShareMenuFragment extends DialogFragment {

  /**
   * Log tag for every Logger call in this class.
   */
  public static final String TAG = ShareMenuFragment.class.getSimpleName();

  /**
   * The text every action passes on; it is set from the "text" argument in onCreate, so actions
   * can only work after onCreate has run.
   */
  private String sharedText;

  private RecognizeReport recognizeReport;

  /**
   * Language codes used as path segments in the translation address; langCode maps OCR languages
   * onto them.
   */
  private final String jaCode = "ja";
  private final String enCode = "en";
  private final String koCode = "ko";
  private final String zhCnCode = "zh-CN";
  private final String zhTwCode = "zh-TW";

  /**
   * Values go into the arguments Bundle rather than fields so the framework can rebuild the
   * fragment with them; the keys must match those read in onCreate and onCreateView.
   */
  public static ShareMenuFragment newInstance(String text, RecognizeReport recognizeReport,
                                              boolean is_show_edit_text) {
    ShareMenuFragment fragment = new ShareMenuFragment();
    Bundle args = new Bundle();
    args.putString("text", text);
    args.putParcelable("report", recognizeReport);
    args.putBoolean("show_edit_text", is_show_edit_text);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Maps an OCR language to its code, so KOREAN_HANGUL gives "ko"; any language not listed falls
   * back to "en".
   */
  private String langCode(OcrEngine.Language language) {
    switch (language) {
      case JAPANESE:
        return jaCode;
      case ENGLISH:
        return enCode;
      case KOREAN_HANGUL:
        return koCode;
      case CHINESE_SIMPLIFIED:
        return zhCnCode;
      case CHINESE_TRADITIONAL:
        return zhTwCode;
      default:
        return enCode;
    }
  }

  /**
   * Hands the text to TextEditorActivity under the "text" extra; unlike the other actions, no
   * exception is caught here.
   */
  private void openTextEditor() {
    Intent intent = new Intent(getActivity(), TextEditorActivity.class);
    intent.putExtra("text", sharedText);
    startActivity(intent);
  }

  /**
   * The count is zeroed for every item before dispatch, whatever its event; an event with no case
   * gets only that reset.
   */
  private void handleItem(ShareMenuListView.ShareItem item) {
    resetShareCount(item.getComponentName());
    switch (item.getEvent()) {
      case EDIT_TEXT:
        openTextEditor();
        break;
      case CLIPBOARD:
        ClipboardHelper.copyToClipboard(getActivity(), sharedText, R.string.msg_copy_no_select);
        break;
      case SEARCH:
        webSearch();
        break;
      case WIKIPEDIA:
        openWikipedia();
        break;
      case TRANSLATE:
        openGoogleTranslate();
        break;
      case INTENT:
        sendToApp(item);
        break;
    }
  }

  /**
   * Resets the stored count for the given component name.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void resetShareCount(String intent_component_name) {
    // Counts live in a private preferences file keyed by component name; commit writes
    // synchronously and its boolean result is not checked.
    SharedPreferences prefs = getActivity().getSharedPreferences(
        "app.ixnovan.utsushite.copy",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(intent_component_name, 0);
    editor.commit();
  }

  /**
   * Hands the text to whatever activity handles web searches; if none can start, the exception is
   * logged and a toast shown instead of letting it crash the app.
   */
  private void webSearch() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_WEB_SEARCH);
    intent.putExtra(SearchManager.QUERY, sharedText);
    try {
      startActivity(intent);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      Toast.makeText(getActivity(), R.string.msg_cannot_share_websearch,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Targets the exact package and class of the chosen item, so only that app receives the plain
   * text and no chooser appears.
   */
  private void sendToApp(ShareMenuListView.ShareItem item) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setClassName(item.getPackageName(), item.getComponentName());
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, sharedText);
    try {
      startActivity(intent);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      Toast.makeText(getActivity(), R.string.msg_cannot_share,
          Toast.LENGTH_SHORT).show();
    }
  }

  private void openWikipedia() {
    // URL-encodes the text before appending it to the search address, so "a b" becomes "a+b".
    String wiki_args = URLEncoder.encode(sharedText);
    Resources r = getActivity().getResources();
    // The address comes from the string resource named url_wikipedia when it exists; when the
    // lookup yields no resource, getText returns the given fallback instead.
    CharSequence wiki_url_text = r.getText(r.getIdentifier("url_wikipedia",
        "string", getActivity().getPackageName()), "http://en.m.wikipedia.org/wiki?search=");
    String url = wiki_url_text.toString() + wiki_args;
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    try {
      startActivity(intent);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      Toast.makeText(getActivity(), R.string.msg_cannot_share,
          Toast.LENGTH_SHORT).show();
    }
  }

  private void openGoogleTranslate() {
    String terms = URLEncoder.encode(sharedText);
    Resources r = getActivity().getResources();
    int urlId = r.getIdentifier("url_google_translate", "string",
        getActivity().getPackageName());
    // A Japanese device turns Japanese OCR text into English and other OCR text into Japanese; any
    // other device turns English OCR text into Japanese and the rest into English. For example, a
    // Japanese device with Korean OCR gives ko to ja, and a Korean device with simplified Chinese
    // OCR gives zh-CN to en.
    OcrEngine.Language ocr_lang = MyApplication.getLanguage(null);
    String fromLang;
    String toLang;
    if (currentTermLang().equals(OcrEngine.Language.JAPANESE)) {
      if (ocr_lang.equals(OcrEngine.Language.JAPANESE)) {
        fromLang = jaCode;
        toLang = enCode;
      } else {
        fromLang = langCode(ocr_lang);
        toLang = jaCode;
      }
    } else {
      if (ocr_lang.equals(OcrEngine.Language.ENGLISH)) {
        fromLang = enCode;
        toLang = jaCode;
      } else {
        fromLang = langCode(ocr_lang);
        toLang = enCode;
      }
    }
    Logger.debug(TAG, "fromLang[" + fromLang + "] toLang[" + toLang
        + "]");
    // The computed pair reaches the URL only through this fallback; when the url_google_translate
    // resource exists, its text is used unchanged and the encoded terms are appended to it.
    CharSequence url_text = r.getText(urlId,
        "https://translate.google.co.jp/?#" + fromLang + "/" + toLang
            + "/");
    String url = url_text.toString() + terms;
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    try {
      startActivity(intent);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      Toast.makeText(getActivity(), R.string.msg_cannot_share,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Compares the whole default locale, so an unlisted country variant falls to the default branch:
   * en_US misses Locale.ENGLISH yet still yields ENGLISH, and bare "ko" also yields ENGLISH.
   * openGoogleTranslate only checks whether the result is JAPANESE.
   */
  private OcrEngine.Language currentTermLang() {
    Locale locale = Locale.getDefault();
    OcrEngine.Language currentTermLang;
    if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
      Logger.debug(TAG, "termLang is Japanese");
      currentTermLang = OcrEngine.Language.JAPANESE;
    } else if (locale.equals(Locale.ENGLISH)) {
      Logger.debug(TAG, "termLang is English");
      currentTermLang = OcrEngine.Language.ENGLISH;
    } else if (locale.equals(Locale.KOREA)) {
      Logger.debug(TAG, "termLang is Korean Hangul");
      currentTermLang = OcrEngine.Language.KOREAN_HANGUL;
    } else if (locale.equals(Locale.TRADITIONAL_CHINESE) || locale.equals(Locale.TRADITIONAL_CHINESE)) {
      Logger.debug(TAG, "termLang is Chinese Traditional");
      currentTermLang = OcrEngine.Language.CHINESE_TRADITIONAL;
    } else if (locale.equals(Locale.CHINA) || locale.equals(Locale.SIMPLIFIED_CHINESE)) {
      Logger.debug(TAG, "termLang is Chinese Simplified");
      currentTermLang = OcrEngine.Language.CHINESE_SIMPLIFIED;
    } else {
      Logger.debug(TAG, "termLang is Default");
      currentTermLang = OcrEngine.Language.ENGLISH;
    }
    return currentTermLang;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments must come from newInstance; if there are none, getArguments returns null and this
    // line throws.
    sharedText = getArguments().getString("text");
    recognizeReport = getArguments().getParcelable("report");
    // The style is set here so it is in place when onCreateDialog builds the dialog.
    setStyle(STYLE_NORMAL, R.style.ShareMenuDialogTheme);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Anchors the window to the bottom edge, centered horizontally.
    dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    dialog.setTitle(R.string.menu_header_share);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The application object must be MyApplication, which supplies the analytics sender used by
    // both click handlers.
    final MyApplication application = ((MyApplication)getActivity().getApplication());
    View view = inflater.inflate(R.layout.share_menu_dialog_fragment, container, false);
    final ShareMenuListView fixedListView =
        (ShareMenuListView)view.findViewById(R.id.share_menu_fixed_list);
    final ShareMenuListView scrollListView =
        (ShareMenuListView)view.findViewById(R.id.share_menu_scroll_list);
    boolean is_show_edit_text = getArguments().getBoolean("show_edit_text");
    // The flag given to newInstance is forwarded to the fixed list's header, while the scroll list
    // loads its targets.
    fixedListView.addShareHeader(is_show_edit_text);
    scrollListView.loadShareTargets();
    fixedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ListView listView = (ListView)adapterView;
        // Both lists must hold ShareItem entries for this cast to succeed.
        ShareMenuListView.ShareItem item = (ShareMenuListView.ShareItem)listView.getItemAtPosition(position);
        if (item != null) {
          // Items without a label are reported under their analytics string resource; labelled
          // items are reported under the label itself.
          if (TextUtils.isEmpty(item.getLabel())) {
            application.getAnalytics().sendEvent(getString(R.string.analytics_category_share),
                getString(item.getAnalyticsResId()));
          } else {
            application.getAnalytics().sendEvent(getString(R.string.analytics_category_share),
                item.getLabel());
          }
          handleItem(item);
        }
        // Dismissed on every click, even when no item sits at the position.
        dismiss();
      }
    });
    scrollListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ListView listView = (ListView)adapterView;
        ShareMenuListView.ShareItem item = (ShareMenuListView.ShareItem)listView.getItemAtPosition(position);
        if (item != null) {
          if (TextUtils.isEmpty(item.getLabel())) {
            application.getAnalytics().sendEvent(getString(R.string.analytics_category_share),
                getString(item.getAnalyticsResId()));
          } else {
            // This one clipboard-copy component from the scroll list is reported under the same
            // clipboard action string as the built-in entry, not under its label.
            if (item != null && item.getComponentName() != null
                && item.getComponentName().equals("com.google.android.apps.docs.app.SendTextToClipboardActivity")) {
              application.getAnalytics().sendEvent(getString(R.string.analytics_category_share),
                  getString(R.string.analytics_action_clipboard));
            } else {
              application.getAnalytics().sendEvent(getString(R.string.analytics_category_share),
                  item.getLabel());
            }
          }
          handleItem(item);
        }
        dismiss();
      }
    });
    return view;
  }

}
