/*
 * Provides a modal dialog for driving a signal generator live: four scrollbars, each paired with a
 * text field, set frequency, duty cycle, pulse frequency and pulse duty, and two step fields set
 * how many hertz one frequency or pulse bar position is worth. The constructor builds the grid,
 * creates an FGen on the given DevIO and records in deviceOK whether setXtal succeeded; every FGen
 * call after that is skipped while deviceOK is false. handleEvent keeps each bar, its text field
 * and its stored double in step, whichever side the user changed, and then forwards the value to
 * fg. Pulse output is tied to frequency: pulse settings are sent only while dfreq is above zero,
 * and the pulse is forced low when dfreq drops to zero or the dialog closes.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;

class InteractivDlg extends Dialog {

    DevIO dIO;
    FGen  fg;

    /**
     * Set once in the constructor from fg.setXtal(); when false the controls still update on
     * screen but no FGen setter is called.
     */
    boolean deviceOK = false;
    /**
     * Hertz per freqBar position, so the bar value times this gives dfreq. It starts as
     * minFreqStep rounded to three decimals and can be changed through the freqStep field.
     */
    double dfreqStep;
    /**
     * Lower bound for dfreqStep, computed as fg.xtal/fg.Nw; typed steps below it are rejected.
     */
    double minFreqStep;
    double dfreq;
    /**
     * Hertz per pulseBar position, starting as minPulseStep rounded to two decimals.
     */
    double dpulseStep;
    double minPulseStep;
    double dpulse;
    double dpulseDuty = 50.0;
    /**
     * Pulse duty percent per pulseDutyBar position: position 128 gives 128 × 0.39 = 49.92, and the
     * top reachable position 255 gives 99.45.
     */
    double dpulseDutyStep = 0.39;
    double dduty = 50.0;

   /**
    * One constraints object is reused for every component. setConstraints copies it, so each block
    * changes only the fields it needs, but gridwidth and insets carry over to later components
    * unless they are reset.
    */
   GridBagLayout thisGB = new GridBagLayout();
   GridBagConstraints c = new GridBagConstraints();

    Scrollbar freqBar = new Scrollbar(Scrollbar.HORIZONTAL);
    Scrollbar dutyBar = new Scrollbar(Scrollbar.HORIZONTAL);
    Scrollbar pulseBar = new Scrollbar(Scrollbar.HORIZONTAL);
    Scrollbar pulseDutyBar = new Scrollbar(Scrollbar.HORIZONTAL);

    Label freqLabel = new Label("Frequency(HZ):");
    Label dutyLabel = new Label("Duty Cycle(%):");
    Label pulseLabel = new Label("Pulse Frequency(HZ):");
    Label pulseDutyLabel = new Label("Pulse Duty(%):");
   Label freqStepLabel = new Label("Step(HZ):");
   Label pulseStepLabel = new Label("Step(HZ):");
 
   TextField freqStep = new TextField();
   TextField pulseStep = new TextField();
   TextField freq = new TextField();
    TextField pulse = new TextField();
    TextField duty = new TextField();
    TextField pulseDuty = new TextField();

    Button closeButton = new Button(" Close ");

    Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
    Panel ctrlPanel = new Panel();

    /**
     * Builds the layout, then contacts the device, and only then sets the bar ranges, because
     * those ranges depend on fg.maxFreq, fg.maxPulse and the steps derived from fg.
     */
    InteractivDlg(Frame parent, DevIO dIf) {
        super(parent, "Interactive Control", true);
        this.dIO = dIf;
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        setLayout(thisGB);
        setSize(new Dimension(600, 200));
        setLocation(screenSize.width/2 - 225, screenSize.height/2  - 100);

       /*****************Frequency bar********************/
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0.0;
        c.weighty = 0.0;
        // Only row 0 gets a 10-pixel top inset; it is cut to 2 before row 1.
        c.insets = new Insets(10, 2, 2, 2);
        thisGB.setConstraints(freqLabel, c);
        add(freqLabel);

        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 100.0;
        c.weighty = 0.0;
        thisGB.setConstraints(freq, c);
        add(freq);

        c.gridx = 2;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 100.0;
        c.weighty = 0.0;
        // The bar spans columns 2 and 3, so the step label and field sit in columns 4 and 5.
        // gridwidth must go back to 1 before the next single-cell component.
        c.gridwidth = 2;
        thisGB.setConstraints(freqBar, c);
        add(freqBar);

        c.gridx = 4;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.gridwidth = 1;
        thisGB.setConstraints(freqStepLabel, c);
        add(freqStepLabel);

        c.gridx = 5;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 100.0;
        c.weighty = 0.0;
        thisGB.setConstraints(freqStep, c);
        add(freqStep);

       /*****************Duty cycle bar********************/
        c.insets = new Insets(2, 2, 2, 2);

        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0.0;
        c.weighty = 0.0;
        thisGB.setConstraints(dutyLabel, c);
        add(dutyLabel);

        c.gridx = 1;
        c.gridy = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 100.0;
        c.weighty = 0.0;
        thisGB.setConstraints(duty, c);
        add(duty);

        c.gridx = 2;
        c.gridy = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 100.0;
        c.weighty = 0.0;
        // gridwidth stays 2 here and is reset when the pulse row starts.
        c.gridwidth = 2;
        thisGB.setConstraints(dutyBar, c);
        add(dutyBar);

       /*******************Pulse frequency and step bar*************************/

        c.gridx = 0;
        c.gridy = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0.0;
        c.weighty = 0.0;
        thisGB.setConstraints(pulseLabel, c);
        add(pulseLabel);

        c.gridx = 1;
        c.gridy = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 100.0;
        c.weighty = 0.0;
        thisGB.setConstraints(pulse, c);
        add(pulse);

        c.gridx = 2;
        c.gridy = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 100.0;
        c.weighty = 0.0;
        c.gridwidth = 2;
        thisGB.setConstraints(pulseBar, c);
        add(pulseBar);

        c.gridx = 4;
        c.gridy = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.gridwidth = 1;
        thisGB.setConstraints(pulseStepLabel, c);
        add(pulseStepLabel);

        c.gridx = 5;
        c.gridy = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 100.0;
        c.weighty = 0.0;
        thisGB.setConstraints(pulseStep, c);
        add(pulseStep);

       /****************Pulse duty cycle bar*************/

        c.gridx = 0;
        c.gridy = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0.0;
        c.weighty = 0.0;
        thisGB.setConstraints(pulseDutyLabel, c);
        add(pulseDutyLabel);

        c.gridx = 1;
        c.gridy = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 100.0;
        c.weighty = 0.0;
        thisGB.setConstraints(pulseDuty, c);
        add(pulseDuty);

        c.gridx = 2;
        c.gridy = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 100.0;
        c.weighty = 0.0;
        c.gridwidth = 2;
        thisGB.setConstraints(pulseDutyBar, c);
        add(pulseDutyBar);

              /******Button panel**************************/

        c.gridx = 0;
        c.gridy = 4;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.SOUTH;
        // REMAINDER makes the button panel span the whole row below the four control rows.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 2;
        c.insets = new Insets(10, 10, 10, 10);

        thisGB.setConstraints(buttonPanel, c);
        buttonPanel.add(closeButton);
        add(buttonPanel);


        fg = new FGen(dIO, null, " ");

       deviceOK = fg.setXtal();

       if(!deviceOK) {
           new ErrorMsg("Can't find device!",
                        "Check cable connection and software properties",
                        new MessageDialog(parent, "Error", " ", " "));
       }

       if(deviceOK) {
          // Puts the device into the state the fields show: 50 % duty, and the pulse held low
          // because frequency starts at 0.
          fg.setDuty(50.0);
          fg.pulseLow();
       }


       // Computed from fg's fields whether or not the device answered.
       minFreqStep = fg.xtal/fg.Nw;
       minPulseStep = fg.pXtal/fg.nw;

        freq.setText("0.0");
        pulse.setText("0.0");
        pulseStep.setText("0.05");
        duty.setText("50.0");
        pulseDuty.setText("50.0");

        dfreqStep = minFreqStep;
        // Rounds to three decimals; for example, 0.0234 becomes round(23.4)/1000 = 0.023. freqBar
        // positions and the freqStep field both use this rounded value.
        dfreqStep = (double)Math.round(dfreqStep*1000)/1000;
        freqStep.setText(String.valueOf(dfreqStep));

        // Value 0, visible amount 1, range 0 to maxFreq/dfreqStep. AWT lets the value reach only
        // maximum minus visible, so the top position is one below that quotient.
        freqBar.setValues(0, 1, 0, (int)(fg.maxFreq/dfreqStep));
        freqBar.setUnitIncrement(1);
        dpulseStep = minPulseStep;
        dpulseStep = (double)Math.round(dpulseStep*100)/100;

        pulseBar.setValues(0, 1, 0, (int)(fg.maxPulse/dpulseStep));
        pulseBar.setUnitIncrement(1);

        // A range of 1 to 98 with a visible amount of 1 makes positions 1 to 97 reachable,
        // matching the 1 to 97 limit applied to typed duty values.
        dutyBar.setValues(50, 1, 1, 98);
        dutyBar.setUnitIncrement(1);

        // Starts at 128; with a visible amount of 1, the reachable positions are 1 to 255.
        pulseDutyBar.setValues(128, 1, 1, 256);
    }

    /**
     * Dispatches on the event target. Bar branches react to every event from their scrollbar and
     * fall through to the final return true. Text-field branches act only on LOST_FOCUS or
     * ACTION_EVENT (Enter) and return early. Anything not matched goes to Dialog's handler.
     */
    public boolean handleEvent(Event evtObj) {

        if (evtObj.target == closeButton && evtObj.id == Event.ACTION_EVENT) {
           // The pulse output is driven low before the dialog goes away.
           if(deviceOK) fg.pulseLow();
           dispose();
        }
        else if(evtObj.target == freqBar) {
           // Tested before dfreq is updated: leaving zero frequency re-sends the stored pulse
           // settings that were held back while dfreq was 0.
           if(dfreq ==0.0 && deviceOK) fg.setPulse(dpulse, dpulseDuty);
           dfreq = freqBar.getValue()*dfreqStep;

           // Reaching zero forces the pulse low; runFreq is still called with 0 below.
           if(dfreq == 0.0 && deviceOK) fg.pulseLow();

           freq.setText(String.valueOf((double)Math.round(dfreq*1000)/1000));

           if(deviceOK) fg.runFreq(dfreq);
        }
        else if(evtObj.target == pulseBar) {
           // Position times dpulseStep; for example, position 40 with a 0.05 step gives 2.0 Hz on
           // display.
           dpulse = pulseBar.getValue()*dpulseStep;
           pulse.setText(String.valueOf((double)Math.round(dpulse*100)/100));

           // Sent only while a frequency is running; otherwise the value is just stored and goes
           // out later from a frequency branch.
           if(dfreq > 0.0 && deviceOK) fg.setPulse(dpulse, dpulseDuty);
        }
        else if(evtObj.target == dutyBar) {
           // Duty bar positions are whole percent, so no scaling is applied.
           dduty = dutyBar.getValue();
           duty.setText(String.valueOf(dduty));

           if(deviceOK) fg.setDuty(dduty);
        }
        else if(evtObj.target == pulseDutyBar) {
           // For example, position 200 gives 200 × 0.39 = 78.0 %.
           dpulseDuty = pulseDutyBar.getValue()*dpulseDutyStep;
           pulseDuty.setText(String.valueOf((double)Math.round(dpulseDuty*100)/100));
           if(deviceOK) fg.setPulseDuty(dpulseDuty);
        }
        else if(evtObj.target == freq &&
              (evtObj.id == Event.LOST_FOCUS || evtObj.id == Event.ACTION_EVENT)) {

           double d;
           try {
                // Non-numeric text restores the field from dfreq and changes nothing else.
                d = (new Double(freq.getText())).doubleValue();
           }
           catch(Exception e) {
                freq.setText(String.valueOf((double)Math.round(dfreq*1000)/1000));
                return true;
           }

           // Rejects negatives, values over fg.maxFreq, and the current value. Rejecting the
           // current value keeps a focus loss without edits from resending the same frequency.
           if(d < 0 || d > fg.maxFreq || d == dfreq) {
                freq.setText(String.valueOf((double)Math.round(dfreq*1000)/1000));
               return true;
           }
           else {
              // Same ordering as the bar branch: the zero check on the old dfreq comes before the
              // assignment.
              if(dfreq ==0.0 && deviceOK) fg.setPulse(dpulse, dpulseDuty);
              dfreq = d;
              if(dfreq == 0.0 && deviceOK) fg.pulseLow();
              freq.setText(String.valueOf((double)Math.round(dfreq*1000)/1000));
              // Truncates to a bar position. For example, 10.05 Hz with a 0.023 step gives
              // 436.95…, so position 436. The bar may sit slightly below the typed value while
              // dfreq keeps it exactly.
              freqBar.setValue((int)(dfreq/dfreqStep));
              if(deviceOK) fg.runFreq(dfreq);
           }

            return true;
       }
       else if(evtObj.target == pulse &&
               (evtObj.id == Event.LOST_FOCUS || evtObj.id == Event.ACTION_EVENT)) {

           double d;
           try {
               d = (new Double(pulse.getText())).doubleValue();
           }
           catch(Exception e) {
               pulse.setText(String.valueOf((double)Math.round(dpulse*100)/100));
               return true;
           }
           if(d < 0 || d > fg.maxPulse || d == dpulse) {
              pulse.setText(String.valueOf((double)Math.round(dpulse*100)/100));
               return true;
           }
           else {
                dpulse = d;
                pulse.setText(String.valueOf((double)Math.round(dpulse*100)/100));
                // Rounded rather than truncated, unlike the frequency field.
                pulseBar.setValue((int)(Math.round(dpulse/dpulseStep)));
                 if(dfreq > 0.0 && deviceOK) fg.setPulse(dpulse, dpulseDuty);
           }
            return true;
       }
       else if(evtObj.target == duty &&
               (evtObj.id == Event.LOST_FOCUS || evtObj.id == Event.ACTION_EVENT)) {

           double d;
           try {
               d = (new Double(duty.getText())).doubleValue();
           }
           catch(Exception e) {
               duty.setText(String.valueOf((double)Math.round(dduty*100)/100));
               return true;
           }
           // Accepts 1 to 97, the same span as the reachable dutyBar positions.
           if(d < 1 || d > 97 || d == dduty) {
              duty.setText(String.valueOf((double)Math.round(dduty*100)/100));
               return true;
           }
           else {
                dduty = d;
                duty.setText(String.valueOf((double)Math.round(dduty*100)/100));
                dutyBar.setValue((int)(Math.round(dduty)));
                if(deviceOK) fg.setDuty(dduty);
           }

            return true;
       }
       else if(evtObj.target == pulseDuty &&
               (evtObj.id == Event.LOST_FOCUS || evtObj.id == Event.ACTION_EVENT)) {

           double d;
           try {
               d = (new Double(pulseDuty.getText())).doubleValue();
           }
           catch(Exception e) {
               pulseDuty.setText(String.valueOf((double)Math.round(dpulseDuty*100)/100));
               return true;
           }
           // Accepts 0.5 to 99 percent.
           if(d < 0.5 || d > 99 || d == dpulseDuty) {
               pulseDuty.setText(String.valueOf((double)Math.round(dpulseDuty*100)/100));
               return true;
           }
           else {
                dpulseDuty = d;
                pulseDuty.setText(String.valueOf((double)Math.round(dpulseDuty*100)/100));
                // Maps percent back to a bar position with a factor of 256/100, so 50 % gives
                // round(128.0) = 128. Reading the bar uses 0.39 per position, so a later bar move
                // can land on a slightly different percentage.
                pulseDutyBar.setValue((int)(Math.round(dpulseDuty/100*256)));
                if(deviceOK) fg.setPulseDuty(dpulseDuty);
           }
            return true;
       }
       else if(evtObj.target == freqStep &&
               (evtObj.id == Event.LOST_FOCUS || evtObj.id == Event.ACTION_EVENT)) {

           double d;
           try {
                d = (new Double(freqStep.getText())).doubleValue();
           }
           catch(Exception e) {
                freqStep.setText(String.valueOf((double)Math.round(dfreqStep*1000)/1000));
                return true;
           }

           // The upper bound of maxFreq/100 keeps at least 100 positions on the bar.
           if(d < minFreqStep || d > fg.maxFreq/100.0 || d == dfreqStep) {
               freqStep.setText(String.valueOf((double)Math.round(dfreqStep*1000)/1000));
               return true;
           }
           else {
                dfreqStep = d;
                freqStep.setText(String.valueOf((double)Math.round(dfreqStep*1000)/1000));
                // Rescales the bar so it still points at the current dfreq. At 100 Hz, changing
                // the step from 0.5 to 2 moves the position from 200 to 50 and shrinks the maximum
                // to maxFreq/2. dfreq and the device are not touched.
                freqBar.setValues((int)(Math.round(dfreq/dfreqStep)), 1, 0, (int)(fg.maxFreq/dfreqStep));
           }

            return true;
       }
       else if(evtObj.target == pulseStep &&
               (evtObj.id == Event.LOST_FOCUS || evtObj.id == Event.ACTION_EVENT)) {

           double d;
           try {
                d = (new Double(pulseStep.getText())).doubleValue();
           }
           catch(Exception e) {
                pulseStep.setText(String.valueOf((double)Math.round(dpulseStep*1000)/1000));
                return true;
           }

           // Same limits as the frequency step: at least minPulseStep and at most maxPulse/100,
           // which keeps 100 or more bar positions.
           if(d < minPulseStep || d > fg.maxPulse/100.0 || d == dpulseStep) {
               pulseStep.setText(String.valueOf((double)Math.round(dpulseStep*1000)/1000));
               return true;
           }
           else {
                dpulseStep = d;
                pulseStep.setText(String.valueOf((double)Math.round(dpulseStep*1000)/1000));
                // Keeps the pulse bar on the current dpulse under the new step, without sending
                // anything to the device.
                pulseBar.setValues((int)(Math.round(dpulse/dpulseStep)), 1, 0, (int)(fg.maxPulse/dpulseStep));
           }

            return true;
       }
        else {
           return super.handleEvent(evtObj);
        }

        // Reached after the close-button and scrollbar branches.
        return true;
    }


}
