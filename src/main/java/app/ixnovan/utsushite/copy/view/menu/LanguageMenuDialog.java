/*
 * Shows a dialog at the bottom of the screen listing languages from a LanguageMenuListView.
 * Tapping a row passes its LanguageItem to the listener and then closes the dialog. The listener
 * is given in newInstance or setListener.
 */
package app.ixnovan.utsushite.copy.view.menu;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ixnovan.utsushite.copy.R;

/**
 * Dialog for choosing a language from a list.
 */
public class LanguageMenuDialog extends DialogFragment {
    private static final String TAG = LanguageMenuDialog.class.getSimpleName();

    public interface LanguageSelectListener {
        public void onLanguageSelected(LanguageMenuListView.LanguageItem selected);
    }

    private LanguageSelectListener listener = null;

    /**
     * The listener lives on the instance and not in the empty arguments bundle, so a fragment the
     * system recreates has none.
     */
    public static LanguageMenuDialog newInstance(LanguageSelectListener l){
        LanguageMenuDialog f = new LanguageMenuDialog();
        f.setListener(l);

        Bundle args = new Bundle();

        f.setArguments(args);

        return f;
    }

    public void setListener(LanguageSelectListener l){
        this.listener = l;
    }


    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.ShareMenuDialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Anchors the window to the bottom centre and titles it with the language-selection
        // string.
        dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
        dialog.setTitle(R.string.menu_item_lang_select);

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){

        View rootView = inflater.inflate(R.layout.lang_menu_dialog_fragment, container, false);

        LanguageMenuListView listView =(LanguageMenuListView) rootView.findViewById(R.id.language_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row holds a LanguageItem, which is read back through the list's adapter at
                // the tapped position.
                LanguageMenuListView.LanguageItem selectedLang=(LanguageMenuListView.LanguageItem) ((ListView) parent).getItemAtPosition(position);

                // A null item skips the notification, but the dialog still closes.
                if(selectedLang != null){
                    notifySelected(selectedLang);
                }
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * With no listener the selection is dropped.
     */
    private void notifySelected(LanguageMenuListView.LanguageItem selected){
        if(listener != null){
            listener.onLanguageSelected(selected);
        }
    }

}
