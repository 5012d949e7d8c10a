/*
 * Main AWT window for editing a program as plain text, saving and loading it, and running it on a
 * device through an FGen generator. The constructor takes settings and device access from the f100
 * parent, then calls jbInit and myInit in that order: jbInit creates the error dialog, FileIO and
 * the remembered directory and file name that myInit needs to load the file. The run, pause, hold,
 * skip and stop handlers share the fg generator and switch the enabled state of each button with
 * its matching menu item. oldProg holds the text as last loaded or saved, and closeIt compares
 * against it to decide whether to offer a save. Settings in parent.props are written to f100.cfg
 * on close and after a port change.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

public class Frame1 extends Frame {
    /**
     * Supplies props, dIO, port, runNow, the start-up fileName and the init check.
     */
    f100 parent;
    /**
     * Current generator: null before the first run and after stop, and reused by run only while it
     * is paused and not done.
     */
    FGen fg;
    FileIO fIO;
    MessageDialog msgDlg;
    /**
     * Text as last loaded or saved; closeIt compares the editor against it to detect unsaved
     * changes.
     */
    String oldProg;
    /**
     * Progress dialog of the latest run; stop and pause send it messages.
     */
    RunDialog runDlg;

    BorderLayout borderLayout1 = new BorderLayout();

    MenuBar menuBar1 = new MenuBar();
    Menu fileMenu = new Menu("File");
    Menu editMenu = new Menu("Edit");
    Menu toolsMenu = new Menu("Tools");
    Menu exportMenu = new Menu("Export");
    Menu importMenu = new Menu("Import");
    MenuItem ExitMenu = new MenuItem("Exit");
    MenuItem openMenu = new MenuItem("Open...",new MenuShortcut(KeyEvent.VK_O));
    MenuItem menuNewFile = new MenuItem("New",new MenuShortcut(KeyEvent.VK_N));
    MenuItem saveMenu = new MenuItem("Save",new MenuShortcut(KeyEvent.VK_S));
    MenuItem saveAsMenu = new MenuItem("Save as...");
    MenuItem exportPDBMenu = new MenuItem("Palm OS format...");
    MenuItem importPDBMenu = new MenuItem("Palm OS format...");
    MenuItem propertiesMenu = new MenuItem("Properties...");
    MenuItem copyMenu = new MenuItem("Copy");
    MenuItem pasteMenu = new MenuItem("Paste");
    MenuItem aboutMenu = new MenuItem("About",new MenuShortcut(KeyEvent.VK_A));
    MenuItem guideMenu = new MenuItem("User Guide");
    MenuItem interactiveMenu = new MenuItem("Interactive Control...");

    Menu helpMenu = new Menu("Help");
    GridBagLayout thisGB = new GridBagLayout();
    GridBagLayout iconGB = new GridBagLayout();

    MenuItem runMenu = new MenuItem("Run",new MenuShortcut(KeyEvent.VK_R));
    MenuItem pauseMenu = new MenuItem("Pause",new MenuShortcut(KeyEvent.VK_P));
    MenuItem holdMenu = new MenuItem("Hold",new MenuShortcut(KeyEvent.VK_H));
    MenuItem skipMenu = new MenuItem("Skip",new MenuShortcut(KeyEvent.VK_K));
    MenuItem stopMenu = new MenuItem("Stop",new MenuShortcut(KeyEvent.VK_T));

    FileDialog fileDiag;
    Panel iconPanel = new Panel();
    Panel statusPanel = new Panel();
    TextArea fileText = new TextArea("");
    Label statusText = new Label();
    Button playButton = new Button("Run");
    Button stopButton = new Button("Stop");
    Button pauseButton = new Button("Pause");
    Button holdButton = new Button("   Hold   ");
    Button skipButton = new Button("Skip");

    /**
     * Bare file name without a directory; every read and write uses curDir+fileName.
     */
    public String fileName = "";
    /**
     * Joined to file names by plain concatenation, so a non-empty value must already end with its
     * separator.
     */
    String curDir = "";
    boolean fileModified = false;

    public Frame1(f100 main) {
	parent = main;
	// A file name from the parent takes precedence over the one remembered in props.
	if( parent.fileName != null) fileName = parent.fileName;
	// Required so that processWindowEvent receives the window-closing event.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	try {
	    jbInit();
	    myInit();
	}
	catch(Exception e) {
	    // Setup failures are only printed, so the window may still appear partly built.
	    e.printStackTrace();
	}
    }

    private void jbInit() throws Exception {

	msgDlg = new MessageDialog(this,"Error"," "," ");
	// If the parent's init reports failure, the program exits before any window is shown.
	if( !parent.init(this,msgDlg)) System.exit(0);
	fIO = new FileIO(msgDlg);
	curDir = parent.props.getProperty("curdir","");

	// With no file passed in, the remembered name and directory are used. With a passed name,
	// curDir is cleared so the name is used as given: "prog.txt" is read as "prog.txt", not as
	// curdir+"prog.txt".
	if( fileName.length() < 1) fileName = parent.props.getProperty("fileName","");
	else curDir = "";

	setForeground(Color.black);
	setBackground(Color.lightGray);

	setTitle("F100");
	setMenuBar(menuBar1);
	setLayout(thisGB);
	// The shortcut is set on the menu itself, apart from the item shortcuts.
	fileMenu.setShortcut(new MenuShortcut(KeyEvent.VK_F));
	menuNewFile.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		menuNewFile_actionPerformed(e);
	    }
	});
	ExitMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		ExitMenu_actionPerformed(e);
	    }
	});
	openMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		openMenu_actionPerformed(e);
	    }
	});
	saveMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		saveMenu_actionPerformed(e);
	    }
	});
	exportPDBMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		exportPDBMenu_actionPerformed(e);
	    }
	});
	importPDBMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		importPDBMenu_actionPerformed(e);
	    }
	});
	saveAsMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		saveAsMenu_actionPerformed(e);
	    }
	});
	propertiesMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		propertiesMenu_actionPerformed(e);
	    }
	});

	playButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		run_actionPerformed(e);
	    }
	});
	stopButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		stop_actionPerformed(e);
	    }
	});
	holdButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		hold_actionPerformed(e);
	    }
	});
	holdMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		hold_actionPerformed(e);
	    }
	});
	skipButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		skip_actionPerformed(e);
	    }
	});
	skipMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		skip_actionPerformed(e);
	    }
	});
	pauseButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		pause_actionPerformed(e);
	    }
	});
	pauseMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		pause_actionPerformed(e);
	    }
	});
	stopMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		stop_actionPerformed(e);
	    }
	});
	runMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		run_actionPerformed(e);
	    }
	});
	guideMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		guideMenu_actionPerformed(e);
	    }
	});
	aboutMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		aboutMenu_actionPerformed(e);
	    }
	});
	interactiveMenu.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		interactiveMenu_actionPerformed(e);
	    }
	});

	// setHelpMenu marks helpMenu as the bar's help menu as well as adding it.
	menuBar1.add(fileMenu);
	menuBar1.add(toolsMenu);
	menuBar1.add(helpMenu);
	menuBar1.setHelpMenu(helpMenu);

	exportMenu.add(exportPDBMenu);
	importMenu.add(importPDBMenu);
	fileMenu.add(menuNewFile);
	fileMenu.add(openMenu);
	fileMenu.add(saveMenu);
	fileMenu.add(saveAsMenu);
	fileMenu.add(exportMenu);
	fileMenu.add(importMenu);
	fileMenu.addSeparator();
	fileMenu.add(runMenu);
	fileMenu.add(pauseMenu);
	fileMenu.add(holdMenu);
	fileMenu.add(skipMenu);
	fileMenu.add(stopMenu);
	fileMenu.addSeparator();
	fileMenu.add(propertiesMenu);
	fileMenu.add(ExitMenu);
	toolsMenu.add(interactiveMenu);
	helpMenu.add(guideMenu);
	helpMenu.add(aboutMenu);
	// Starting state: only Run is enabled until a generator exists.
	pauseMenu.setEnabled(false);
	pauseButton.setEnabled(false);
	holdButton.setEnabled(false);
	holdMenu.setEnabled(false);
	skipButton.setEnabled(false);
	skipMenu.setEnabled(false);
	stopMenu.setEnabled(false);
	stopButton.setEnabled(false);
    }

    private void myInit() {
	Image img = Toolkit.getDefaultToolkit().getImage("f100.gif");
	setIconImage(img);
	GridBagConstraints c = new GridBagConstraints();
	// The window fills the whole screen from the top-left corner.
	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	setSize(dim);
	setLocation(0,0);

	fileText.setForeground(Color.black);
	fileText.setBackground(Color.white);

    // add icon panel
	c.gridx = 0;
	// Row 0 holds the control panel, stretched across with no weight, so it keeps its preferred
	// height.
	c.gridy = 0;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.anchor = GridBagConstraints.NORTH;
	iconPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
	iconPanel.add(playButton);
	iconPanel.add(pauseButton);
	iconPanel.add(holdButton);
	iconPanel.add(skipButton);
	iconPanel.add(stopButton);
	iconPanel.add(statusText);

	thisGB.setConstraints(iconPanel,c);
	add(iconPanel);

	// Row 1 holds the editor; weights of 1 give it all the remaining space as the window resizes.
	c.gridx = 0;
	c.gridy = 1;
	c.fill = GridBagConstraints.BOTH;
	c.weighty = 1;
	c.weightx = 1;
	c.anchor = GridBagConstraints.SOUTH;

	thisGB.setConstraints(fileText,c);
	add(fileText);

	// Snapshot of the empty editor, so closing without loading or typing anything does not prompt
	// for a save.
	oldProg = new String(fileText.getText());

	// read file
	if( fileName.length() > 0) { 
		// Whatever readFile returns becomes the editor text and the new snapshot.
		fileText.setText(fIO.readFile(curDir+fileName));
		oldProg = new String(fileText.getText());
		setTitle(fileName+" - F100");
	}
	setVisible(true);
	// Autorun happens only when a file name is known and the parent asked for it, after the window
	// is visible.
	if(fileName.length() > 0 && parent.runNow) {
		 run_actionPerformed(null);
	}
    }

    /**
     * Closing always ends the program after closeIt, even if the user declines or cancels the save
     * prompt.
     */
    protected void processWindowEvent(WindowEvent windowEvent) {
	super.processWindowEvent(windowEvent);
	if(windowEvent.getID() == WindowEvent.WINDOW_CLOSING) {
	    closeIt();
	    System.exit(0);
	}
    }

    void ExitMenu_actionPerformed(ActionEvent e) {
	closeIt();
	System.exit(0);
    }

    /**
     * oldProg is not reset here, so closeIt compares the emptied editor with the last loaded or
     * saved text.
     */
    void menuNewFile_actionPerformed(ActionEvent e) {
	fileName = "";
	fileText.setText("");
    setTitle("F100");
    }

    /**
     * Uses a local copy of curDir, so a directory picked here is not stored in the field or in
     * props.
     */
    void importPDBMenu_actionPerformed(ActionEvent e) {
	String fn;
	String curDir = this.curDir;

	fileDiag = new FileDialog(this,"Import Palm File",FileDialog.LOAD);
	if( this.curDir.length() > 0) fileDiag.setDirectory(this.curDir);
	fileDiag.show();
	if( fileDiag.getFile() != null) {
	    fn = fileDiag.getFile();
	    if( fileDiag.getDirectory() != null)
		curDir = fileDiag.getDirectory();
        // Accepts a name that contains ".pdb" or ".PDB" anywhere, in either case only.
        if(fn.indexOf(".pdb") == -1 && fn.indexOf(".PDB") == -1) {
		System.err.println("file name err");
        return;
		}
		// Cuts the name at its first dot: "notes.pdb" becomes curDir+"notes", and "my.prog.pdb"
		// becomes curDir+"my". Imported text does not change fileName or oldProg.
		String name = curDir+fn.substring(0,fn.indexOf("."));
		fileText.setText(fIO.readCatFile(name));

	}
    }

    /**
     * A picked file is recorded in props so that the next start reopens it from the same
     * directory.
     */
    void openMenu_actionPerformed(ActionEvent e) {
	fileDiag = new FileDialog(this,"Open File",FileDialog.LOAD);
	if( curDir.length() > 0) fileDiag.setDirectory(curDir);
	fileDiag.show();
	if( fileDiag.getFile() != null) {
	    fileName = fileDiag.getFile();
	    parent.props.put("fileName",fileName);
	    if( fileDiag.getDirectory() != null) {
		curDir = fileDiag.getDirectory();
		parent.props.put("curdir",curDir);
            }
	    fileText.setText(fIO.readFile(curDir+fileName));
	    oldProg = new String(fileText.getText());
	    setTitle(fileName+" - F100");
	}
    }

    /**
     * Asks for a name only when none is set; cancelling returns without writing anything.
     */
    void saveMenu_actionPerformed(ActionEvent e) {
	if(fileName.length() < 1) {
	    fileDiag = new FileDialog(this,"Save File",FileDialog.SAVE);
	    if( curDir.length() > 0) fileDiag.setDirectory(curDir);
	    fileDiag.show();
	    if( fileDiag.getFile() != null) {
		fileName = fileDiag.getFile();
		if( fileDiag.getDirectory() != null) { 
		    curDir = fileDiag.getDirectory();
		    // The directory is remembered as soon as it is picked, even if the write below fails.
		    parent.props.put("curdir",curDir);
		}
	    }
	    else return;
	}
	// fileName is recorded in props and the snapshot is updated only when writeFile reports
	// success.
	if(fIO.writeFile(curDir+fileName,fileText.getText())) {
	    fileModified = false;
	    oldProg = new String(fileText.getText());
	    setTitle(fileName+" - F100");
	    parent.props.put("fileName",fileName);
	}
    }

    /**
     * Like import, this works on a local copy of curDir, and it leaves fileName and the snapshot
     * unchanged.
     */
    void exportPDBMenu_actionPerformed(ActionEvent e) {
	String fn;

	String curDir = this.curDir;

	fileDiag = new FileDialog(this,"Export to Palm file",FileDialog.SAVE);
	if( this.curDir.length() > 0) fileDiag.setDirectory(this.curDir);
	fileDiag.show();
	if( fileDiag.getFile() != null) {
	    fn = fileDiag.getFile();

	    if( fileDiag.getDirectory() != null)
		curDir = fileDiag.getDirectory();
		// isValidCatName returns the name to write, or null to reject the choice with a message.
		String name = FileIO.isValidCatName(fn);
		if(name == null) {
		    MessageDialog msg = 
		    new MessageDialog(this,"Invalid Palm OS file name",
			"The file name is invalid. It must contain",
	    		"alphanumeric characters only and end with .pdb");
	    	    msg.validate();
	            msg.show();
		    return;
		}
		fIO.writeCatFile(curDir+name,fileText.getText());
	}
    }

    /**
     * Unlike save, this always asks for a name. Cancelling keeps the current name, but a new name
     * is kept even if the write fails.
     */
    void saveAsMenu_actionPerformed(ActionEvent e) {
	fileDiag = new FileDialog(this,"Save as",FileDialog.SAVE);
	if( curDir.length() > 0) fileDiag.setDirectory(curDir);
	fileDiag.show();
	if( fileDiag.getFile() != null) {
	    fileName = fileDiag.getFile();
	    if( fileDiag.getDirectory() != null) { 
		curDir = fileDiag.getDirectory();
		parent.props.put("curdir",curDir);
	    }
	    if(fIO.writeFile(curDir+fileName,fileText.getText())) {
	    	fileModified = false;
	    	oldProg = new String(fileText.getText());
	    	setTitle(fileName+" - F100");
	    	parent.props.put("fileName",fileName);
	    }
	}
    }

    void guideMenu_actionPerformed(ActionEvent e) {
    	UserGuide usr = new UserGuide();
    	usr.validate();
    	usr.show();
    }

    /**
     * Asks the device for its identity through dIO; readID returning false leaves "unknown".
     */
    void aboutMenu_actionPerformed(ActionEvent e) {
	String devName = "unknown";
	if(parent.dIO.readID()) {
	    devName = parent.dIO.devName;
	}
	MessageDialog msg = 
	    new MessageDialog(this,"About F100",
		"F100 1.5.0   Device: "+devName,
		"Copyright \u00A9 2003 Sample Works Ltd.");
	msg.validate();
	msg.show();
    }

    void interactiveMenu_actionPerformed(ActionEvent e) {
	InteractivDlg intDlg = new InteractivDlg(this,parent.dIO);
	intDlg.validate();
	intDlg.show(); 
    }

    void propertiesMenu_actionPerformed(ActionEvent e) {
	// The dialog starts with the parent's current port.
	PropertiesDialog pD = new PropertiesDialog(this,parent.port);
	pD.validate();
	pD.show();
	// pD.ok is read right after show, so the result depends on show blocking until the dialog
	// closes.
	if(pD.ok) {
	    String pt = pD.ports.getSelectedItem();
	    if(parent.props != null) {
		parent.props.put("port",pt);
		// The new port is saved to f100.cfg at once but only used after a restart, as the message
		// states.
		fIO.saveProperties("f100.cfg",parent.props);
		MessageDialog msg = 
		    new MessageDialog(this,"Property change",
			"Device port changed",
			"You must restart the application now.");
		msg.validate();
		msg.show();
	    }
	}
	
    }

    /**
     * Either resumes a paused generator or starts a new one from the current editor text. Run is
     * disabled first on both paths.
     */
    void run_actionPerformed(ActionEvent e) {
	playButton.setEnabled(false);
	runMenu.setEnabled(false);
	// Resume path: the length of the pause is added to pauseTime, and pulse, duty and frequency
	// are sent to the device again after reset.
	if(fg != null && !fg.done && fg.paused ) {
	    fg.pauseTime += System.currentTimeMillis() - fg.startPause;
	    fg.paused = false;
	    fg.reset();
	    fg.setPulse(fg.curPulse,fg.pDuty);
	    fg.setDuty(fg.curDuty);
	    fg.runFreq(fg.curFreq);
	    // Rounds to two decimals for display: 12.3456 becomes 1234.56, rounds to 1235, and
	    // displays as "12.35 HZ".
	    double freq = Math.round(fg.curFreq*100)/100.0;
	    if (fg.dlg != null) fg.dlg.setLargeMsg(freq+" HZ"); 
	    fg.resume();
	    // Stop is not touched here because it stayed enabled through the pause.
	    pauseButton.setEnabled(true);
	    pauseMenu.setEnabled(true);
	    holdButton.setEnabled(true);
	    holdMenu.setEnabled(true);
	    skipButton.setEnabled(true);
	    skipMenu.setEnabled(true);
	    return;
	}
	// A fresh generator and dialog replace any earlier ones that are done, or that were cleared by
	// stop.
	runDlg = new RunDialog(this);
	runDlg.validate();
	runDlg.show();
	fg = new FGen(parent.dIO,this,fileText.getText());
	fg.setDlg(runDlg);
	playButton.setEnabled(false);
	runMenu.setEnabled(false);
	fg.start(); 
	stopButton.setEnabled(true);
	stopMenu.setEnabled(true);
	pauseButton.setEnabled(true);
	pauseMenu.setEnabled(true);
	skipButton.setEnabled(true);
	skipMenu.setEnabled(true);
	holdButton.setEnabled(true);
	holdMenu.setEnabled(true);
    }

    void stop_actionPerformed(ActionEvent e) {
	// A generator that has already finished is left alone; the controls are reset in either case.
	if (fg != null && !fg.done) {
	    fg.stopIt();
	    if(runDlg != null) runDlg.done(true);
	    fg = null;
	}
	playButton.setEnabled(true);
	runMenu.setEnabled(true);
	pauseMenu.setEnabled(false);
	pauseButton.setEnabled(false);
	holdButton.setEnabled(false);
	holdMenu.setEnabled(false);
	skipButton.setEnabled(false);
	skipMenu.setEnabled(false);
	stopButton.setEnabled(false);
	stopMenu.setEnabled(false);
    }

    /**
     * Ignored without a running generator, while already paused, or while the current frequency is
     * 0.
     */
    void pause_actionPerformed(ActionEvent e) {
	if (fg == null || fg.done) return; 
	if (fg.paused || fg.curFreq == 0)  return;
	fg.paused = true; 
	// After the thread is suspended, the output is reset and driven low, and startPause is
	// recorded so that run can add the paused time.
	fg.suspend();
	fg.reset();
	fg.pulseLow();
	fg.startPause = System.currentTimeMillis();
	if(runDlg != null) runDlg.setSmallMsg("Paused... click run to resume");
	// Run is enabled again to act as resume, and Stop stays enabled.
	playButton.setEnabled(true);
	holdButton.setEnabled(false);
	pauseButton.setEnabled(false);
	pauseMenu.setEnabled(false);
	skipButton.setEnabled(false);
	skipMenu.setEnabled(false);
	holdMenu.setEnabled(false);
	runMenu.setEnabled(true);
    }

    /**
     * Setting skip and clearing hold, then interrupting the thread, wakes it so it can act on the
     * flags. This only happens while the frequency is nonzero.
     */
    void skip_actionPerformed(ActionEvent e) {
	if(fg.curFreq != 0) {
	    fg.skip = true;
	    fg.hold = false;
		// Skipping ends any hold, so the labels go back to offering Hold.
		holdButton.setLabel("   Hold   ");
		holdMenu.setLabel("Hold");
		fg.interrupt();
	}
    }

    /**
     * Toggles fg.hold; each label names the action the next click will take.
     */
    void hold_actionPerformed(ActionEvent e) {
	if(fg == null || fg.done) return;
    
	if(fg.hold) { 
	    fg.hold = false;
	    holdButton.setLabel("   Hold   ");
		holdMenu.setLabel("Hold");
	    return;
	} 
    	fg.hold = true;
    	holdButton.setLabel("Release");
	holdMenu.setLabel("Release");
    }
	
    void closeIt() {
	// The generator is stopped before any prompt, so output does not continue while the dialog is
	// open.
	if (fg != null && !fg.done) fg.stopIt();
	if(!oldProg.equals(fileText.getText())) {
	    MessageDialog msg = 
		new MessageDialog(this,"File Modified",
		"The file has changed","Do you want to save changes?");
	    msg.setCancel();
	    msg.validate();
	    msg.show();
	    // Saving goes through the normal save path, which asks for a name if none is set.
	    if(msg.ok) saveMenu_actionPerformed(null);
	}
	if(parent.props != null) {
		// Settings are written even when the save prompt is declined.
		fIO.saveProperties("f100.cfg",parent.props);
	}
    }
}
