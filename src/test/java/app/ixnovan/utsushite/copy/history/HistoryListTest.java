/*
 * Fills the history store with 21 saved entries, then drives HistoryListActivity with Robolectric,
 * along with the reader and editor screens it leads to. Every test starts from the setUp data,
 * except the second, which wipes the database and saves its own. Starts for a result are caught by
 * the shadow activity rather than launched. The test builds the next screen from the recorded
 * intent and hands results back with receiveResult, standing in for the system between screens.
 */
package app.ixnovan.utsushite.copy.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.FirstRunGates;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.ScreenTestSupport;
import app.ixnovan.utsushite.copy.view.HistoryListActivity;
import app.ixnovan.utsushite.copy.view.TextEditorActivity;
import app.ixnovan.utsushite.copy.view.TextReaderActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Entries saved by the capture screens, listed by HistoryListActivity as the drawer's "history" opens it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryListTest {

    private Application app;

    @Before
    public void saveTwentyOneCaptures() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FirstRunGates.pass(app);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.DKGRAY);
        File picture = new File(app.getCacheDir(), "capture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A small dark grey JPEG written once; every entry points at this same file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        HistoryManager manager = new HistoryManager(app);
        for (int i = 1; i <= 21; i++) {
            // Texts run entry 1 to entry 21, and only the last save passes true as its fourth
            // argument.
            HistoryItem saved = manager.saveHistory(picture.getPath(), 1, "entry " + i, i == 21);
            assertEquals("entry " + i, saved.getText());
            Thread.sleep(2); // the rows are ordered by their save time in ms
        }
        assertNull(manager.saveHistory(picture.getPath(), 1, null, false)); // the table refuses a null text
    }

    /** The intent RecognitionActivity.openHistory builds. */
    private Activity openList(AppLinks.LayoutMode mode) {
        Intent intent = new Intent(app, HistoryListActivity.class);
        // The layout mode goes in as a serializable enum under "mode"; setup() then takes the
        // activity through create, start and resume.
        intent.putExtra("mode", mode);
        return Robolectric.buildActivity(HistoryListActivity.class, intent).setup().get();
    }

    private static String rowText(ListView list, int position) {
        // A fresh row view from the adapter, not the one on screen, so the text is what the
        // adapter binds at this position.
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.history_list_item_text)).getText().toString();
    }

    @Test
    public void newestFirstAtMostTwentyAndTapOpensTheEntryInTheReader() {
        Activity history = openList(AppLinks.LayoutMode.SINGLE_LINE);
        ListView list = (ListView) history.findViewById(R.id.list_history);
        // 21 entries were saved but 20 are listed: the list stops at twenty, newest first, so
        // entry 1 is the one left out.
        assertEquals(20, list.getCount());
        assertEquals("entry 21", rowText(list, 0));
        assertEquals("entry 2", rowText(list, 19));

        // Position 1 is the second newest, entry 20.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The reader is started for a result; the shadow keeps its intent instead of launching it.
        Intent open = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(TextReaderActivity.class.getName(), open.getComponent().getClassName());
        // The reader is built from that very intent, so its extras decide what it shows.
        ActivityController<TextReaderActivity> reader = Robolectric.buildActivity(TextReaderActivity.class, open).setup();
        TextView text = (TextView) reader.get().findViewById(R.id.view_text_reader);
        assertEquals("entry 20", text.getText().toString());

        // an edit made there outlives a turn of the device
        text.performClick();
        // Tapping the reader's text opens the editor, again for a result.
        Intent edit = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(TextEditorActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.view_text_editor)).setText("entry 20 edited");
        editor.findViewById(R.id.text_edit_fin).performClick();
        // The editor's result intent is handed back as the answer to the request the reader made.
        shadowOf(reader.get()).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // recreate destroys and rebuilds the reader as a configuration change does; the edited
        // text must survive rather than fall back to the text the intent carried.
        reader.recreate();
        assertEquals("entry 20 edited",
                ((TextView) reader.get().findViewById(R.id.view_text_reader)).getText().toString());
    }

    @Test
    public void afterATurnOneListWhichBackFromTheReaderRefreshes() throws Exception {
        app.deleteDatabase("history.db"); // a history of one entry
        HistoryManager manager = new HistoryManager(app);
        String picture = new File(app.getCacheDir(), "capture.jpg").getPath();
        manager.saveHistory(picture, 1, "first", false);
        Intent intent = new Intent(app, HistoryListActivity.class).putExtra("mode", AppLinks.LayoutMode.SINGLE_LINE);
        // setup().recreate() puts the list through one turn before the test uses it.
        Activity history = Robolectric.buildActivity(HistoryListActivity.class, intent).setup().recreate().get();
        // After the turn the content frame holds one child, so the rebuilt screen has not stacked
        // a second list on the first.
        assertEquals(1, ((ViewGroup) history.findViewById(R.id.content_frame)).getChildCount());

        ListView list = (ListView) history.findViewById(R.id.list_history);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(history).getNextStartedActivityForResult().intent;
        // Keeps the next save's time after the first's, which puts it at the top of the list.
        Thread.sleep(2);
        manager.saveHistory(picture, 1, "second", false); // captured meanwhile, from a share in another task
        // The reader comes back cancelled with no data, and the list must still reload.
        shadowOf(history).receiveResult(open, Activity.RESULT_CANCELED, null);
        ScreenTestSupport.touch(list, MotionEvent.ACTION_DOWN, 20, 20); // and scrolls the list at once
        ScreenTestSupport.touch(list, MotionEvent.ACTION_MOVE, 20, 80);
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the list holds both rows with the new one first, so coming back
        // from the reader reloaded the store even with a drag under way.
        assertEquals(2, list.getCount());
        assertEquals("second", rowText(list, 0));
    }

    @Test
    public void mushroomReturnsTheTappedText() {
        Activity history = openList(AppLinks.LayoutMode.MUSHROOM);
        ListView list = (ListView) history.findViewById(R.id.list_history);
        // Taps the newest row, at position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        // In this mode the tap ends the screen with RESULT_OK and gives back the row's text under
        // "replace_key".
        assertEquals("entry 21", shadowOf(history).getResultIntent().getStringExtra("replace_key"));
    }
}
