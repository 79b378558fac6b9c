/*
 * Drives the text reader and its editor under Robolectric the way a capture screen starts them. A
 * solid JPEG is written to the cache dir and a history row is saved for it. The reader is then
 * started with an intent carrying the row id, a flagged report whose text field holds the picture
 * path, and the recognized text. The walk-through keeps one reader across copy, share, the turned
 * picture popup, editing, recreation and Back, checking the clipboard, toasts, the DCIM file and
 * the history row. The second test builds the editor alone and checks what it returns when done
 * and when cancelled.
 */
package app.ixnovan.utsushite.copy.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.FirstRunGates;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.history.HistoryItem;
import app.ixnovan.utsushite.copy.history.HistoryManager;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.view.menu.ShareMenuFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The reader and the editor, started the way a capture screen starts the reader. */
@RunWith(RobolectricTestRunner.class)
public class TextReaderTest {

    /**
     * Robolectric's application, fetched anew for each test; it supplies the cache dir, system
     * services, strings and the HistoryManager context.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before any activity is built, so the screens under test start as on a device that
        // has passed its first run.
        FirstRunGates.pass(app);
    }

    /** A 400x300 JPEG in the cache dir, as the capture screens leave one for the reader. */
    private String cachedPicture(String name) throws Exception {
        // 400 wide by 300 high, so a turn by 90 degrees shows as swapped sides (300 by 400) in the
        // checks on the shown and saved picture.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(30, 120, 200));
        // The file name is kept when the picture is saved, which is how the DCIM copy is found
        // later as "capture.jpg".
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** The intent CameraFragment builds after a capture in the vertical mode (flagged preview, history type 0). */
    private Intent captureIntent(String path, String text, int historyId) {
        // Width, height and the full rectangle match the 400x300 picture written by cachedPicture.
        RecognizeReport report = new RecognizeReport(null, 400, 300, new Rectangle(0, 0, 400, 300), "",
                null, OcrEngine.RecognizeTarget.TEXT);
        // The report's text field carries the cached picture's path, not recognized text; that
        // file is shown by the picture button and is gone after Back.
        report.setText(path);
        // Flagged makes the reader show and save the picture turned by 90 degrees, as the popup
        // checks expect.
        report.setFlagged(true);
        Intent intent = new Intent(app, TextReaderActivity.class);
        // Must be the id of an existing history row, because Back writes the shown text into that
        // row.
        intent.putExtra("history_id", historyId);
        intent.putExtra("report", report);
        intent.putExtra("text", text);
        intent.putExtra("PARAM_KEY_FROM_FUNCTION", 0);
        // The same request code that the recognizer test asserts on the intent ControllerActivity
        // starts it with.
        intent.putExtra("PARAM_KEY_FROM_REQUEST_CODE", 90);
        return intent;
    }

    @Test
    public void readerShowsCopiesSharesShowsPictureEditsAndSavesIntoHistory() throws Exception {
        String path = cachedPicture("capture.jpg");
        // Saved first so its id can go into the intent; the row starts as "Hello OCR" and must end
        // as the edited text.
        HistoryItem saved = new HistoryManager(app).saveHistory(path, 0, "Hello OCR", true);
        ActivityController<TextReaderActivity> controller = Robolectric.buildActivity(TextReaderActivity.class,
                captureIntent(path, "Hello OCR", saved.getId())).setup();
        Activity reader = controller.get();
        DrawerLayout drawer = (DrawerLayout) reader.findViewById(R.id.drawer_layout);
        // The reader keeps its left drawer locked closed, so it cannot be swiped open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));

        TextView text = (TextView) reader.findViewById(R.id.view_text_reader);
        assertEquals("Hello OCR", text.getText().toString());

        // copy
        reader.findViewById(R.id.view_button_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello OCR", clipboard.getText().toString());
        assertEquals(app.getString(R.string.msg_copy_to_clipboard), ShadowToast.getTextOfLatestToast());

        // share opens the sheet with the shown text
        reader.findViewById(R.id.view_button_share).performClick();
        // Fragment transactions are committed asynchronously; without running them here the sheet
        // would not yet be found under its tag.
        reader.getFragmentManager().executePendingTransactions();
        DialogFragment sheet = (DialogFragment) reader.getFragmentManager().findFragmentByTag("test");
        assertTrue(sheet instanceof ShareMenuFragment);
        assertEquals("Hello OCR", sheet.getArguments().getString("text"));
        sheet.dismiss();
        // Run again so the dismissal has finished before the next click.
        reader.getFragmentManager().executePendingTransactions();

        // the flagged picture is shown turned 90 degrees, then saved turned into DCIM
        reader.findViewById(R.id.text_display_picture).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        Bitmap shown = ((BitmapDrawable) ((ImageView) popup.getContentView()
                .findViewById(R.id.view_display_picture_dialog)).getDrawable()).getBitmap();
        // 400x300 turned by 90 degrees becomes 300x400, taller than wide.
        assertTrue(shown.getHeight() > shown.getWidth());
        // The popup is sized to the shown bitmap, allowing one pixel of rounding.
        assertTrue(Math.abs(popup.getWidth() - shown.getWidth()) <= 1);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Creates the public DCIM directory in Robolectric's file system so the save has a place
        // to write.
        dcim.mkdirs();
        popup.getContentView().findViewById(R.id.view_save_text).performClick();
        BitmapFactory.Options savedBounds = new BitmapFactory.Options();
        savedBounds.inJustDecodeBounds = true;
        // Only the bounds are decoded; 300 wide and 400 high proves the saved file was turned like
        // the shown one.
        BitmapFactory.decodeFile(new File(dcim, "capture.jpg").getPath(), savedBounds);
        assertEquals(300, savedBounds.outWidth);
        assertEquals(400, savedBounds.outHeight);
        assertEquals(app.getString(R.string.msg_save_picture), ShadowToast.getTextOfLatestToast());
        popup.getContentView().findViewById(R.id.view_close_text).performClick();
        assertFalse(popup.isShowing());

        // tapping the text opens the editor; its result replaces the text
        text.performClick();
        // The reader starts the editor for a result; that same intent is used to build the editor
        // and to hand its result back.
        Intent editIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(TextEditorActivity.class.getName(), editIntent.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(TextEditorActivity.class, editIntent).setup().get();
        ((EditText) editor.findViewById(R.id.view_text_editor)).setText("Hello edited");
        editor.findViewById(R.id.text_edit_fin).performClick();
        // Activities built separately are not linked, so the editor's result code and intent are
        // delivered to the reader by hand.
        shadowOf(reader).receiveResult(editIntent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        assertEquals("Hello edited", text.getText().toString());
        // and outlives a turn of the device
        reader = controller.recreate().get();
        assertEquals("Hello edited",
                ((TextView) reader.findViewById(R.id.view_text_reader)).getText().toString());

        // Back writes the shown text into the history row and drops the cached picture
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        // The row saved at the start now holds the edited text.
        assertEquals("Hello edited", new HistoryManager(app).findHistoryById(saved.getId()).getText());
        // The cached picture is removed once the reader closes.
        assertFalse(new File(path).exists());
    }

    @Test
    public void editorReturnsTextOnDoneAndNothingOnCancel() {
        // as the reader starts it
        Intent intent = new Intent(app, TextEditorActivity.class);
        intent.putExtra("text", "abc");
        intent.putExtra("PARAM_KEY_FROM_FUNCTION", 0);

        // Built with the intent shape the reader uses: text plus function 0.
        Activity done = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        // the drawer is locked closed, not open
        DrawerLayout drawer = (DrawerLayout) done.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        EditText editor = (EditText) done.findViewById(R.id.view_text_editor);
        // The cursor starts after "abc" (length 3), so append adds text at the end.
        assertEquals(3, editor.getSelectionStart());
        editor.append("def");
        // This screen's done control is btn_edit_fin; the walk-through above pressed
        // text_edit_fin, and both lead to a finished editor with RESULT_OK.
        done.findViewById(R.id.btn_edit_fin).performClick();
        assertTrue(done.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        // "abc" plus the appended "def".
        assertEquals("abcdef", shadowOf(done).getResultIntent().getStringExtra("text"));

        Activity cancelled = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        ((EditText) cancelled.findViewById(R.id.view_text_editor)).setText("");
        // Copying an empty editor puts up the no-input toast instead of filling the clipboard.
        cancelled.findViewById(R.id.view_button_copy).performClick();
        assertEquals(app.getString(R.string.msg_copy_no_input), ShadowToast.getTextOfLatestToast());
        cancelled.findViewById(R.id.text_edit_back).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // Cancel sets no result intent, so the reader keeps its text unchanged.
        assertNull(shadowOf(cancelled).getResultIntent());
    }
}
