package app.ixnovan.utsushite.copy.handler;

import app.ixnovan.utsushite.copy.report.RecognizeReport;

/**
 * 認識処理のイベント情報を保持するクラス。
 */
public class RecognizeEvent {

    /** メッセージに対応するイベント種別。 */
    public enum Status {
        /** 初期化に成功 **/
        INIT_SUCCESS,
        /** 初期化に失敗 **/
        INIT_FAILED,
        /** 認識処理中止 **/
        PAUSED,
        /** 認識処理が始まる */
        RESUMED,
        /** 認識処理が完了 **/
        RECOGNIZE_SUCCESS,
        /** 認識処理に失敗 **/
        RECOGNIZE_ERROR,
        /** 認識処理が完了 **/
        RECOGNIZE_URI_SUCCESS,
        /** 認識処理に失敗 **/
        RECOGNIZE_URI_ERROR,
        /** 不正な画像ファイルが渡された **/
        RECOGNIZE_URI_INVALID_IMAGE,
    }

    /** イベント種別。 */
    private Status status;

    /** 認識文中の文字情報。 */
    private RecognizeReport report;

    /** 認識にかかった時間。 */
    private long elapsedTime;

    /**
     * RecognizeEventの初期化処理を行う。
     * 
     * @param status
     *            イベント種別
     * @param report
     *            認識結果
     * @param elapsedTime
     *            認識にかかった時間
     */
    public RecognizeEvent(Status status, RecognizeReport report,
                          long elapsedTime) {
        // The time is stored as the caller gives it; the event does not read the clock. There
        // are no setters, so the status, report and time never change after construction.
        this.status = status;
        this.report = report;
        this.elapsedTime = elapsedTime;
    }

    public Status getStatus() {
        return status;
    }

    public RecognizeReport getReport() {
        return report;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }
}
