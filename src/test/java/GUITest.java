/*
 * Tests the relay scheduler by starting it once through GUI.main and then driving its window,
 * checking GUI's static fields and the bytes held by the jd2xx.JD2XX boards. start() runs once and
 * finds the on/off and relay combos and the day and time fields by walking the component tree, so
 * every helper that uses them depends on it. Each test changes widgets and models only through
 * edt, so the work runs on the Swing event thread and has finished before the assertions run.
 * Board bytes persist between tests, and reset() after each test empties the schedule and selects
 * board 1 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program once through GUI.main, with ten boards on the jd2xx stand-in, and drives its
 * window on the Swing event thread. Needs an X display with a system tray (see README).
 */
public class GUITest {

	/**
	 * Expected board names in device order, compared against model1.
	 */
	static final List<String> BOARDS = new ArrayList<>();
	static final String R1 = "Board1.Relay1.ON / 01.02.2027 / 10:00:00";
	static final String R2 = "Board1.Relay2.OFF / 01.02.2027 / 11:00:00";

	static JComboBox<?> onOff, relay;
	static JTextField day, time;
	/**
	 * GUI.State is captured right after main, before any test can select another board.
	 */
	static int stateAtStart;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("jd2xx.boards", "10");
		for (int n = 1; n <= 10; n++)
			BOARDS.add("USB Relay Board " + n);
		// 9 sets bits 0 and 3 on board 1; startShowsBoardsAndRunningClock expects GUI to read back
		// exactly this byte at start.
		writeBoard(0, 9);
		GUI.main(new String[0]);
		stateAtStart = GUI.State;
		// The two combos are told apart by a first item of "ON". The text fields are told apart
		// only by tree order: the first found is the day, and any later one becomes the time.
		for (Component c : components(GUI.frame.getContentPane(), new ArrayList<>())) {
			if (c instanceof JComboBox) {
				JComboBox<?> combo = (JComboBox<?>) c;
				if ("ON".equals(combo.getItemAt(0)))
					onOff = combo;
				else
					relay = combo;
			} else if (c instanceof JTextField) {
				if (day == null)
					day = (JTextField) c;
				else
					time = (JTextField) c;
			}
		}
	}

	@After
	public void reset() throws Exception {
		// Selecting index 0 again leaves the next test on board 1 even if this test picked another
		// board or cleared the selection.
		edt(() -> {
			GUI.model2.removeAllElements();
			GUI.list1.setSelectedIndex(0);
		});
	}

	/**
	 * Depth-first: each container is added before its children, so the order follows the layout
	 * tree.
	 */
	static List<Component> components(Container parent, List<Component> found) {
		for (Component c : parent.getComponents()) {
			found.add(c);
			if (c instanceof Container)
				components((Container) c, found);
		}
		return found;
	}

	/**
	 * invokeAndWait blocks until the action has run, and it throws if it is called from the event
	 * thread itself.
	 */
	static void edt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/**
	 * The first button whose trimmed text matches is returned, so labels padded with spaces still
	 * match.
	 */
	static JButton button(String text) {
		for (Component c : components(GUI.frame.getContentPane(), new ArrayList<>()))
			if (c instanceof JButton && ((JButton) c).getText().trim().equals(text))
				return (JButton) c;
		throw new AssertionError("no button " + text);
	}

	static void click(String text) throws Exception {
		// The button is looked up on the calling thread, and only the click runs on the event
		// thread.
		edt(button(text)::doClick);
	}

	/** Clicks a button that opens a modal dialog, closes the dialog and returns its title. */
	static String clickToDialog(String text) throws Exception {
		// invokeLater is needed because a modal dialog blocks doClick until it closes, so
		// invokeAndWait would hang the test thread here.
		SwingUtilities.invokeLater(button(text)::doClick);
		// Up to 100 polls about 50 ms apart, so roughly five seconds. The sleep sits in the update
		// clause, so the first check happens without delay.
		for (int wait = 0; wait < 100; wait++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					edt(w::dispose);
					// This empty task waits behind the events already queued, so the rest of the
					// click handler finishes before the test asserts.
					edt(() -> {});
					return ((JDialog) w).getTitle();
				}
		throw new AssertionError("no dialog after " + text);
	}

	/**
	 * Each call opens a new handle on the device index, and the byte stays after close because
	 * JD2XX keeps it per index. An index outside the board count throws IOException.
	 */
	static void writeBoard(int device, int value) throws Exception {
		jd2xx.JD2XX board = new jd2xx.JD2XX();
		board.open(device);
		board.write(value);
		board.close();
	}

	static byte readBoard(int device) throws Exception {
		jd2xx.JD2XX board = new jd2xx.JD2XX();
		board.open(device);
		// The byte comes back signed, so 0x81 reads as -127.
		byte value = board.read(1)[0];
		board.close();
		return value;
	}

	static void input(String onOffItem, String relayItem, String date, String hour) throws Exception {
		edt(() -> {
			onOff.setSelectedItem(onOffItem);
			relay.setSelectedItem(relayItem);
			day.setText(date);
			time.setText(hour);
		});
	}

	/**
	 * The rows go straight into the model, so Add's input checks are skipped.
	 */
	static void rows(String... rows) throws Exception {
		edt(() -> Arrays.stream(rows).forEach(GUI.model2::addElement));
	}

	static void selectRow(int index) throws Exception {
		edt(() -> GUI.list2.setSelectedIndex(index));
	}

	static void assertRows(String... rows) {
		assertEquals(Arrays.asList(rows), Collections.list(GUI.model2.elements()));
	}

	/** bits[k] is '1' where led k+1 must be lit. */
	static void assertLeds(String bits) {
		// A led counts as lit only when its background equals GUI.ColorOn, and any other color
		// counts as off.
		JPanel[] leds = { GUI.led1, GUI.led2, GUI.led3, GUI.led4, GUI.led5, GUI.led6, GUI.led7, GUI.led8 };
		for (int k = 0; k < 8; k++)
			assertEquals("led" + (k + 1), bits.charAt(k) == '1', GUI.ColorOn.equals(leds[k].getBackground()));
	}

	@Test
	public void startShowsBoardsAndRunningClock() throws Exception {
		assertTrue(GUI.frame.isVisible());
		assertEquals(BOARDS, Collections.list(GUI.model1.elements()));
		assertEquals(0, GUI.list1.getSelectedIndex());
		assertEquals("board 1's byte read at start", 9, stateAtStart);
		// Waiting just over a second ensures the clock label has been updated at least once since
		// start.
		Thread.sleep(1100);
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy / HH:mm:ss");
		long shown = format.parse(GUI.clock.getText()).getTime();
		// The label shows whole seconds, so a 2.5 s tolerance covers truncation plus timer lag.
		assertTrue(GUI.clock.getText(), Math.abs(System.currentTimeMillis() - shown) < 2500);
	}

	@Test
	public void refreshListsBoardsAgain() throws Exception {
		edt(() -> GUI.model1.addElement("gone"));
		click("Refresh");
		assertEquals(BOARDS, Collections.list(GUI.model1.elements()));
	}

	@Test
	public void selectingBoardReadsItsByte() throws Exception {
		writeBoard(1, 5);
		edt(() -> GUI.list1.setSelectedIndex(1));
		assertEquals(5, GUI.State);
		// 5 is 00000101, so bits 0 and 2 light leds 1 and 3.
		assertLeds("10100000");
	}

	@Test
	public void addAppendsRowsAndMarksInvalidInput() throws Exception {
		input("ON", "Relay5", "01.02.2027", "10:20:30");
		click("Add");
		input("OFF", "All", "01.02.2027", "10:20:31");
		click("Add");
		assertRows("Board1.Relay5.ON / 01.02.2027 / 10:20:30", "Board1.All.OFF / 01.02.2027 / 10:20:31");

		// Both the day and the hour are invalid, but only the day field turns red.
		input("ON", "Relay1", "31.04.2027", "25:00:00");
		click("Add");
		assertEquals(Color.RED, day.getBackground());
		assertEquals(Color.white, time.getBackground());
		input("ON", "Relay1", "30.04.2027", "25:00:00");
		click("Add");
		assertEquals(Color.white, day.getBackground());
		assertEquals(Color.RED, time.getBackground());
		// Neither rejected input added a row.
		assertEquals(2, GUI.model2.getSize());
	}

	@Test
	public void insertPutsRowAtSelectedIndex() throws Exception {
		rows(R1, R2);
		input("ON", "Relay8", "02.02.2027", "12:00:00");
		// With no row selected, Insert adds nothing.
		click("Insert");
		assertRows(R1, R2);
		selectRow(1);
		input("ON", "Relay8", "02.02.2027", "12:00:00");
		click("Insert");
		assertRows(R1, "Board1.Relay8.ON / 02.02.2027 / 12:00:00", R2);
	}

	@Test
	public void changeReplacesSelectedRow() throws Exception {
		rows(R1, R2);
		selectRow(0);
		input("OFF", "Relay4", "03.02.2027", "13:00:00");
		click("Change");
		assertRows("Board1.Relay4.OFF / 03.02.2027 / 13:00:00", R2);

		input("ON", "Relay4", "31.02.2027", "13:00:00");
		click("Change");
		assertEquals(Color.RED, day.getBackground());
		input("ON", "Relay4", "03.02.2027", "13:00:00");
		// With no board selected, Change leaves the row as it was.
		edt(GUI.list1::clearSelection);
		click("Change");
		assertRows("Board1.Relay4.OFF / 03.02.2027 / 13:00:00", R2);
	}

	@Test
	public void deleteRemovesSelectedRowAndDeleteAllEmpties() throws Exception {
		rows(R1, R2);
		selectRow(0);
		click("Delete");
		assertRows(R2);
		rows(R1);
		click("Delete All");
		assertRows();
	}

	@Test
	public void selectingRowFillsInputsAndBoard() throws Exception {
		rows(R1, "Board2.Relay5.OFF / 03.04.2027 / 12:34:56", "Board1.All.ON / 05.06.2027 / 07:08:09");
		selectRow(1);
		assertEquals("OFF", onOff.getSelectedItem());
		assertEquals("Relay5", relay.getSelectedItem());
		assertEquals("03.04.2027", day.getText());
		assertEquals("12:34:56", time.getText());
		assertEquals(1, GUI.list1.getSelectedIndex());
		selectRow(2);
		assertEquals("ON", onOff.getSelectedItem());
		assertEquals("All", relay.getSelectedItem());
		assertEquals(0, GUI.list1.getSelectedIndex());
		rows("Board10.Relay3.ON / 05.06.2027 / 07:08:09");
		selectRow(3);
		assertEquals("Relay3", relay.getSelectedItem());
		assertEquals(9, GUI.list1.getSelectedIndex());
	}

	@Test
	public void saveWritesRowsAndLoadReplacesThem() throws Exception {
		File file = File.createTempFile("schedule", ".txt");
		file.deleteOnExit();
		// A one-element array lets the test swap the returned file after the anonymous chooser has
		// captured it.
		File[] chosen = { file };
		GUI._fileChooser = new JFileChooser() {
			@Override
			public int showOpenDialog(Component parent) {
				return APPROVE_OPTION;
			}

			@Override
			public int showSaveDialog(Component parent) {
				return APPROVE_OPTION;
			}

			@Override
			public File getSelectedFile() {
				return chosen[0];
			}
		};
		rows(R1, R2);
		click("Save");
		assertEquals(Arrays.asList(R1, R2), Files.readAllLines(file.toPath()));
		Files.write(file.toPath(), Arrays.asList(R2));
		click("Load");
		assertRows(R2);

		// A child of a regular file cannot be opened, so both Save and Load fail and show their
		// error dialogs.
		chosen[0] = new File(file, "missing");
		assertEquals("Write Error", clickToDialog("Save"));
		assertEquals("Read Error", clickToDialog("Load"));
		// The failed load left the rows in place.
		assertRows(R2);
	}

	@Test
	public void clockSwitchesRelaysAtScheduledSecond() throws Exception {
		// Each action is scheduled for two seconds in a row; boards 2 and 10 get their own rows
		// with the first, and board 2 keeps the relay it already had on.
		writeBoard(0, 0);
		// -128 is 0x80, relay 8 of board 2. After Board2.Relay1.ON the board should hold 0x81.
		writeBoard(1, -128);
		writeBoard(9, 0);
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy / HH:mm:ss");
		// Truncated to a whole second, so the scheduled times fall on exact label ticks.
		long second = System.currentTimeMillis() / 1000 * 1000;
		String[] actions = { "Board1.Relay3.ON", "Board1.All.ON", "Board1.All.OFF" };
		String[] expected = { "00100000", "11111111", "00000000" };
		int[] bytes = { 4, -1, 0 };
		for (int a = 0; a < 3; a++)
			for (int s = 0; s < 2; s++) {
				// Action a runs at second+2+3a and +3+3a seconds: +2/+3, +5/+6 and +8/+9.
				String when = " / " + format.format(new Date(second + 2000 + 3000 * a + 1000 * s));
				rows(actions[a] + when);
				if (a == 0)
					rows("Board2.Relay1.ON" + when, "Board10.Relay3.ON" + when);
			}
		for (int a = 0; a < 3; a++) {
			// Checks run at +4.5, +7.5 and +10.5 s, half a second after each action's second slot.
			// If building the rows took too long, the sleep time would be negative and sleep
			// throws IllegalArgumentException.
			Thread.sleep(second + 4500 + 3000 * a - System.currentTimeMillis());
			// Clearing the selection first makes selecting index 0 read board 1's byte into
			// GUI.State again.
			edt(() -> {
				GUI.list1.clearSelection();
				GUI.list1.setSelectedIndex(0);
			});
			assertEquals(actions[a], bytes[a], GUI.State);
			assertLeds(expected[a]);
			// Boards 2 and 10 appear only in action 0's rows, so the later All rows for Board1
			// must leave them unchanged.
			assertEquals("board 2", (byte) 0x81, readBoard(1));
			assertEquals("board 10", 4, readBoard(9));
		}
	}

	@Test
	public void trayIconTogglesWindow() throws Exception {
		assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(GUI.trayIcon));
		ActionEvent click = new ActionEvent(GUI.trayIcon, ActionEvent.ACTION_PERFORMED, null);
		// The frame is visible at start, so the first dispatched click must hide it and the second
		// must show it.
		for (boolean visible : new boolean[] { false, true }) {
			edt(() -> {
				for (ActionListener listener : GUI.trayIcon.getActionListeners())
					listener.actionPerformed(click);
			});
			assertEquals(visible, GUI.frame.isVisible());
		}
	}

	@Test
	public void datesAndTimesMustHaveFullLengthAndValidRanges() {
		// Surrounding spaces are accepted, while a one-digit day or a day past the month's end is
		// rejected.
		assertTrue(GUI.isValidDate(" 30.04.2027 "));
		assertFalse(GUI.isValidDate(null));
		assertFalse(GUI.isValidDate("1.04.2027"));
		assertFalse(GUI.isValidDate("31.04.2027"));
		assertTrue(GUI.isValidTime("23:59:59"));
		assertFalse(GUI.isValidTime("9:00:00"));
		assertFalse(GUI.isValidTime("24:00:00"));
	}

	@Test
	public void setLedsLightsLedOfEachBit() throws Exception {
		edt(() -> GUI.SetLeds(5));
		assertLeds("10100000");
		// -128 sets only bit 7, so only led 8 lights.
		edt(() -> GUI.SetLeds(-128));
		assertLeds("00000001");
	}
}
