/*
 * Acts as a launch router with no work of its own: onCreate reads the launch intent to pick a
 * layout mode (a share from another app, the MUSHROOM intercept action, or the launcher) and
 * starts the matching recognition activity for a result. onActivityResult then does one of two
 * things. It hands recognized text back to the MUSHROOM caller, or, when the child asks for
 * another input source, it starts the camera, QR camera, picture or QR picture activity with the
 * same mode. The mode, the shared image URI and its MIME type live in fields so those later
 * switches can pass them on. A cancelled child closes this activity too. onStart and onStop pair
 * connect/view with viewEnd/disconnect for app indexing.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * ControllerActivity start first and launches some Activity Medium.
 *   - TextRecognizerActivity for camera based text recognition
 *   - ExternalImageActivity for external image text recognition
 *   - QrTextRecognizerActivity for QR text recognition
 *   - QrExternalImageActivity for external image QR text recognition
 */
public class ControllerActivity extends Activity {

    // Google API Client for Application Indexing
    private GoogleApiClient apiClient;

    //
    static final String TAG = ControllerActivity.class.getSimpleName();

    /**
     * Defaults to SINGLE_LINE; onCreate overwrites it before any child starts, and every child
     * intent carries it as the "mode" extra.
     */
    private AppLinks.LayoutMode appMode = AppLinks.LayoutMode.SINGLE_LINE;

    /**
     * Set only for a share (ACTION_SEND) start and null otherwise; onActivityResult forwards them
     * only in OTHER_APPLICATION mode.
     */
    private String imageMimeType = null;
    private Uri imageUri = null;

