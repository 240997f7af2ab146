/*
 * Runs a desktop scheduler that switches the eight outputs of up to ten USB relay boards at
 * entered dates and times. main builds a fixed-position Swing window: a board list filled by
 * Refresh through OpenPort, a schedule list of text rows, input fields, and eight panels that
 * mirror an output byte through SetLeds. Schedule rows are plain strings of the form
 * BoardN.RelayM.ON / dd.MM.yyyy / HH:mm:ss. The Add, Insert and Change buttons build them, Save
 * and Load write and read them one per line, and they are parsed in two places: the schedule
 * selection listener and a background Clock thread. That thread wakes at each full second and,
 * for each row containing the current time, reads the row's board output byte, updates it,
 * writes it to the board handle in jd and shows it on the panels.
 */
import java.awt.AWTException;
import java.awt.Color;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Every field and method is static, so the window, the list models and the board handles are
 * single shared objects used both by Swing listeners and by the Clock thread started in main.
 */
public class GUI {

	/**
	 * Lists boards found by Refresh. The selected index is used directly as the port number by its
	 * selection listener, and plus one as the board number in new schedule rows.
	 */
	static JList list1;
	static DefaultListModel model1;

	/**
	 * Holds the schedule rows as strings; the Clock thread scans it every pass, so row text must
	 * keep the exact layout the parsing expects.
	 */
	static JList list2;
	static DefaultListModel model2;	
	
	public static Object[] devs;
	
	/**
	 * Device handles indexed by port number 0 to 9. main replaces each with a fresh object before
	 * the first Refresh, and OpenPort replaces one again when probing it fails.
	 */
	static jd2xx.JD2XX[] jd = new jd2xx.JD2XX[10];
	static jd2xx.JD2XX test = new jd2xx.JD2XX();
	public static int BoardsCount = 0;

	/**
	 * Keeps its previous value, initially 0, when the board list has no selection.
	 */
	public static int CurrentBoard = 0;
	
	
	
	// Create a Frame window
	static final JFrame frame = new JFrame("Example JExtraPack - Alarm");

	// Frame dimengions
	static int X = 400;
	static int Y = 200;
	static int Width = 600;
	static int Heigh = 400;

	// Clock
	static JLabel clock = new JLabel();

	static JFileChooser _fileChooser = new JFileChooser();
	@SuppressWarnings("unused")
	static String FileName;

	// Buttons position
	static int buttonsX = 16;
	static int buttonsY = 20;
	static int buttonStepX = 210;
	static int ButtonStepY = 60;
	static int ButtonWidth = 150;
	/**
	 * ButtonHeigh minus 10 gives the 25-pixel height of the schedule buttons; the Refresh button
	 * uses the full 35.
	 */
	static int ButtonHeigh = 35;

	// List box position
	static int ListX = 420;
	static int ListY = 40;
	static int ListWidth = 150;
	static int ListHeigh = 280;

	// Green Leds place
	static int LedX = 48;
	static int LedY = 352;
	static int LedW = 48;
	static int LedH = 14;

	// Green Leds
	static JPanel led1 = new JPanel();
	static JPanel led2 = new JPanel();
	static JPanel led3 = new JPanel();
	static JPanel led4 = new JPanel();
	static JPanel led5 = new JPanel();
	static JPanel led6 = new JPanel();
	static JPanel led7 = new JPanel();
	static JPanel led8 = new JPanel();

	static Color ColorOn = Color.green;
	/**
	 * A null background makes a panel take its parent's background, so an off LED blends into the
	 * frame.
	 */
	static Color ColorOff = null;

	/**
	 * Output byte last read from the selected board; it is 0 until a read succeeds, so main's
	 * SetLeds(State) call starts with every LED off.
	 */
	public static int State;

	// State place
	static int StateX = 270;
	static int StateY = 20;

	static int StepState = 20;

	static int StateWidth = 100;
	static int StateHeigh = 20;

	// Tray icon
	public static String PicName = "Logo.png";
	/**
	 * Images are looked up through GUI.class, whose loader searches the class path; JFrame's
	 * class lives in the java.desktop module and would not find them.
	 */
	static Image image = Toolkit.getDefaultToolkit().getImage(
			GUI.class.getResource("/Images/" + PicName));

	static TrayIcon trayIcon = new TrayIcon(image,
			"Example JExtraPack - Alarm\nver 1.0");

