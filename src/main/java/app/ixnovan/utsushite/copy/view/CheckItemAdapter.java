/*
 * Supplies list rows for CheckItem data. Each row shows the item's label in the guide message text
 * view, and shows the check icon only for checked items. The constructor stores the row layout id
 * and obtains an inflater, and getView uses both to inflate and fill a fresh row on each call.
 */
package app.ixnovan.utsushite.copy.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.R;

import java.util.List;

/**
 * カスタマイズチェックボックス.
 */
public class CheckItemAdapter extends ArrayAdapter<CheckItem> {
    /**
     * LayoutInflater.
     */
    private LayoutInflater inflater;
    private Context context;
    private int layoutResId;
    private Resources resources;

    /**
     * コンストラクタ.
     *
     * @param context  Context
     * @param textViewResourceId LayoutId
     * @param data     Data
     */
    public CheckItemAdapter(final Context context, final int textViewResourceId, final List<CheckItem> data) {
        super(context, textViewResourceId, data);
        this.context = context;
        this.layoutResId = textViewResourceId;
        resources = getContext().getResources();
        // The inflater is fetched once here so that getView does not need a Context lookup for
        // every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Viewを取得する.
     *
     * @param position    ポジション
     * @param convertView View
     * @param parent      Parent
     * @return View 呼びだしたView
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        CheckItem item = getItem(position);
        String text = item.getText();
        boolean isCheck = item.isChecked();
        // No parent is passed, so the layout's own root is returned as the row and no parent
        // layout params are applied.
        View dropView = inflater.inflate(layoutResId, null);
        // INVISIBLE rather than GONE keeps the icon's space, so checked and unchecked labels stay
        // aligned at the same indent.
        if (!isCheck) {
            ImageView imageCheck = (ImageView) dropView.findViewById(R.id.ic_check);
            imageCheck.setVisibility(View.INVISIBLE);
        }

        TextView messageView = (TextView) dropView.findViewById(R.id.guide_message_str);
        messageView.setText(text);
        return dropView;
    }

}
