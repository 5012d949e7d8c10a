/*
 * Shows a non-modal progress window with a read-only text area and an Ok button that stays
 * disabled until done() is called. setLargeMsg writes one line in a large monospaced font, padded
 * to sit near the middle of the 35-column area. setSmallMsg writes text in a small font without
 * padding. done(true) closes the window at once, while done(false) relabels the button Done and
 * enables it so the user can close the window.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;

class RunDialog  extends Dialog {

    GridBagLayout thisGB = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    /**
     * Serves as the message display: 3 rows, 35 columns, no scrollbars, and made read-only in the
     * constructor.
     */
    TextArea label = new TextArea(" ", 3, 35, TextArea.SCROLLBARS_NONE);

    Button okButton = new Button("  Ok  ");

    Panel buttonPanel = new Panel();

    RunDialog(Frame parent) {
       // Non-modal, so the caller keeps running while the window is shown and updates it through
       // the message methods.
       super(parent, "Running frequency", false);
       label.setEditable(false);


       Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

       setLayout(thisGB);

       c.gridx = 0;
       c.gridy = 0;
       c.fill = GridBagConstraints.BOTH;
       c.anchor = GridBagConstraints.CENTER;
       c.weightx = 1.0;
       c.weighty = 1.0;
       c.insets = new Insets(10, 10, 15, 10);
       label.setFont(new Font("Helvetica", Font.BOLD, 20));

       thisGB.setConstraints(label, c);
       add(label);

       c.gridx = 0;
       c.gridy = 1;
       c.fill = GridBagConstraints.HORIZONTAL;
       c.anchor = GridBagConstraints.CENTER;
       buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
       okButton.setEnabled(false);
       buttonPanel.add(okButton);
       thisGB.setConstraints(buttonPanel, c);
       add(buttonPanel);

       // pack sizes the window from the text area's row and column counts before it is placed near
       // screen centre.
       pack();
       setLocation(screenSize.width/2 - 225, screenSize.height/2  - 77);
    }

    public boolean action(Event evt, Object arg) {
        if(evt.target == okButton) {
           dispose();
           return true;
       }
       return super.action(evt, arg);
    }

    public void setLargeMsg(String str) {
       String s;

       label.setText("");
       // A monospaced font makes each padding space as wide as a character, so the column
       // arithmetic below holds.
       label.setFont(new Font("Courier", Font.BOLD, 20));
       s =  "                                                                                                                                                    ";
       // Pad with leading spaces to roughly center the text in the area
       try {
          // Pads with (columns − length)/2 − 1 spaces; an 11-character string in 35 columns gets
          // 24/2 − 1 = 11. From 34 characters on, the end index is negative, substring throws, and
          // the text is written unpadded.
          s = s.substring(0, (label.getColumns() - str.length())/2 - 1 );
       }
       catch(Exception e) {
          s = new String("");
       }
       label.setText(s.concat(str));
    }

    public void setSmallMsg(String str) {
       label.setText("");
       label.setFont(new Font("Helvetica", Font.BOLD, 10));
       label.setText(str);
    }

    /**
     * Either way the button ends up enabled; with true, the window is already disposed.
     */
    public void done(boolean finished) {
       if(finished) dispose();
       else {
          okButton.setLabel(" Done ");
       }

       okButton.setEnabled(true);
    }

}
