package app.ixnovan.utsushite.copy.view;

/**
 * カスタマイズチェックモジュール.
 */
public class CheckItem {
    /**
     * ラベル表示.
     */
    private String text;

    /**
     * チェック.
     */
    private boolean checked = false;

    /**
     * コストラクタ.
     * @param text チェックモジュールのラベル
     * @param checked チェック状態
     */
    public CheckItem(final String text, final boolean checked) {
        // There are no setters, so the label and state are fixed after construction. A changed
        // state needs a new item.
        this.text = text;
        this.checked = checked;
    }

    /**
     * ラベルのテキストを取得する.
     *
     * @return ラベルのテキスト
     */
    public String getText() {
        return text;
    }

    /**
     * チェック状態の取得する.
     *
     * @return boolean
     */
    public boolean isChecked() {
        return checked;
    }

}
