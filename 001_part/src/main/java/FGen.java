/*
 * Runs a text program of frequency and output commands on its own thread, sending byte commands to
 * the signal device through DevIO. run() first reads the device and crystal settings with setXtal,
 * then lowercases the program, strips # comments and splits it into lines. parseProg then makes
 * two passes: the first checks syntax and records labels without sending frequency steps, and the
 * second executes, where each frequency goes to runSingle, which programs the device and sleeps
 * for the dwell time. done, hold, paused and skip are read by the sleep loops; apart from done,
 * they are only read or cleared here, so they are set by other callers, and stopIt ends the run
 * from outside.
 */
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class FGen extends Thread
{
	// program
	String prog;

	// flags
	boolean done = false;
	boolean debug = false;
	/**
	 * hold keeps runSingle waiting after a dwell until cleared, paused makes runSingle return
	 * without output, and skip set before an interrupt ends only the current step instead of the
	 * whole run.
	 */
	boolean hold = false, paused = false, skip = false;
	RunDialog dlg;
	Frame1 parent;

	// command variables
	double duty = 50;
	double pDuty;
	/**
	 * Milliseconds when positive. A negative value means a cdwell cycle count, which runSingle
	 * turns into time: cdwell 500 stores -500, which is 500 ms at 1000 Hz.
	 */
	int dwell = 180000;		// default dwell time is 3 minutes

	// current status
	double curFreq = -1, curDuty = 50;
	double curPulse;
	/**
	 * runSingle zeroes this and adds it back when it recomputes the remaining sleep, so any time
	 * counted into it lengthens the current step.
	 */
	long pauseTime;
	long startFreq;		// start time of current freq
	long startPause;		// start time of current pause
	private int displayDelay = 500;

	// hardware
	int N, C = 120, c = 128, device = -1;
	/**
	 * A positive fuzz is an offset in Hz and a negative one is a percentage of the frequency; the
	 * sign is the only mode flag. converge below uses the same rule.
	 */
	double fuzz, fuzzStep = 0.1;
	double converge, convergeStep = 0.1;
	double freq = 1000, pulse, maxPulse = 50000;

	// these vars change with the detected device
	double nw = 0x1000000;
	/**
	 * Nw scales frequency to the clock word; setXtal replaces it with 2^32 for devices of type 4
	 * or higher.
	 */
	public double Nw = 0x20000000, xtal = 50000000, pXtal = 800000;
	/**
	 * Both cached ratios go stale when nw, Nw, xtal or pXtal change, so setXtal recomputes them
	 * after updating those fields.
	 */
	double nwx = nw / pXtal; // this is used to speed conversion of pulse from freq
	double Nwx = Nw / xtal; // this is used to speed conversion of freq to N
	public double maxFreq = 1500000;

	// voltage parameters
	double vDutyM, vDutyB = 50;
	/**
	 * Slope and intercept of a line from frequency to pulse width (vGate) or duty (vDuty); a zero
	 * slope means a fixed value is used.
	 */
	double vGateM, vGateB;
	/**
	 * Indexed by sio.xtalIndex and sio.pXtalIndex in setXtal; an index outside the array falls
	 * back to element 0.
	 */
	double[] xtals = { 5000000, 50000000 };
	double[] pXtals = { 800000 };
	
	// misc
	StringTokenizer st;
	DevIO sio;
	MessageDialog msgDlg;
	/**
	 * lc is the index of the next line to read, so while a line is processed it equals that line's
	 * 1-based number. error becomes 1 on a syntax error and is the console exit code.
	 */
	int lc, error;
	/**
	 * Filled by splitTokens; one element per source line, blank lines included, so an index maps
	 * back to a line number.
	 */
	Vector progToken; //split program into tokens by line for easy goto
	Hashtable labels; //label: value pairs for goto

	/**
	 * A null parent means console mode: messages go to stdout or stderr and run() ends the process
	 * with System.exit.
	 */
	public FGen(DevIO sio, Frame1 parent, String prog)
	{ 	this.parent = parent; // if parent=null, then run from commandline
		if (this.parent != null)
			msgDlg = this.parent.msgDlg;
		this.prog = prog;
		this.sio = sio;
	} // end FGen


	// parse the program, delimited by 0x0d
	public void run()
	{	setXtal();
		// setXtal has already run, so maxFreq is known when the check pass rejects frequencies.
		// Lowercasing makes commands and labels case-insensitive, and comments are removed before
		// splitting so their text never becomes a token.
		prog = toLowerCase(prog);
		stripComments();

		// parse for syntax errors
		boolean ok = true;
		// Must exist before the check pass, because the label command fills it only during that
		// pass.
		labels = new Hashtable();
		splitTokens();
		// Nothing is executed unless the whole program passes the check, so a syntax error on a
		// late line stops the run before any output changes.
		if (parseProg(true))
		{	reset();

			// start the run
			setPriority(Thread.MAX_PRIORITY - 5);
			
			// initialize duty and pulse output before running
			duty = 0.;
			// With duty 0, setDuty clamps to 3.125% and sends round(3.125 * 31 / 100) = 1. The
			// output is set to 0 Hz for 1 ms, then duty returns to its 50% default for the
			// program.
			runSingle(0., 1.);
			duty = 50.;
			pulseHigh();
			
			// After the executing pass, reset and pulseLow drive the output low whether the run
			// ended normally, failed or was stopped.
			ok = parseProg(false);
			reset();
			pulseLow();
			if (dlg != null && ok)
				dlg.done(true);
			if (dlg != null && !ok)
				dlg.done(false);
			
		} else
		{	if (dlg != null)
				dlg.done(false);
		}

		// re-enable GUI
		if (this.parent != null)
		{	parent.playButton.setEnabled(true);
			parent.runMenu.setEnabled(true);
			parent.stopButton.setEnabled(false);
			parent.stopMenu.setEnabled(false);
			parent.pauseButton.setEnabled(false);
			parent.pauseMenu.setEnabled(false);
			parent.holdButton.setLabel("   Hold   ");
			parent.holdMenu.setLabel("Hold");
			parent.holdButton.setEnabled(false);
			parent.holdMenu.setEnabled(false);
			parent.skipButton.setEnabled(false);
			parent.skipMenu.setEnabled(false);

		} else
		{	
			// Console exit codes are 1 after a syntax error, 2 when execution failed otherwise
			// (for example a write error), and 0 on success.
			if (error != 0)
				System.exit(error);
			if (ok == false)
				System.exit(2);
			System.exit(0);
		}
		// Also makes any later parseProg call return at once.
		done = true;
	} // end run

	/**
	 * Sends duty byte 0 (command 0x63) and a zero pulse word (command 0x6e). Returns false on the
	 * first write that fails.
	 */
	public boolean pulseLow()
	{	// duty
		int[] command = new int[2];
		command[0] = 0x63; // 99
		command[1] = 0x00; // 0
		if (sio.writeDevice(command) != 0)
		{	new ErrorMsg("F100 Device Output Communication Error", msgDlg);
			return false;
		}
		// freq
		command = new int[4];
		command[0] = 0x6e; // 110
		command[1] = 0x00;
		command[2] = 0x00;
		command[3] = 0x00;
		if (sio.writeDevice(command) != 0)
		{	new ErrorMsg("F100 Device Output Communication Error", msgDlg);
			return false;
		}
		
		return true;
	} // end pulseLow
	
	/**
	 * Same as pulseLow except that the duty byte is 1; setPulse uses it when the pulse width is 0.
	 */
	private boolean pulseHigh()
	{	// duty
		int[] command = new int[2];
		command[0] = 0x63; // 99
		command[1] = 0x01; // 1
		if (sio.writeDevice(command) != 0)
		{	new ErrorMsg("F100 Device Output Communication Error", msgDlg);
			return false;
		}
		// freq
		command = new int[4];
		command[0] = 0x6e; // 110
		command[1] = 0x00;
		command[2] = 0x00;
		command[3] = 0x00;
		if (sio.writeDevice(command) != 0)
		{	new ErrorMsg("F100 Device Output Communication Error", msgDlg);
			return false;
		}
		
		return true;
	} // end pulse
	
	// reset the F100
	public boolean reset()
	{	if (sio.reset() == false)
		{	new ErrorMsg("F100 Device Output Communication Error", msgDlg);
			return false;
		}
		return true;
	} // end reset

	// split the program into tokens (lines), save as string vector
	private void splitTokens()
	{	if (prog == null) return;
		StringTokenizer token = new StringTokenizer(prog, "\n\r", true);
		String str = null, last = null;
		progToken = new Vector();
		while (token.hasMoreTokens())
		{	last = str;
			str = token.nextToken();
			// A line break right after text is dropped, but each further break is kept as an empty
			// line; CR LF counts as one break. This keeps lc equal to the source line number for
			// error messages.
			if ((str.equals("\n") || str.equals("\r")) && last != null)
			{	if (!last.equals("\n") && !last.equals("\r"))
					continue;
				if (str.equals("\n") && last.equals("\r"))
					continue;
			}
			progToken.addElement(str);
		} // end while
	} // end splitTokens

	// set pulse duty cycle
	public boolean setPulseDuty(double duty)
	{	// check range
		// Clamping to 0.39..99.6 keeps the byte from round(duty * 255 / 100) between 1 and 254;
		// 50% gives round(127.5) = 128.
		if (duty < 0.39)
			duty = 0.39;
		if (duty > 99.6)
			duty = 99.6;

		// send data
		int[] command = new int[2];
		command[0] = 0x63;
		command[1] = (int)Math.round( (duty * 255. / 100));
		if (sio.writeDevice(command) != 0)
		{	new ErrorMsg("F100 Device Output Communication Error", msgDlg);
			return false;
		}

		return true;
	} // end setPulseDuty

	// set pulse
	public boolean setPulse(double pulse, double duty)
	{	if (pulse == 0)
		{	if (pulseHigh() == false) return false;
			return true;
		}

		// rawX is only used in debug output. Example with nw 2^24 and pXtal 800000: width 1000
		// gives 20971.52, rounded to 20972 (0x51EC), and only the low 24 bits are sent, high byte
		// first.
		double rawX = pulse * (nw / pXtal);
		int raw = (int)Math.round(pulse * nwx); // use the cached value
		if (debug)
			System.err.println("\nn->raw:" + rawX + " rnd:" + raw + " hex:" + Integer.toHexString(raw) + " frq:" + (rawX * pXtal / nw) + " real frq:" + (raw * pXtal / nw));

		// send data
		int[] command = new int[4];
		command[0] = 0x6e;
		command[1] = (raw & 0x00ff0000) >>> 16;
		command[2] = (raw & 0x0000ff00) >>> 8;
		command[3] = (raw & 0x000000ff);
		if (sio.writeDevice(command) != 0)
		{	new ErrorMsg("F100 Device Output Communication Error", msgDlg);
			return false;
		}

		return setPulseDuty(duty);
	} // end setPulse

	// parse the program, return false if error
	private boolean parseProg(boolean parseOnly)
	{	if (prog == null || done) return true;
		if (debug)
			System.out.println(" ");

		lc = 0;
		while (lc < progToken.size())
		{	if (done)
				return true;
			// One tokenizer per line. The inner loop reads commands until the line is used up, so
			// several commands can share a line, and each command reads its arguments from this
			// same tokenizer.
			st = new StringTokenizer((String)progToken.elementAt(lc), ", \t\n\r", false);
			lc++;

			while (st.hasMoreTokens() && done == false)
			{	String cmd = st.nextToken(", \t\n\r");
				double val;

				// process commands
				if (cmd.equals("cdwell"))
				{	try
					{	cmd = st.nextToken(" \t\n\r");
						val = (new Double(cmd)).doubleValue();
					} catch (Exception e)
					{	syntaxError("cdwell command syntax error");
						return false;
					}
					// The upper bound keeps the value within int range. The value is stored
					// negated so runSingle treats it as cycles: cdwell 300 stores -300.
					if (val < 1 || val > 2.14748E09)
					{	syntaxError("value out of range in cdwell command.");
						return false;
					}
					if (parseOnly == false) dwell = (int) (-1 * val);				
				} else if (cmd.equals("amplitude"))
				{	// ignored
				} else if (cmd.equals("converge"))
				{	int flag = 0;
					try
					{	cmd = st.nextToken(" \t");
						String cmd2 = st.nextToken(" \t\n\r");
						// A trailing % selects percent mode, which is stored as a negative
						// converge. Only the absolute form also requires the step to be at most
						// twice the offset.
						if (cmd.charAt(cmd.length() - 1) == '%' && cmd.length() > 1)
						{	cmd = cmd.substring(0, cmd.length() - 1);
							flag = 1;
						}
						val = (new Double(cmd)).doubleValue();
						double val2 = (new Double(cmd2)).doubleValue();
						if (flag == 0 && (val < 0 || val2 < 0 || val2 > val * 2 || (val2 == 0 && val != 0)))
						{	syntaxError("value out of range in converge command");
							return false;
						}
						if (flag != 0 && (val < 0 || val2 < 0 || (val2 == 0 && val != 0)))
						{	syntaxError("value out of range in converge command");
							return false;
						}
						if (parseOnly == false)
						{	if (val != 0) fuzz = 0;
							if (flag == 0)
								converge = val;
							else converge = -1 * val;
							convergeStep = val2;
						}
					} catch (Exception e)
					{	syntaxError("syntax error in converge command");
						return false;
					}
				} else if (cmd.equals("offset"))
				{	// ignored
				} else if (cmd.equals("pulse"))
				{	double val2;
					try
					{	cmd = st.nextToken(" \t");
						String cmd2 = st.nextToken(" \t\n\r");
						val = (new Double(cmd)).doubleValue();
						val2 = (new Double(cmd2)).doubleValue();
						// During execution the new width and duty are sent right away through
						// setPulse.
						if (val2 > 100 || val2 < 0 || val > maxPulse || val < 0)
						{	syntaxError("value out of range in pulse command");
							return false;
						}
					} catch (Exception e)
					{	syntaxError("pulse command syntax error");
						return false;
					}
					if (parseOnly == false)
					{	pulse = val;
						pDuty = val2;
						if (setPulse(pulse, pDuty) == false)
							return false;
					}
				} else if (cmd.equals("pause"))
				{	try
					{	cmd = st.nextToken(" \t\n\r");
						val = (new Double(cmd)).doubleValue();
						if (val < 0)
						{	syntaxError("value out of range in pause command");
							return false;
						}
					} catch (Exception e)
					{	syntaxError("syntax error in pause command");
						return false;
					}
					// The output is held low for the pause and the current pulse settings are sent
					// again afterwards. An interrupt during the sleep ends the whole run.
					if (parseOnly == false)
					{	if ((val * 1000) >= displayDelay && dlg == null)
							System.out.println("Pause...");
						if (pulseLow() == false) return false;
						try
						{	Thread.sleep((long)(val * 1000));
						} catch (InterruptedException ie)
						{	wasInterrupted();
						}
						if (setPulse(pulse, pDuty) == false) return false;
					} //end if parseOnly
				} else if (cmd.equals("dwell"))
				{	try
					{	cmd = st.nextToken(" \t\n\r");
						val = (new Double(cmd)).doubleValue();
					} catch (Exception e)
					{	syntaxError("dwell command syntax error");
						return false;
					}
					// Seconds between 0.001 and 2.14748e6, stored as milliseconds so the value
					// fits in an int: dwell 2.5 stores 2500.
					if (val < 1 / 1000. || val > 2.14748E06)
					{	syntaxError("value out of range in dwell command.");
						return false;
					}
					if (parseOnly == false) dwell = (int) (val * 1000);
				} else if (cmd.equals("duty"))
				{	try
					{	cmd = st.nextToken(" \t\n\r");
						val = (new Double(cmd)).doubleValue();
					} catch (Exception e)
					{	syntaxError("duty command syntax error");
						return false;
					}
					if (val < 0 || val > 100)
					{	syntaxError("value out of range in duty command");
						return false;
					}
					if (parseOnly == false)
					{	duty = val;
						// A fixed duty overrides any earlier vduty line.
						vDutyM = 0;
						vDutyB = duty;
					}
				} else if (cmd.equals("exit"))
				{	if (parseOnly == false) return true;
				} else if (cmd.equals("vduty"))
				{	try
					{	cmd = st.nextToken(" \t");
						String cmd2 = st.nextToken(" \t");
						String cmd3 = st.nextToken(" \t");
						String cmd4 = st.nextToken(" \t\n\r");
						double x1 = (new Double(cmd)).doubleValue();
						double y1 = (new Double(cmd2)).doubleValue();
						double x2 = (new Double(cmd3)).doubleValue();
						double y2 = (new Double(cmd4)).doubleValue();
						if (x1 == x2)
						{	syntaxError("x1=x2 in vduty command");
							return false;
						}
						if (parseOnly == false)
						{	vDutyM = (y2 - y1) / (x2 - x1);
							vDutyB = y1 - vDutyM * x1;
							if (vDutyM == 0) duty = vDutyB;
						}
					} catch (Exception e)
					{	syntaxError("vduty command syntax error");
						return false;
					}
				} else if (cmd.equals("vgate") || cmd.equals("vpulse"))
				{	double val2, val3;
					try
					{	String cmd1 = st.nextToken(" \t");
						String cmd2 = st.nextToken(" \t");
						String cmd3 = st.nextToken(" \t\n\r");
						val = (new Double(cmd1)).doubleValue();
						val2 = (new Double(cmd2)).doubleValue();
						val3 = (new Double(cmd3)).doubleValue();
						// Width limits apply only when the slope is 0; sloped widths are clamped
						// in runSingle. cmd still holds the command word, so messages name
						// whichever alias was used.
						if (val3 > 100 || val3 < 0 ||
							(val == 0 && val2 > maxPulse) ||
							(val == 0 && val2 < 0))
						{	syntaxError("value out of range in " + cmd + " command");
							return false;
						}
					} catch (Exception e)
					{	syntaxError(cmd + " command syntax error");
						return false;
					}
					if (parseOnly == false)
					{	vGateM = val;
						vGateB = val2;
						pDuty = val3;
						if (vGateM == 0)
						{	pulse = vGateB;
							if (setPulse(pulse, pDuty) == false)
								return false;
						}
					}
				} else if (cmd.equals("sweep"))
				{	double lo = 0, hi = 0, step = 0;
					try
					{	cmd = st.nextToken(" \t");
						String cmd2 = st.nextToken(" \t");
						String cmd3 = st.nextToken(" \t\n\r");
						lo = (new Double(cmd)).doubleValue();
						hi = (new Double(cmd2)).doubleValue();
						step = (new Double(cmd3)).doubleValue();
					} catch (Exception e)
					{	syntaxError("syntax error in sweep command");
						return false;
					}
					if (lo < 0 || hi < 0 || step <= 0)
					{	syntaxError("value out of range in sweep command");
						return false;
					}
					if (parseOnly == false)
					{	double frq = lo;
						double deltaFrq = step;

						// A short step shows nothing itself, because runSingle only shows steps of
						// at least displayDelay ms, so the whole line is shown once here.
						if (dwell < displayDelay)
						{	if (dlg != null)
								dlg.setLargeMsg((String) progToken.elementAt(lc - 1));
							else
								System.out.println("Running: " + progToken.elementAt(lc - 1));
						}
						// A lo above hi sweeps downward. The 0.001 margin keeps the end point when
						// repeated addition lands just past hi. Fuzz and converge do not apply to
						// sweeps.
						if (lo <= hi)
						{	while (frq <= hi + 0.001 && done == false)
							{   if (runSingle(frq, dwell) == false)
									return false;
								frq += deltaFrq;
							}
						} else
						{	while (frq >= hi - 0.001 && done == false)
							{   if (runSingle(frq, dwell) == false)
									return false;
								frq -= deltaFrq;
							}
						}
					} //end if parseOnly

				} else if (cmd.equals("fuzz"))
				{	int flag = 0;
					try
					{	cmd = st.nextToken(" \t");
						String cmd2 = st.nextToken(" \t\n\r");
						if (cmd.charAt(cmd.length() - 1) == '%' && cmd.length() > 1)
						{	cmd = cmd.substring(0, cmd.length() - 1);
							flag = 1;
						}
						val = (new Double(cmd)).doubleValue();
						double val2 = (new Double(cmd2)).doubleValue();
						if (flag == 0 && (val < 0 || val2 < 0 || val2 > val * 2 || (val2 == 0 && val != 0)))
						{	syntaxError("value out of range in fuzz command");
							return false;
						}
						if (flag != 0 && (val < 0 || val2 < 0 || (val2 == 0 && val != 0)))
						{	syntaxError("value out of range in fuzz command");
							return false;
						}
						if (parseOnly == false)
						{	if (val != 0) converge = 0;
							if (flag == 0)
								fuzz = val;
							else fuzz = -1 * val;
							fuzzStep = val2;
						}
					} catch (Exception e)
					{	syntaxError("syntax error in fuzz command");
						return false;
					}
				} else if (cmd.equals("label"))
				{	try
					{	cmd = st.nextToken(" \t\n\r");
					} catch (Exception e)
					{	syntaxError("syntax error in label command");
						return false;
					}
					// labels are collected during the syntax check pass
					if (parseOnly)
					{	if (cmd.length() < 1)
						{	syntaxError("invalid label in label command");
							return false;
						}
						if (labels.get(cmd) != null)
							labels.remove(cmd);
						labels.put(cmd, new Integer(lc - 1));
					} // end if parseOnly

				} else if (cmd.equals("print"))
				{	try
					{	cmd = st.nextToken("\n\r");
					} catch (Exception e)
					{	syntaxError("syntax error in print command");
						return false;
					}
					if (cmd.length() < 1)
					{	syntaxError("invalid string in print command");
						return false;
					}
					if (parseOnly == false)
					{	if (dlg != null)
							dlg.setSmallMsg(cmd);
						else
							System.out.println(cmd);
					}

				} else if (cmd.equals("goto"))
				{	try
					{	cmd = st.nextToken(" \t\n\r");
					} catch (Exception e)
					{	syntaxError("syntax error in goto command");
						return false;
					}
					if (cmd.length() < 1)
					{	syntaxError("invalid label in goto command");
						return false;
					}
					// The remaining tokens of the current line still run before the outer loop
					// moves to the label's line. An unknown label is only reported here because
					// the check pass does not resolve labels.
					if (parseOnly == false)
					{	Integer label = (Integer) labels.get(cmd);
						if (label == null)
						{	syntaxError("label does not exist");
							return false;
						}
						lc = label.intValue();
					} //end if parseOnly

				} else
				{	try
					{	val = (new Double(cmd)).doubleValue();
						if (val < 0)
						{	syntaxError("negative frequency");
							return false;
						}
						if (val > maxFreq)
						{	syntaxError("Frequency out of range. Maximum is " + maxFreq);
							return false;
						}
					} catch (Exception e)
					{	syntaxError("syntax error");
						return false;
					}
					if (parseOnly == false)
					{	// process frequencies
						if (fuzz == 0 && converge == 0)
						{	if (runSingle(val, dwell) == false)
								return false;
						} else if (fuzz != 0)
						{	double off;
							// Example: 1000 Hz with fuzz 5% (-5) gives an offset of 50, a range of
							// 950..1050, and with step 10 num = 10, so a dwell of 180000 is split
							// into eleven steps of 16363 ms.
							if (fuzz < 0)
								off = (val * (fuzz / -100.));
							else off = fuzz;
							double lo = val - off;
							double hi = val + off;
							if (lo < 0) lo = 0;
							double frq = lo;
							int num = (int) ((hi - lo) / fuzzStep);
							int tmpDwell = 0;
							if (num != 0)
								tmpDwell = dwell / (num + 1);
							if (tmpDwell < displayDelay)
							{	if (dlg != null)
									dlg.setLargeMsg("Fuzz " + progToken.elementAt(lc - 1));
								else
									System.out.println("Running fuzz " + progToken.elementAt(lc - 1));
							}
							while (frq <= hi && done == false)
							{	if (runSingle(frq, tmpDwell) == false)
									return false;
								frq += fuzzStep;
							}
						} else
						{	double off;
							if (converge < 0)
								off = (val * (converge / -100.));
							else off = converge;
							// Example: 1000 Hz, converge 20, step 10 gives num 2 and dwell/5 per
							// step, running 980, 1020, 990, 1010 and then 1000.
							int num = (int)Math.round(off / convergeStep);
							int tmpDwell = 0;
							if (num != 0)
								tmpDwell = dwell / (num * 2 + 1);
							double lo = val - off;
							double hi = val + off;
							if (tmpDwell < displayDelay)
							{	if (dlg != null)
									dlg.setLargeMsg("Converge " + progToken.elementAt(lc - 1));
								else
									System.out.println("Running converge " + progToken.elementAt(lc - 1));
							}
							for (int i = 0; i < num && done == false; i++)
							{	if (runSingle(lo + i * convergeStep, tmpDwell) == false)
									return false;
								if (runSingle(hi - i * convergeStep, tmpDwell) == false)
									return false;
							}
							if (runSingle(val, tmpDwell) == false)
								return false;
						} // end if else
					} // end if parseOnly
				} // end if else if
			} // end while
		} // end while
		return true;
	} // end parseProg

	/**
	 * Shows line lc and progToken[lc-1], so it must only be called after lc has been advanced past
	 * the current line.
	 */
	private void syntaxError(String str)
	{	if (dlg != null)
			dlg.setSmallMsg("ERROR: " + str + " near line " + lc + ":\n   " + progToken.elementAt(lc - 1));
		else
			System.err.println("ERROR: " + str + " near line " + lc + ":\n   " + progToken.elementAt(lc - 1));
		error = 1;
	} // end syntaxError

	// set the output duty cycle (percent)
	public boolean setDuty(double dutyFactorPercent)
	{	if (dutyFactorPercent > 96.875)
			dutyFactorPercent = 96.875;
		if (dutyFactorPercent < 3.125)
			dutyFactorPercent = 3.125;
		int[] command = new int[2];
		command[0] = 0x43; // 'C'
		command[1] = (int)Math.round(dutyFactorPercent * 31. / 100);
		if (sio.writeDevice(command) != 0)
		{	System.err.println("Serial IO error");
			return false;
		}
		return true;
	} // end setDuty

	// set the output frequency
	private boolean runSingle(double val, double dTime)
	{	skip = false;
		// Skipped cases return true, so the program continues instead of failing.
		if (val < 0 || done || val > maxFreq || paused)
			return true;

		if (dTime < 0)
		{	dTime = (dTime / val) * -1000;
			if (dTime < 1)
				dTime = 1;
		}

		// if voltage controlled, then set it now
		if (vGateM != 0)
		{	pulse = vGateM * val + vGateB;
			if (pulse < 0) pulse = 0;
			if (pulse > maxPulse) pulse = maxPulse;
			if (setPulse(pulse, pDuty) == false) return false;
		}
		double tmpDuty = duty;
		if (vDutyM != 0)
			tmpDuty = vDutyM * val + vDutyB;
		if (setDuty(tmpDuty) == false) return false;

		// convert freq into clock generator value
		double testNX = 0;
		if (debug) testNX = val * Nwx;
		// Example with xtal 50e6 and Nw 2^29: 1000 Hz gives 10737.418, which rounds to 10737, and
		// the display below shows (999.961) as the frequency actually produced.
		N = (int)Math.round(val * Nwx); // use cached
		if (debug)
			System.err.println("\ninFreq:" + val + " Nwx:" + Nwx + " N----->raw:" + testNX + " rnd:" + N + " hex:" + Integer.toHexString(N) + " frq:" + (testNX * (xtal / Nw)));

		curFreq = val;
		curDuty = tmpDuty;
		curPulse = pulse;
		pauseTime = 0;
		// send data
		startFreq = System.currentTimeMillis();
		int[] command;
		// Newer devices take the full 32-bit word. Because maxFreq there is 0.4 * xtal, N stays at
		// or below 0.4 * 2^32, within int range. Older devices get only the low 24 bits.
		if (device >= 4)
		{	command = new int[5];
			command[0] = 0x4e;
			command[1] = (N & 0xff000000) >>> 24;
			command[2] = (N & 0x00ff0000) >>> 16;
			command[3] = (N & 0x0000ff00) >>> 8;
			command[4] = (N & 0x000000ff);
		} else
		{	command = new int[4];
			command[0] = 0x4e;
			command[1] = (N & 0x00ff0000) >>> 16;
			command[2] = (N & 0x0000ff00) >>> 8;
			command[3] = (N & 0x000000ff);
		}
		if (sio.writeDevice(command) != 0)
		{	new ErrorMsg("F100 Device Output Communication Error", msgDlg);
			return false;
		}
		if (dTime >= displayDelay)
		{	double displayFreq = Math.round(val * 100) / 100.;
			double runFreq = Math.round(N * xtal / Nw * 1000) / 1000.;
			if (dlg != null)
				dlg.setLargeMsg(displayFreq + " (" + runFreq + ") HZ");
			else
				System.out.println("Running " + displayFreq + "  (" + runFreq + ") HZ");
		}

		// sleep
		double dt = dTime - pauseTime;
		pauseTime = 0;
		// Each wake recomputes the remaining time from the step's start plus pauseTime. An
		// interrupt with skip set ends only this step; any other interrupt stops the run.
		while (dt > 0 && done == false)
		{	try
			{	Thread.sleep((long)dt);
			} catch (InterruptedException ie)
			{	if (skip)
				{	skip = false;
					return true;
				} else wasInterrupted();
			} // end try
			dt = dTime - (System.currentTimeMillis() - startFreq) + pauseTime;
		} // end while

		// hold if necessary
		while (hold && done == false)
		{	try
			{	Thread.sleep(200);
			} catch (InterruptedException ie)
			{	if (skip)
				{	skip = false;
					return true;
				} else wasInterrupted();
			} // end try
		} // end while

		// Zero marks that no step is running.
		curFreq = 0;
		if (dTime < displayDelay)
			return true;
		if (dlg != null)
			dlg.setLargeMsg("Running...");
		return true;
	} // end runSingle

	// set the output frequency without some of the frills above
	public boolean runFreq(double val)
	{	if (val < 0 || val > maxFreq)
			return true;

		// convert freq into clock generator value
		N = (int)Math.round(val * Nwx); // use cached

		// send data
		int[] command;
		if (device >= 4)
		{	command = new int[5];
			command[0] = 0x4e;
			command[1] = (N & 0xff000000) >>> 24;
			command[2] = (N & 0x00ff0000) >>> 16;
			command[3] = (N & 0x0000ff00) >>> 8;
			command[4] = (N & 0x000000ff);
		} else
		{	command = new int[4];
			command[0] = 0x4e;
			command[1] = (N & 0x00ff0000) >>> 16;
			command[2] = (N & 0x0000ff00) >>> 8;
			command[3] = (N & 0x000000ff);
		}
		sio.writeDevice(command);

		return true;
	} // end runFreq
	
	// remove comments (#)
 	private void stripComments()
	{	if (prog == null) return;

		StringBuffer buf = new StringBuffer(prog.length());
		String tmp;
		// Text from # up to the line break is dropped, but the break itself survives, either as
		// the next token or as the start of the following text, so line numbers do not shift.
		st = new StringTokenizer(prog, "#", true);
		while (st.hasMoreTokens())
		{	tmp = st.nextToken("#");
			if (tmp.compareTo("#") == 0)
			{	if (st.hasMoreTokens())
					tmp = st.nextToken("\n\r");
				if (tmp.equals("\n") || tmp.equals("\r"))
					buf.append('\n');
			} else buf.append(tmp);
		} //end while
		prog = buf.toString();
	} // end stripComments
	
	// set the dialog
	public void setDlg(RunDialog dlg)
	{	this.dlg = dlg;
	} // end setDlg
	
	public boolean setXtal()
	{	sio.reset();
		
		// read serial port
		boolean err = false;
		if (sio.readID() == false)
		{	new ErrorMsg("Can't find device!", "Check cable connection and software properties", msgDlg);
			err = true;
		}
		if (sio.xtalIndex >= xtals.length || sio.xtalIndex < 0)
			xtal = xtals[0];
		else
			xtal = xtals[sio.xtalIndex];
		if (sio.pXtalIndex >= pXtals.length || sio.pXtalIndex < 0)
			pXtal = pXtals[0];
		else
			pXtal = pXtals[sio.pXtalIndex];
		if (debug)
			System.err.println("Xtals: " + xtal + " " + pXtal);
		device = sio.device;
		if (debug)
			System.err.print("\nDevice:" + device + "\n");
		// Computed with the starting Nw of 2^29: a 50 MHz crystal gives 1562500 Hz. Type 4 and
		// higher instead get 0.4 * xtal, which is 20 MHz.
		maxFreq = 0x1000000 * (xtal / Nw);
		if (device >= 4)
		{	Nw = 0x100000000L; //4294967296(Long)
			maxFreq = xtal * .4;
		}
		nwx = nw / pXtal;
		Nwx = Nw / xtal;
		
		return !err;
	} // end setXtal

	/**
	 * Finds the last character that lowercasing would change and converts only up to it; when none
	 * changes, the same string is returned without copying.
	 */
	private String toLowerCase(String str)
	{	// check if init string is all lower case
		int i, len = str.length();
		i = -1;
		for (int j = len - 1; j >= 0; j--)
		{	char a = str.charAt(j);
			if (Character.toLowerCase(a) != a)
			{	i = j;
				break;
			}
		}
		// if all lc, then bypass
		if (i == -1)
			return str;
	
		char[] cmdChar = new char[len];
		str.getChars(0, len, cmdChar, 0);
		for (int j = i; j >= 0; j--)
			cmdChar[j] = Character.toLowerCase(cmdChar[j]);
		return new String(cmdChar);
	} // end toLowerCase

	// set things up for quit or stop signal
	private void wasInterrupted()
	{	done = true;
		reset();
		pulseLow();
	} // end wasInterrupted

	// someone want to stop the thread
	public void stopIt()
	{	done = true;
		interrupt();
		reset();
		reset();
		pulseLow();
	} // end stopIt

} // end FGen