	// Open board port and set some default setings

	public static boolean OpenPort(int port) {

		// getBitMode is used as a probe: if it succeeds, the handle counts as already open and
		// true is returned with no reconfiguration. Only when it throws is a new handle stored,
		// opened on this port index and set to bit mode with mask 255 (all eight bits) at 921600
		// baud. A failure there returns false, leaving that new handle in jd[port]. jd[port] must
		// already be non-null, and port must be 0 to 9.
		try {
			jd[port].getBitMode();
		} catch (IOException e2) {

			try {

				jd[port] = new jd2xx.JD2XX();
				jd[port].open(port);
				jd[port].setBitMode(255, 1);
				jd[port].setBaudRate(921600);
			} catch (IOException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Does nothing when the platform has no system tray. Otherwise a click on the icon toggles
	 * frame visibility, and a popup offers Show, Hide and Exit. A failed tray.add is ignored, and
	 * the popup and listeners are still set up.
	 */
	public static void Tray() {
		if (SystemTray.isSupported()) {

			SystemTray tray = SystemTray.getSystemTray();

			trayIcon.setImageAutoSize(true);

			trayIcon.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					if (frame.isVisible()) {

						frame.setVisible(false);
					} else {
						frame.setVisible(true);
					}

				}
			});

			try {
				tray.add(trayIcon);
			} catch (AWTException e1) {
			}

			final JPopupMenu jpopup = new JPopupMenu();

			JMenuItem logoItem = new JMenuItem(
					"JExtraPack - Alarm",
					new ImageIcon(
							Toolkit.getDefaultToolkit()
									.getImage(
											GUI.class
													.getResource(
															"/Images/Logo_small.png"))));
			logoItem.setBounds(0, 0, 10, 10);
			jpopup.add(logoItem);

			jpopup.addSeparator();

			JMenuItem Restore = new JMenuItem(
					"Show",
					new ImageIcon(
							Toolkit.getDefaultToolkit()
									.getImage(
											GUI.class
													.getResource(
															"/Images/application_view_xp.png"))));
			jpopup.add(Restore);

			JMenuItem Hide = new JMenuItem(
					"Hide",
					new ImageIcon(
							Toolkit.getDefaultToolkit()
									.getImage(
											GUI.class
													.getResource(
															"/Images/arrow_right.png"))));
			jpopup.add(Hide);

			jpopup.addSeparator();

			JMenuItem exitMI = new JMenuItem(
					"Exit",
					new ImageIcon(
							Toolkit.getDefaultToolkit().getImage(
									GUI.class.getResource(
											"/Images/cross.png"))));
			jpopup.add(exitMI);

			// Creates a mouselistener for the PopupMenu.
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {

					if (e.isPopupTrigger()) {
						// Shifts the popup up by 110 pixels from the reported pointer position so
						// it opens above the release point.
						jpopup.setLocation(e.getX(), e.getY() - 110);
						jpopup.setInvoker(jpopup);
						jpopup.setVisible(true);
					}
				}
			});

