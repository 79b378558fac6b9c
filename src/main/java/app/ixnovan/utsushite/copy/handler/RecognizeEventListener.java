package app.ixnovan.utsushite.copy.handler;

/**
 * OCRサービスイベントを処理するコールバックインターフェース。
 */
public interface RecognizeEventListener {
    /**
     * 引数のイベントに応じた処理を行う。
     * 
     * @param event イベント
     */
    void onEvent(RecognizeEvent event);
}
