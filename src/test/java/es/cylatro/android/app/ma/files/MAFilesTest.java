/*
 * Exercises the notes list, the note editor and the file explorer under Robolectric on the
 * emulated external storage. setUp creates a Notes folder with two text notes and a picture, and
 * each test starts its screens through a ScreenDriver that tearDown closes. The helpers read rows
 * from the list adapter, move the selection with arrow keys and press Enter, and screens the list
 * asks for are launched from its recorded intents. close feeds the editor's result back into the
 * list as Android would. The editor's autosave step and timer are reached by reflection on private
 * fields, so those field names must keep matching MAFilesComposeDlg.
 */
package es.cylatro.android.app.ma.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.app.ma.ScreenDriver;
import es.cylatro.android.app.ma.fileexplorer.MAFileExplorerActivity;

/** Notes and the file explorer, on Robolectric's external storage, started as the home screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class MAFilesTest {
	private ScreenDriver driver;
	private File root;
	private File notes;

	@Before
	public void setUp() throws Exception {
		driver = new ScreenDriver();
		root = Environment.getExternalStorageDirectory();
		notes = new File(root, "Notes");
		notes.mkdirs();
		write(new File(notes, "shopping.txt"), "milk\neggs");
		write(new File(notes, "ideas.txt"), "fly");
		// photo.jpg is never listed in the notes list, which shows only the up row and the two
		// .txt notes.
		write(new File(notes, "photo.jpg"), "jpg");
	}

	@After
	public void tearDown() {
		driver.close();
	}

	private static void write(File file, String text) throws Exception {
		// Writes and reads use UTF-8, so single-byte text keeps its length in bytes, as the size
		// check further down relies on.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> rows(MAFilesActivity screen) {
		// Each row is its adapter item's toString; row 0 is the up entry whenever the list is
		// unfiltered.
		ListAdapter items = screen.getListView().getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
			rows.add(items.getItem(i).toString());
		return rows;
	}

	private String string(int id) {
		return driver.app.getString(id);
	}

	/** Moves with the arrow keys to the row at a position. */
	private static void go(MAFilesActivity screen, int position) {
		// Presses UP at most 20 times while the selection is below the target, then lets
		// ScreenDriver.select move down to it; the cap ends the loop if the selection never rises.
		for (int i = 0; i < 20 && screen.getListView().getSelectedItemPosition() > position; i++)
			ScreenDriver.key(screen, KeyEvent.KEYCODE_DPAD_UP);
		ScreenDriver.select(screen, position);
	}

	/** Presses Enter on the row at a position. */
	private static void enter(MAFilesActivity screen, int position) {
		go(screen, position);
		ScreenDriver.key(screen, KeyEvent.KEYCODE_ENTER);
	}

	/** Opens the row at a position with Enter and starts the screen it asks for. */
	private Activity open(MAFilesActivity screen, int position) throws Exception {
		enter(screen, position);
		// Takes the for-result intent that the list recorded and starts that screen through the
		// driver.
		return driver.start(shadowOf(screen).getNextStartedActivityForResult().intent);
	}

	/** Back in the list once the editor has finished, as Android delivers its result. */
	private static void close(MAFilesActivity list, MAFilesComposeDlg editor) {
		// Uses the list's next recorded for-result intent as the request and the editor's result
		// code and intent as the reply.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** What the editor's autosave timer runs each period (a java.util.Timer, on real time). */
	private static void autosaveTick(MAFilesComposeDlg editor) throws Exception {
		// Runs the Runnable held in the private autoSaveTick field directly, so the test does not
		// wait for the real-time timer.
		Field tick = MAFilesComposeDlg.class.getDeclaredField("autoSaveTick");
		tick.setAccessible(true);
		((Runnable) tick.get(editor)).run();
	}

	/** The notes list started as the home screen starts it. */
	private MAFilesActivity notes() throws Exception {
		return driver.start(MAFilesActivity.class, new Intent().setClassName(driver.app.getPackageName(), MAFilesActivity.class.getName()));
	}

	/** The editor of a new note, from the list's button, once ready. */
	private MAFilesComposeDlg newNote(MAFilesActivity list) throws Exception {
		list.findViewById(R.id.files_new_file_btn).performClick();
		// peek leaves the recorded intent in place so that close can take it later with
		// getNextStartedActivityForResult.
		MAFilesComposeDlg editor = (MAFilesComposeDlg) driver.start(shadowOf(list).peekNextStartedActivityForResult().intent);
		// Save is enabled once the editor is ready, and the tests wait for that before typing.
		ScreenDriver.waitFor(() -> editor.findViewById(R.id.files_SaveBtn).isEnabled());
		return editor;
	}

	@Test
	public void notesAreListedWrittenOpenedEditedAndAutosaved() throws Exception {
		MAFilesActivity list = notes();
		String up = string(R.string.files_PathUp);
		// The up entry comes first, then the names in alphabetical order.
		assertEquals(Arrays.asList(up, "ideas.txt", "shopping.txt"), rows(list));
		ScreenDriver.select(list, 1);
		assertTrue(driver.spoken().contains("ideas.txt 2 of 3"));

		// A new note, named through the prompt with the default name offered
		MAFilesComposeDlg editor = newNote(list);
		((EditText) editor.findViewById(R.id.files_message)).setText("call Ana");
		editor.findViewById(R.id.files_SaveBtn).performClick();
		ScreenDriver.idle(0);
		// With no name yet, saving prompts with Note1.txt as the default because no numbered note
		// exists.
		assertEquals("Note1.txt", ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).getText().toString());
		ScreenDriver.answer(android.R.id.button1);
		assertEquals("call Ana", read(new File(notes, "Note1.txt")));
		assertTrue(driver.spoken().contains(string(R.string.files_FileSaved)));
		editor.findViewById(R.id.files_CancelBtn).performClick();
		// Cancel right after a successful save finishes the editor without asking.
		assertTrue(editor.isFinishing());
		close(list, editor);
		assertEquals(Arrays.asList(up, "ideas.txt", "Note1.txt", "shopping.txt"), rows(list));

		// An existing note shows its text; edits are saved to it and autosaved to a copy
		MAFilesComposeDlg note = (MAFilesComposeDlg) open(list, 3);
		EditText text = (EditText) note.findViewById(R.id.files_message);
		ScreenDriver.waitFor(() -> note.findViewById(R.id.files_SaveBtn).isEnabled());
		assertEquals("milk\neggs", text.getText().toString());
		text.append("\nbread");
		// The autosave writes the current text to Autosave1.txt beside the note; Save writes the
		// note itself, and Cancel then removes the autosave copy.
		autosaveTick(note);
		assertEquals("milk\neggs\nbread", read(new File(notes, "Autosave1.txt")));
		note.findViewById(R.id.files_SaveBtn).performClick();
		assertEquals("milk\neggs\nbread", read(new File(notes, "shopping.txt")));
		note.findViewById(R.id.files_CancelBtn).performClick();
		assertTrue(note.isFinishing());
		assertFalse(new File(notes, "Autosave1.txt").exists());
	}

	@Test
	public void aNoteThatCouldNotBeWrittenIsNotLeftWithoutAskingAndItsTimerEndsWithIt() throws Exception {
		// A folder named plans.txt is created ahead of time, so writing the note as "plans" fails.
		new File(notes, "plans.txt").mkdir();	// a folder where the note would be written
		MAFilesActivity list = notes();
		MAFilesComposeDlg editor = newNote(list);
		((EditText) editor.findViewById(R.id.files_message)).setText("call Ana");
		editor.findViewById(R.id.files_SaveBtn).performClick();
		ScreenDriver.idle(0);
		((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("plans");
		ScreenDriver.answer(android.R.id.button1);
		// The failed write is never announced as saved.
		assertFalse(driver.spoken().contains(string(R.string.files_FileSaved)));
		editor.findViewById(R.id.files_CancelBtn).performClick();
		// Cancel with unsaved text shows the discard question instead of finishing, and the
		// negative answer leaves the editor open.
		assertFalse(editor.isFinishing());
		assertEquals(string(R.string.files_DiscardChanges), ((TextView) ShadowDialog.getLatestDialog().findViewById(es.cylatro.android.lib.accessibility.R.id.message)).getText().toString());
		ScreenDriver.answer(android.R.id.button2);

		// Android destroys the note without its exit: the autosave timer is cancelled
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(editor);
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so reaching fail
		// would mean that the timer outlived onDestroy.
		Field timer = MAFilesComposeDlg.class.getDeclaredField("autoSaveTimer");
		timer.setAccessible(true);
		try {
			((Timer) timer.get(editor)).schedule(new TimerTask() { public void run() { } }, 0);
			fail("the timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	/** Chooses a quick-menu option on the row of that name and answers the prompt with a text. */
	private static void prompt(MAFilesActivity explorer, String row, String option, String text) {
		// With text null nothing is typed, and the prompt is confirmed as shown; the delete
		// options use this.
		go(explorer, rows(explorer).indexOf(row));
		ScreenDriver.choose(explorer, option);
		if (text != null)
			((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText(text);
		ScreenDriver.answer(android.R.id.button1);
	}

	@Test
	public void explorerBrowsesOpensAndCreatesRenamesAndDeletesFolders() throws Exception {
		File music = new File(root, "Music");
		music.mkdirs();
		File song = new File(music, "song.mp3");
		write(song, "mp3");
		write(new File(root, "todo.txt"), "call");
		// The explorer entry screen finishes at once after starting the list screen, which the
		// test then launches from the recorded intent.
		Activity launcher = driver.start(MAFileExplorerActivity.class, new Intent().setClassName(driver.app.getPackageName(), MAFileExplorerActivity.class.getName()));
		assertTrue(launcher.isFinishing());
		MAFilesActivity explorer = (MAFilesActivity) driver.start(shadowOf(launcher).getNextStartedActivity());
		String up = string(R.string.files_PathUp);
		assertEquals(Arrays.asList(up, "Music", "Notes", "todo.txt"), rows(explorer));

		// Into a folder, another app for a file that is not a note (after the warning), and up again
		enter(explorer, 1);
		assertEquals(Arrays.asList(up, "song.mp3"), rows(explorer));
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "org.example.player";
		player.activityInfo.name = "Player";
		// Registers an app for ACTION_VIEW on the song's file Uri so that opening song.mp3 finds a
		// handler; the warning shown first is confirmed with button1.
		shadowOf(driver.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song)), player);
		enter(explorer, 1);
		ScreenDriver.answer(android.R.id.button1);
		assertEquals(Uri.fromFile(song), shadowOf(explorer).getNextStartedActivity().getData());
		// Row 0 goes up from Music back to the storage root.
		enter(explorer, 0);
		assertEquals(Arrays.asList(up, "Music", "Notes", "todo.txt"), rows(explorer));

		// Going above the storage asks first
		enter(explorer, 0);
		assertTrue(driver.spoken().contains(string(R.string.files_warningUnsafeDirectoryMsg)));
		ScreenDriver.answer(android.R.id.button2);
		assertEquals("Path: " + root.getPath(), ((TextView) explorer.findViewById(R.id.files_txtHeader)).getText().toString());

		// A text file opens in the note editor
		enter(explorer, 3);
		Intent editor = shadowOf(explorer).getNextStartedActivityForResult().intent;
		assertEquals(MAFilesComposeDlg.class.getName(), editor.getComponent().getClassName());
		assertEquals("todo.txt", editor.getStringExtra("nameNote"));
		assertEquals(root.getPath(), editor.getStringExtra("createPath"));

		// New folder, renamed, then deleted with its contents once confirmed
		prompt(explorer, "Music", string(R.string.files_command_create_dir), "Docs");
		assertEquals(Arrays.asList(up, "Docs", "Music", "Notes", "todo.txt"), rows(explorer));
		prompt(explorer, "Docs", string(R.string.files_command_rename_dir), "Papers");
		// A file is put inside Papers so that the delete also proves the folder's contents are
		// removed.
		write(new File(root, "Papers/bill.txt"), "10");
		assertEquals(Arrays.asList(up, "Music", "Notes", "Papers", "todo.txt"), rows(explorer));
		prompt(explorer, "Papers", string(R.string.files_command_delete_dir), null);
		assertEquals(Arrays.asList(up, "Music", "Notes", "todo.txt"), rows(explorer));
		assertFalse(new File(root, "Papers").exists());
	}

	@Test
	public void typingFiltersByTheStartOfNamesAndClearingRestoresTheList() throws Exception {
		MAFilesActivity list = notes();
		EditText filter = (EditText) list.findViewById(R.id.files_detail_filtertext);
		// "SH" matches shopping.txt regardless of case, and the up row is hidden while a filter is
		// set; "txt" matches nothing, because only the start of a name counts.
		filter.setText("SH");
		ScreenDriver.waitFor(() -> rows(list).equals(Arrays.asList("shopping.txt")));
		filter.setText("txt");
		ScreenDriver.waitFor(() -> rows(list).isEmpty());
		filter.setText("");
		// Clearing the filter restores the up row and both notes.
		ScreenDriver.waitFor(() -> rows(list).size() == 3);
	}

	@Test
	public void newNotesAndFoldersGetDefaultNamesAndLongNamesAreCut() throws Exception {
		// With Note1 and Note5 present, the default becomes Note6, one past the highest number,
		// not the first unused one.
		write(new File(notes, "Note1.txt"), "a");
		write(new File(notes, "Note5.txt"), "b");
		MAFilesActivity list = notes();
		MAFilesComposeDlg editor = newNote(list);
		((EditText) editor.findViewById(R.id.files_message)).setText("x");
		editor.findViewById(R.id.files_SaveBtn).performClick();
		ScreenDriver.idle(0);
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
		assertEquals("Note6.txt", name.getText().toString());
		// A name without an extension is saved with .txt added.
		name.setText("list");
		ScreenDriver.answer(android.R.id.button1);
		assertEquals("x", read(new File(notes, "list.txt")));
		editor.findViewById(R.id.files_CancelBtn).performClick();
		assertTrue(editor.isFinishing());

		String folder = string(R.string.files_command_create_dir);
		// A blank folder name falls back to the files_newDirectory string.
		prompt(list, "ideas.txt", folder, " ");
		assertTrue(new File(notes, string(R.string.files_newDirectory)).isDirectory());
		// A 70-character name is cut to the length that the files_maxFilenamePath string gives.
		String longName = new String(new char[70]).replace('\0', 'a');
		prompt(list, "ideas.txt", folder, longName);
		assertTrue(new File(notes, longName.substring(0, Integer.parseInt(string(R.string.files_maxFilenamePath)))).isDirectory());
	}

	@Test
	public void renameKeepsTheTextOrTheNameWhenLeftEmptyAndDeleteWaitsForConfirmation() throws Exception {
		MAFilesActivity list = notes();
		String up = string(R.string.files_PathUp);
		String rename = string(R.string.files_command_rename_file);
		// Renaming keeps the note's content, and a blank new name leaves the old name as it was.
		prompt(list, "ideas.txt", rename, "plans.txt");
		assertEquals("fly", read(new File(notes, "plans.txt")));
		assertEquals(Arrays.asList(up, "plans.txt", "shopping.txt"), rows(list));
		prompt(list, "plans.txt", rename, " ");
		assertEquals(Arrays.asList(up, "plans.txt", "shopping.txt"), rows(list));

		// Row 2 is shopping.txt; declining the delete keeps the file.
		go(list, 2);
		ScreenDriver.choose(list, string(R.string.files_command_delete_file));
		ScreenDriver.answer(android.R.id.button2);
		assertTrue(new File(notes, "shopping.txt").exists());
		prompt(list, "shopping.txt", string(R.string.files_command_delete_file), null);
		assertFalse(new File(notes, "shopping.txt").exists());
		assertEquals(Arrays.asList(up, "plans.txt"), rows(list));
	}

	@Test
	public void aLongNoteLoadsWholeAndANoteOverOneMegabyteIsRefused() throws Exception {
		StringBuilder text = new StringBuilder("line 0");
		for (int i = 1; i < 2000; i++)
			text.append("\nline ").append(i);
		write(new File(notes, "long.txt"), text.toString());
		File big = new File(notes, "big.txt");
		// 1000001 single-byte characters make the file one byte over a million.
		write(big, new String(new char[1000001]).replace('\0', 'x'));
		MAFilesActivity list = notes();
		// The rows are now up, big.txt, ideas.txt, long.txt and shopping.txt, so row 3 is long.txt
		// and row 1 is big.txt.
		MAFilesComposeDlg note = (MAFilesComposeDlg) open(list, 3);
		ScreenDriver.waitFor(() -> note.findViewById(R.id.files_SaveBtn).isEnabled());
		assertEquals(text.toString(), ((EditText) note.findViewById(R.id.files_message)).getText().toString());
		note.findViewById(R.id.files_CancelBtn).performClick();

		// Earlier speech is read and discarded so that the refusal is checked on its own.
		driver.spoken();
		MAFilesComposeDlg refused = (MAFilesComposeDlg) open(list, 1);
		String tooLarge = string(R.string.files_fileTooLarge);
		assertEquals(tooLarge, ((EditText) refused.findViewById(R.id.files_message)).getText().toString());
		assertTrue(driver.spoken().contains(tooLarge));
		// Saving asks for another name: the large file is left as it is
		ScreenDriver.waitFor(() -> refused.findViewById(R.id.files_SaveBtn).isEnabled());
		refused.findViewById(R.id.files_SaveBtn).performClick();
		ScreenDriver.idle(0);
		// Saving the refused file prompts for a new name (default Note1.txt) instead of
		// overwriting it, and declining leaves big.txt at its full length.
		assertEquals("Note1.txt", ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).getText().toString());
		ScreenDriver.answer(android.R.id.button2);
		refused.findViewById(R.id.files_CancelBtn).performClick();
		assertTrue(refused.isFinishing());
		assertEquals(1000001, big.length());
	}
}