			Hide.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					frame.setVisible(false);
				}
			});

			Restore.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					frame.setVisible(true);
				}
			});

			exitMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});
		}
	}

	/**
	 * Bit k (value 2^k) of LedState drives panel led(k+1), so 1 maps to led1 and 128 to led8;
	 * higher bits are ignored. Example: 5 (binary 101) lights led1 and led3. A sign-extended byte
	 * such as -128 has bit 7 set and bits 0 to 6 clear, so it lights only led8.
	 */
	public static void SetLeds(int LedState) {

		if ((LedState & 1) == 0) {
			led1.setBackground(ColorOff);
		} else {
			led1.setBackground(ColorOn);
		}

		if ((LedState & 2) == 0) {
			led2.setBackground(ColorOff);
		} else {
			led2.setBackground(ColorOn);
		}

		if ((LedState & 4) == 0) {
			led3.setBackground(ColorOff);
		} else {
			led3.setBackground(ColorOn);
		}

		if ((LedState & 8) == 0) {
			led4.setBackground(ColorOff);
		} else {
			led4.setBackground(ColorOn);
		}

		if ((LedState & 16) == 0) {
			led5.setBackground(ColorOff);
		} else {
			led5.setBackground(ColorOn);
		}

		if ((LedState & 32) == 0) {
			led6.setBackground(ColorOff);
		} else {
			led6.setBackground(ColorOn);
		}

		if ((LedState & 64) == 0) {
			led7.setBackground(ColorOff);
		} else {
			led7.setBackground(ColorOn);
		}

		if ((LedState & 128) == 0) {
			led8.setBackground(ColorOff);
		} else {
			led8.setBackground(ColorOn);
		}

	}

	/**
	 * Clears the board list and probes ports 0 to 9 in order. Each port that OpenPort reports
	 * usable is listed as "USB Relay Board n", with n = port + 1. Unusable ports are skipped, so a
	 * list index equals its port only when every lower port was also found.
	 */
	public static void Refresh() {
		int num;
		model1.removeAllElements();

		for (num = 0; num < 10; num++) {

			if (OpenPort(num)) {

				model1.addElement("USB Relay Board " + (num + 1));

			}
		}
	}

	/**
	 * The pattern has 10 characters, so input must trim to exactly 10. A day or month written with
	 * one digit is therefore rejected by length, even though parsing alone would accept it.
	 * Non-lenient parsing then rejects out-of-range values such as month 13 or day 31 in a 30-day
	 * month.
	 */
	public static boolean isValidDate(String inDate) {

		if (inDate == null)
			return false;

		// set the format to use as a constructor argument
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

		if (inDate.trim().length() != dateFormat.toPattern().length())
			return false;

		dateFormat.setLenient(false);

		try {
			// parse the inDate parameter
			dateFormat.parse(inDate.trim());
		} catch (ParseException pe) {
			return false;
		}
		return true;
	}

	/**
	 * Same scheme as isValidDate with an 8-character pattern. HH restricts hours to 0 to 23, and
	 * non-lenient parsing rejects minutes or seconds above 59.
	 */
	public static boolean isValidTime(String inTime) {

		if (inTime == null)
			return false;

		// set the format to use as a constructor argument
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

		if (inTime.trim().length() != dateFormat.toPattern().length())
			return false;

		dateFormat.setLenient(false);

		try {
			// parse the inTime parameter
			dateFormat.parse(inTime.trim());
		} catch (ParseException pe) {
			return false;
		}
		return true;
	}

	/**
	 * Builds the window with absolute bounds, starts the Clock thread, creates the ten handles,
	 * fills the board list and then attaches every listener. Clock starts before jd is filled, but
	 * it only reaches jd for a matching schedule row, and model2 is still empty at that point.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void main(String[] args) {

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.setResizable(false);

		// With a null layout nothing is positioned automatically, so every component below needs
		// its own setBounds.
		frame.setLayout(null);

		// Create tab Panel
		JPanel TabPanel = new JPanel();
		TabPanel.setBounds(0, 0, 400, 350);
		TabPanel.setLayout(null);
		frame.add(TabPanel);

		// Create a tabbed pane
		JTabbedPane tab = new JTabbedPane();
		tab.setBounds(0, 0, 400, 350);
		TabPanel.add(tab);

		// Create schedule tab
		JPanel panel1 = new JPanel();
		tab.add("Schedule", panel1);
		panel1.setLayout(null);

		frame.add(led1);
		led1.setVisible(true);
		// Panel i (0 to 7) starts at x = 48*i + 2 + i, giving 2, 51, 100 and so on: 48-pixel
		// panels with a 1-pixel gap, placed below the 350-pixel tab area.
		led1.setBounds(LedX * 0 + 2, LedY, LedW, LedH);
		frame.add(led2);
		led2.setVisible(true);
		led2.setBounds(LedX * 1 + 3, LedY, LedW, LedH);
		frame.add(led3);
		led3.setVisible(true);
		led3.setBounds(LedX * 2 + 4, LedY, LedW, LedH);
		frame.add(led4);
		led4.setVisible(true);
		led4.setBounds(LedX * 3 + 5, LedY, LedW, LedH);
		frame.add(led5);
		led5.setVisible(true);
		led5.setBounds(LedX * 4 + 6, LedY, LedW, LedH);
		frame.add(led6);
		led6.setVisible(true);
		led6.setBounds(LedX * 5 + 7, LedY, LedW, LedH);
		frame.add(led7);
		led7.setVisible(true);
		led7.setBounds(LedX * 6 + 8, LedY, LedW, LedH);
		frame.add(led8);
		led8.setVisible(true);
		led8.setBounds(LedX * 7 + 9, LedY, LedW, LedH);

		// Add state
		JButton AddState = new JButton("         Add");
		AddState.setIcon(new ImageIcon(
				Toolkit.getDefaultToolkit().getImage(
						GUI.class.getResource("/Images/add.png"))));
		panel1.add(AddState);
		AddState.setBounds(265, 50, 120, (ButtonHeigh - 10));

		// Insert state
		JButton Insert = new JButton("     Insert");
		Insert.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
				GUI.class.getResource("/Images/accept.png"))));
		Insert.setLayout(null);
		panel1.add(Insert);
		Insert.setBounds(265, 85, 120, (ButtonHeigh - 10));

		// Add delete state
		JButton DeleteState = new JButton("     Delete");
		DeleteState.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
				GUI.class.getResource("/Images/delete.png"))));
		panel1.add(DeleteState);
		DeleteState.setBounds(265, 120, 120, (ButtonHeigh - 10));

		// Delete all states
		JButton DeleteAllStates = new JButton("Delete All");
		DeleteAllStates.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
				GUI.class.getResource("/Images/cross_octagon.png"))));
		panel1.add(DeleteAllStates);
		DeleteAllStates.setBounds(265, 155, 120, (ButtonHeigh - 10));

		// Add edit state
		JButton Edit = new JButton("    Change");
		Edit.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
				GUI.class.getResource("/Images/pencil.png"))));
		panel1.add(Edit);
		Edit.setBounds(265, 190, 120, (ButtonHeigh - 10));

		// Load states
		JButton Load = new JButton("        Load");
		Load.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
				GUI.class.getResource("/Images/arrow_left.png"))));
		panel1.add(Load);
		Load.setBounds(265, 225, 120, (ButtonHeigh - 10));

		// Save states
		JButton Save = new JButton("       Save");
		Save.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
				GUI.class.getResource("/Images/disk.png"))));
		panel1.add(Save);
		Save.setBounds(265, 260, 120, (ButtonHeigh - 10));


		clock.setBounds(265, 295, 150, 30);
		panel1.add(clock);


		JLabel label1 = new JLabel("Select USB Relay Board");
		// The y offset 40 - 280/2 - 11 = -111 with height 280 centres the label text around y 29,
		// just above the list at y 40.
		label1.setBounds(ListX, ListY - ListHeigh / 2 - 11, ListWidth,
				ListHeigh);
		frame.add(label1);

		model1 = new DefaultListModel();
		list1 = new JList(model1);
		frame.add(list1);
		JScrollPane spanel2 = new JScrollPane(list1);
		spanel2.setBounds(ListX, ListY, ListWidth, ListHeigh);
		frame.add(spanel2);

		// Refresh board list
		JButton Refresh = new JButton("Refresh");
		// This icon is read from the working directory rather than the classpath like the others.
		Refresh.setIcon(new ImageIcon("arrow_refresh.png"));
		frame.add(Refresh);
		Refresh.setBounds(ListX, ListY + ListHeigh + 10, ListWidth, ButtonHeigh);

		Image icon = Toolkit.getDefaultToolkit().getImage(
				GUI.class.getResource("/Images/Logo.png"));

		frame.setIconImage(icon);

		final JLabel TurnL = new JLabel("Turn");
		TurnL.setBounds(10, 15, 100, 22);
		panel1.add(TurnL);


		// Items Relay1 to Relay8 sit at indexes 0 to 7 and All at index 8. The schedule listener
		// selects by these indexes, and row text uses the item label.
		final JComboBox RelayN = new JComboBox();

		RelayN.setBounds(105, 10, 70, 22);

		for (int i=0;i<8;i++){			
			RelayN.addItem("Relay"+(i+1));
		}
		RelayN.addItem("All");


		panel1.add(RelayN);

		// Index 0 is ON and index 1 is OFF; the schedule listener depends on this order.
		final JComboBox OnOff = new JComboBox();

		OnOff.setBounds(45, 10, 50, 22);

		OnOff.addItem("ON");
		OnOff.addItem("OFF");


		panel1.add(OnOff);


		JLabel DateL = new JLabel("Date");
		DateL.setBounds(180, 15, 40, 22);
		panel1.add(DateL);

		final JTextField Day = new JTextField();
		Day.setBounds(210, 10, 70, 24);
		panel1.add(Day);

		JLabel TimeL = new JLabel("Time");
		TimeL.setBounds(285, 15, 40, 22);
		panel1.add(TimeL);

		final JTextField Time = new JTextField();
		Time.setBounds(315, 10, 70, 24);
		panel1.add(Time);


		model2 = new DefaultListModel();
		list2 = new JList(model2);
		panel1.add(list2);

		JScrollPane spanel3 = new JScrollPane(list2);

		spanel3.setBounds(10, 50, 250, 268);
		panel1.add(spanel3);


		// Display the frame
		frame.setBounds(X, Y, Width, Heigh);
		frame.setVisible(true);

		Tray();


		class Clock implements Runnable {

			@Override
			public void run() {

				// This format joins date and time with " / ", the same separator used in schedule
				// rows, so a row scheduled for the current second contains this exact string.
				DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy / HH:mm:ss");

				// Each matching row reads its board's output byte, changes it, and writes the whole
				// byte back to that board.
				byte outputState = 0;

				while (true) {

					long startMillis = System.currentTimeMillis();

					Date date = new Date();
					
					clock.setText(dateFormat.format(date));

					if (model2.getSize() > 0){
						
						// a copy, so rows deleted meanwhile on the Swing thread do not shift the loop
						Object[] rows = model2.toArray();
						for (int i=0;i<rows.length;i++){
							
							String line = rows[i].toString();
							
							// run entries scheduled for the current second
							if (line.indexOf(dateFormat.format(date)) > 0){
								
								// board number (1 to 10) follows "Board", relay digit follows "Relay"
								int portNumber = Integer.parseInt(line.substring(5, line.indexOf('.'))) - 1;
								
								try {
									outputState = jd[portNumber].read(1)[0];
								} catch (IOException e) {
								}
								
								// 9 stands for an "All" row, which has no "Relay" text. Otherwise
								// the relay digit follows "Relay": in "Board2.Relay5.ON" it is '5',
								// which gives bit 4.
								int RelayN = 9;
								
								if (line.indexOf("Relay") > 0){
									
									RelayN = line.charAt(line.indexOf("Relay") + 5) - '1';
									
								}

								if (line.indexOf("ON") > 0){
									
									if (RelayN != 9){
									
									// For bit 4, pow gives 16, so with outputState 1 the result is
									// 17. For bit 7, 128 narrows to byte -128 (0x80), which still
									// sets only that bit.
									byte temp = (byte) Math.pow(2, RelayN);							
									
									outputState = (byte)(temp | outputState);
									
									} else {
										outputState = (byte) 0xff;
									}
									
								} 
								
								if (line.indexOf("OFF") > 0){
									if (RelayN != 9){
									
									// The mask is 255 minus the bit value: for bit 4 it is 239
									// (0xEF), which clears only bit 4. For bit 0, 254 narrows to
									// byte -2 (0xFE), and the AND still works.
									byte temp = (byte) (255 - Math.pow(2, RelayN));
									
									outputState = (byte)(temp & outputState);
									
									}else{
										outputState = 0;
									}
									
								}
								
								
								try {
									// On a write error the LEDs stay as they were and the loop
									// goes on.
									jd[portNumber].write(outputState);
									// The byte widens to int with sign extension, but SetLeds
									// tests only bits 0 to 7, so the panels match the byte.
									SetLeds(outputState);
								} catch (IOException e) {
								}

							}
							
							
							
						}
						
					}

					long endMillis = System.currentTimeMillis();

					System.out.println(endMillis - startMillis);

					try {
						// Sleep until the next full second, so no second is skipped.
						Thread.sleep(1000 - endMillis % 1000);
					} catch (InterruptedException e) {

					}
				}
			}// run
		}// Clock

		Clock clockTask = new Clock();
		Thread clockThread = new Thread(clockTask);
		clockThread.start();
		// Init board ports

		jd[0] = new jd2xx.JD2XX();
		jd[1] = new jd2xx.JD2XX();
		jd[2] = new jd2xx.JD2XX();
		jd[3] = new jd2xx.JD2XX();
		jd[4] = new jd2xx.JD2XX();
		jd[5] = new jd2xx.JD2XX();
		jd[6] = new jd2xx.JD2XX();
		jd[7] = new jd2xx.JD2XX();
		jd[8] = new jd2xx.JD2XX();
		jd[9] = new jd2xx.JD2XX();

		Refresh();

		SetLeds(State);

		frame.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent we) {

			}
		});


		Refresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Refresh();
			}
		});


		// Acts only on a settled selection. It records the index, checks the port through
		// OpenPort, then closes and reopens the handle before reading one byte. The signed value
		// becomes State and the LED pattern. A read error or an unusable port shows an error
		// dialog.
		list1.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			@Override
			public void valueChanged(javax.swing.event.ListSelectionEvent event) {
				// read the current output state of the selected board
				if (!event.getValueIsAdjusting()) {
					if (list1.getSelectedIndex() >= 0) {
						CurrentBoard = list1.getSelectedIndex();
					}
					if (OpenPort(CurrentBoard)) {
						try {

							jd[CurrentBoard].close();

							jd[CurrentBoard].open(CurrentBoard);


							State = jd[CurrentBoard].read(1)[0];
							SetLeds(State);

						} catch (IOException e) {
							JOptionPane.showMessageDialog(frame,
									"Board not read, please refresh !",
									"Read Error", JOptionPane.ERROR_MESSAGE);
						}
					} else {
						JOptionPane.showMessageDialog(frame,
								"Board not fount, please refresh !",
								"Read Error", JOptionPane.ERROR_MESSAGE);

					}
				}
			}
		});

		// Selecting the first entry fires the board-list listener, which reads that board's output
		// byte into the LEDs.
		list1.setSelectedIndex(0);

		// Loads the selected row back into the controls. split(" / ") yields the head, date and
		// time, so a row without two separators throws at split[2]. A board number within the list
		// size also selects that board, which fires the board-list listener and reads its state.
		list2.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			@Override
			public void valueChanged(javax.swing.event.ListSelectionEvent event) {
				// copy the selected entry into the input fields
				if (!event.getValueIsAdjusting()) {
					if (list2.getSelectedIndex() >= 0) {
						String line = model2.getElementAt(list2.getSelectedIndex()).toString();

						if (line.indexOf("ON") > 0){
							OnOff.setSelectedIndex(0);
						}

						if (line.indexOf("OFF") > 0){
							OnOff.setSelectedIndex(1);
						}

						if (line.indexOf("Relay") > 0){
							// Relay digit minus '1' matches the combo order Relay1 to Relay8 at
							// indexes 0 to 7.
							RelayN.setSelectedIndex(line.charAt(line.indexOf("Relay") + 5) - '1');
						}

						if (line.indexOf("All") > 0){
							RelayN.setSelectedIndex(8);
						}


						String[] split = line.split(" / ");
						Day.setText(split[1]);
						Time.setText(split[2]);
						
						int BoardN = Integer.parseInt(line.substring(5, line.indexOf('.'))) - 1;
						
						if (BoardN < model1.getSize()){
							list1.setSelectedIndex(BoardN);
						}
						
					}
				}
			}
		});

		// Checks the date and then the time, turning only the first invalid field red. It inserts
		// only when both a board and a schedule row are selected. The new row goes at the selected
		// row's index and pushes that row down.
		Insert.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				Day.setBackground(Color.white);
				Time.setBackground(Color.white);
				if (!isValidDate(Day.getText())) {
					Day.setBackground(Color.RED);					
				} else if (!isValidTime(Time.getText())) {
					Time.setBackground(Color.RED);					
				}	else {
					if (list1.getSelectedIndex() < 0) {
						JOptionPane.showMessageDialog(frame,
								"No boards selected. Please select USB board !",
								"Error", JOptionPane.ERROR_MESSAGE);
					} else {	
						if (list2.getSelectedIndex() >= 0) {
							
							System.out.println(list2.getSelectedIndex());
							
							// Reselecting the index fires the schedule listener on the new row.
							int position = list2.getSelectedIndex();
							model2.insertElementAt("Board"+(list1.getSelectedIndex()+1)+"."+RelayN.getSelectedItem().toString()+"."+OnOff.getSelectedItem().toString()+ " / " + Day.getText() + " / " + Time.getText(),position);
							list2.setSelectedIndex(position);
							Day.setBackground(Color.white);
							Time.setBackground(Color.white);

						} 
					}
				}

			}


		});
		// Same checks as Insert, but appends to the end. Example: board index 1 with Relay5 and ON
		// gives "Board2.Relay5.ON / " followed by the date, " / " and the time.
		AddState.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				Day.setBackground(Color.white);
				Time.setBackground(Color.white);
				if (!isValidDate(Day.getText())) {
					Day.setBackground(Color.RED);					
				} else if (!isValidTime(Time.getText())) {
					Time.setBackground(Color.RED);					
				}	else {
					if (list1.getSelectedIndex() < 0) {
						JOptionPane.showMessageDialog(frame,
								"No boards selected. Please select USB board !",
								"Error", JOptionPane.ERROR_MESSAGE);
					} else {			
						model2.addElement("Board"+(list1.getSelectedIndex()+1)+"."+RelayN.getSelectedItem().toString()+"."+OnOff.getSelectedItem().toString()+ " / " + Day.getText() + " / " + Time.getText());
						Day.setBackground(Color.white);
						Time.setBackground(Color.white);
					}
				}


			}
		});
		// Same date and time checks as Add. Removing and then inserting at the same position keeps
		// the row order. Nothing happens without a selected row and board.
		Edit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// replace the selected row
				int position = list2.getSelectedIndex();
				Day.setBackground(Color.white);
				Time.setBackground(Color.white);
				if (!isValidDate(Day.getText())) {
					Day.setBackground(Color.RED);
				} else if (!isValidTime(Time.getText())) {
					Time.setBackground(Color.RED);
				} else if (position >= 0 && list1.getSelectedIndex() >= 0) {
					model2.removeElementAt(position);
					model2.insertElementAt( "Board"+(list1.getSelectedIndex()+1)+"."+RelayN.getSelectedItem().toString()+"."+OnOff.getSelectedItem().toString() + " / " + Day.getText() + " / " + Time.getText(),position);
				}
			}
		});
		DeleteState.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// delete selected row
				if (list2.getSelectedIndex() >= 0) {
					model2.remove(list2.getSelectedIndex());
				}
			}
		});
		DeleteAllStates.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// delete all rows
				model2.removeAllElements();
			}
		});
		// Once the file is open, replaces every schedule row with its lines. Reading stops when
		// available() reports no more bytes. An I/O error shows a dialog and keeps the rows read
		// up to that point.
		Load.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int retval = _fileChooser.showOpenDialog(Load);
				if (retval == JFileChooser.APPROVE_OPTION) {
					File file = _fileChooser.getSelectedFile();

					if (file.getPath() != null) {
						FileInputStream fis = null;
						BufferedInputStream bis = null;
						DataInputStream dis = null;

						try {
							fis = new FileInputStream(file);
							// insert in list
							model2.removeAllElements();

							// Here BufferedInputStream is added for fast
							// reading.
							bis = new BufferedInputStream(fis);
							dis = new DataInputStream(bis);

							// dis.available() returns 0 if the file does not
							// have more lines.
							while (dis.available() != 0) {

								// read a line from the file into the list
								model2.addElement(dis.readLine());
							}
							// dispose all the resources after using them.
							fis.close();
							bis.close();
							dis.close();

						} catch (IOException e1) {
							JOptionPane.showMessageDialog(frame,
									"File not read: " + e1.getMessage(),
									"Read Error", JOptionPane.ERROR_MESSAGE);
						} finally {
							try {
								if (fis != null)
									fis.close();
							} catch (IOException e2) {
							}
						}
						System.out.print(file.getPath());
					}
				}
			}
		});
		// Writes each row on its own line, replacing the chosen file's contents; an empty schedule
		// produces an empty file. An I/O error shows a dialog.
		Save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int retval = _fileChooser.showSaveDialog(Save);
				if (retval == JFileChooser.APPROVE_OPTION) {
					File file = _fileChooser.getSelectedFile();

					try {
						FileWriter write = new FileWriter(file.getPath());

						PrintWriter text = new PrintWriter(write);

						if (model2.getSize() > 0) {

							for (int i = 0; i < model2.getSize(); i++) {

								text.println(model2.getElementAt(i));
							}
						}
						text.flush();
						write.close();
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(frame,
								"File not saved: " + e1.getMessage(),
								"Write Error", JOptionPane.ERROR_MESSAGE);
					}
					System.out.print(file.getPath());
				}
			}
		});

	}
}
