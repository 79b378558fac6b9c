/*
 * Tests the reader's share sheet. A notes activity that accepts text/plain sends is registered
 * with the shadow package manager, and TextReaderActivity is opened on a text. The test opens the
 * sheet with the share button, picks entries and checks each started intent. The sheet's order
 * persists from one opening to the next with the last picked entry first, so every step depends on
 * the picks before it.
 */
package app.ixnovan.utsushite.copy.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import app.ixnovan.utsushite.copy.FirstRunGates;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.view.menu.ShareMenuListView.ShareEventType;
import app.ixnovan.utsushite.copy.view.menu.ShareMenuListView.ShareItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The reader's share sheet (ExternalImageRecognizerFragment starts the reader with the text only). */
@RunWith(RobolectricTestRunner.class)
public class ShareMenuTest {

    /**
     * The only outside target registered, so it is the sheet's sole app row.
     */
    private static final ComponentName NOTES =
            new ComponentName("org.example.notes", "org.example.notes.NewNoteActivity");

    private Activity reader;

    /** Opens the sheet with the reader's share button and returns its scrolling list. */
    private ListView openSheet() {
        reader.findViewById(R.id.btn_share).performClick();
        // Pending transactions are run so that the dialog fragment is added before it is looked up
        // by its "test" tag.
        reader.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle(); // the sheet is laid out
        DialogFragment sheet = (DialogFragment) reader.getFragmentManager().findFragmentByTag("test");
        return (ListView) sheet.getView().findViewById(R.id.share_menu_scroll_list);
    }

    private Intent pick(ListView list, int position) {
        // performItemClick needs a row view, which the adapter builds here; the position also
        // serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        reader.getFragmentManager().executePendingTransactions();
        // getNextStartedActivity removes the intent it returns, so each pick sees only the
        // activity that its own click started.
        return shadowOf(reader).getNextStartedActivity();
    }

    @Test
    public void sheetListsTargetsStartsEachWithTheTextAndSortsLastPickedFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirstRunGates.pass(app);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(NOTES);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        // The default category is needed for an implicit send to resolve to NOTES.
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        packages.addIntentFilterForActivity(NOTES, send);

        Intent start = new Intent(app, TextReaderActivity.class);
        start.putExtra("text", "tea & cake");
        reader = Robolectric.buildActivity(TextReaderActivity.class, start).setup().get();

        ListView list = openSheet();
        // Four rows: search, Wikipedia and translate, then the notes app.
        assertEquals(4, list.getCount());
        assertEquals(ShareEventType.SEARCH, ((ShareItem) list.getItemAtPosition(0)).getEvent());
        assertEquals(ShareEventType.WIKIPEDIA, ((ShareItem) list.getItemAtPosition(1)).getEvent());
        assertEquals(ShareEventType.TRANSLATE, ((ShareItem) list.getItemAtPosition(2)).getEvent());
        assertEquals(NOTES.getClassName(), ((ShareItem) list.getItemAtPosition(3)).getComponentName());

        Intent search = pick(list, 0);
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("tea & cake", search.getStringExtra(SearchManager.QUERY));

        // search, used last, is first now, so Wikipedia is second
        Intent wiki = pick(openSheet(), 1);
        assertEquals(Intent.ACTION_VIEW, wiki.getAction());
        // The text is form-encoded, so "tea & cake" ends the URI as tea+%26+cake.
        assertTrue(wiki.getDataString(), wiki.getDataString().contains("wiki")
                && wiki.getDataString().endsWith("tea+%26+cake"));

        // After Wikipedia was picked the order is Wikipedia, search, translate, so translate is
        // still third.
        Intent translate = pick(openSheet(), 2);
        assertEquals(Intent.ACTION_VIEW, translate.getAction());
        assertTrue(translate.getDataString(), translate.getDataString().startsWith("https://translate.google")
                && translate.getDataString().endsWith("/tea+%26+cake"));

        list = openSheet();
        assertEquals(ShareEventType.TRANSLATE, ((ShareItem) list.getItemAtPosition(0)).getEvent());
        // After translate the order is translate, Wikipedia, search, notes, so the notes app is at
        // position 3.
        Intent toApp = pick(list, 3);
        assertEquals(Intent.ACTION_SEND, toApp.getAction());
        assertEquals(NOTES, toApp.getComponent());
        assertEquals("tea & cake", toApp.getStringExtra(Intent.EXTRA_TEXT));

        list = openSheet();
        assertEquals(NOTES.getClassName(), ((ShareItem) list.getItemAtPosition(0)).getComponentName());
    }
}