    // request codes used to start the recognition activities
    private boolean isRecognitionRequest(final int requestCode) {
        // The four codes are the ones this activity passes to startActivityForResult: 90 for the
        // text camera, 111 for the external image, 200 for the QR camera and 201 for the QR
        // external image. Any other code returns false, so that result is ignored.
        boolean isReqPhoto = false;
        switch (requestCode) {
            case 90:
            case 111:
            case 200:
            case 201:
                isReqPhoto = true;
                break;
            default:
                break;
        }
        return isReqPhoto;
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode,
                                          final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:"
                + resultCode);
        // Result codes other than OK and CANCELED match neither branch and leave this activity
        // open with no child running.
        if (resultCode == RESULT_OK) {
            if (isRecognitionRequest(requestCode)) {
                // A "replace_key" extra takes priority over "recognition_mode": the text is copied
                // into a fresh intent and returned to whoever started this activity, which then
                // finishes.
                if (data.hasExtra("replace_key")) {
                    // 文字認識がマッシュルーム召喚により行われた場合の処理
                    final String text = data.getStringExtra("replace_key");
                    Logger.info(TAG, "recognized for mushroom. text="
                            + text);
                    // テキスト認識がマッシュルーム召喚により行われた場合の処理
                    final Intent intent = new Intent();
                    intent.putExtra("replace_key", text);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (data.hasExtra("recognition_mode")) {
                    ((MyApplication) getApplication()).clearResultListeners();
                    AppLinks.InputSource recogMode = (AppLinks.InputSource) data
                            .getSerializableExtra("recognition_mode");
                    Logger.error(TAG, "change recognition mode. recog_mode="
                            + recogMode.toString() + " app_mode="
                            + appMode.toString());
                    switch (recogMode) {
                        case CAMERA: {
                            // Passing 0 for both animations suppresses the transition, so
                            // switching input source shows no animation.
                            overridePendingTransition(0, 0);
                            final Intent intent = new Intent(this,
                                    TextRecognizerActivity.class);
                            intent.putExtra("mode", appMode);
                            startActivityForResult(intent, 90);
                        }
                        break;
                        case QR_CAMERA: {
                            overridePendingTransition(0, 0);
                            final Intent intent = new Intent(this,
                                    QrTextRecognizerActivity.class);
                            intent.putExtra("mode", appMode);
                            // The QR camera also receives the returned data URI, unlike the plain
                            // camera case.
                            intent.setData(data.getData());
                            startActivityForResult(intent, 200);
                        }
                        break;
                        case PICTURE: {
                            overridePendingTransition(0, 0);
                            Intent intent = new Intent(this,
                                    ExternalImageActivity.class);
                            intent.putExtra("mode", appMode);
                            intent.setData(data.getData());
                            // Only a share-started app passes the shared image on. For launcher
                            // and MUSHROOM starts, imageUri is null. setType alone would clear the
                            // data set above.
                            if (appMode == AppLinks.LayoutMode.OTHER_APPLICATION) {
                                intent.putExtra("image_uri", imageUri);
                                intent.setDataAndType(data.getData(), imageMimeType);
                            }
                            startActivityForResult(intent, 111);
                        }
                        break;
                        case QR_PICTURE: {
                            overridePendingTransition(0, 0);
                            Intent intent = new Intent(this,
                                    QrExternalImageActivity.class);
                            intent.putExtra("mode", appMode);
                            intent.setData(data.getData());
                            // Same rule as the PICTURE case: the shared image URI and its MIME
                            // type are added only when the app was started by a share.
                            if (appMode == AppLinks.LayoutMode.OTHER_APPLICATION) {
                                intent.putExtra("image_uri", imageUri);
                                intent.setDataAndType(data.getData(), imageMimeType);
                            }
                            startActivityForResult(intent, 201);
                        }
                        break;
                        default: {
                            // do nothing
                        }
                        break;
                    }
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            Logger.error(TAG, "close application!");
            finish();
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_controller);

        // The client is only built here; it is connected in onStart and disconnected in onStop.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(AppIndex.API).build();

        // 起動モード判定
        Intent intent = getIntent();
        String action = intent.getAction();
        // For a share start, the EXTRA_STREAM URI and the MIME type are stored in fields for later
        // switches and also sent directly to ExternalImageActivity with code 111. setType is used
        // alone here because this intent has no data URI that it could clear.
        if (Intent.ACTION_SEND.equals(action)) {
            // 他アプリからの起動
            Logger.error(TAG, "start by other applicaton");
            appMode = AppLinks.LayoutMode.OTHER_APPLICATION;

            imageUri = (android.net.Uri) intent
                    .getParcelableExtra(Intent.EXTRA_STREAM);
            imageMimeType = intent.getType();
            // 静止画読み取り用Intentを生成
            Intent intent2 = new Intent(this, ExternalImageActivity.class);
            intent2.putExtra("mode", appMode);
            intent2.setType(imageMimeType);
            intent2.putExtra("image_uri", imageUri);
            startActivityForResult(intent2, 111);
        } else {
            // マッシュルーム経由からの起動
            if ("com.adamrocker.android.simeji.ACTION_INTERCEPT".equals(intent.getAction())) {
                Logger.error(TAG, "start by mushroom");
                appMode = AppLinks.LayoutMode.MUSHROOM;
                //Google Analyticsに記録
                final MyApplication app = (MyApplication) getApplication();
                app.getAnalytics().sendEvent(getString(R.string.analytics_category_intent),
                        getString(R.string.analytics_action_intent_mushroom));
            } else {
                Logger.error(TAG, "start by launcher");
                appMode = AppLinks.LayoutMode.SINGLE_LINE;
            }
            Intent intent2 = new Intent(this, TextRecognizerActivity.class);
            intent2.putExtra("mode", appMode);
            startActivityForResult(intent2, 90);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.verbose(TAG, "onStart is called.");
        if (apiClient != null) {
            // connect runs before view so the indexing call has a client. onStop undoes this in
            // reverse order, calling viewEnd and then disconnect.
            apiClient.connect();
            AppIndex.AppIndexApi.view(apiClient, this,
                    AppLinks.appDeepLink,
                    getString(R.string.app_indexing_title),
                    AppLinks.webLink,
                    null);
        }
    }

    @Override
    protected void onStop() {
        Logger.verbose(TAG, "onStop is called.");
        String action = getIntent().getAction();
        // This tests the launch intent's action again rather than appMode, so resetMode runs on
        // every stop of an instance started through the intercept action.
        if ("com.adamrocker.android.simeji.ACTION_INTERCEPT".equals(action)) {
            // マッシュルームの入力待ち動作をリセットする
            MyApplication.resetMode();
        }
        // Google Application Indexingの終了通知
        if (apiClient != null) {
            AppIndex.AppIndexApi.viewEnd(apiClient, this,
                    AppLinks.appDeepLink);
            apiClient.disconnect();
        }
        // super.onStop is called last, after the indexing teardown.
        super.onStop();
    }
}
