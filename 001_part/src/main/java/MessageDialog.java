/*
 * Shows a modal two-line message with an Ok button and, after setCancel, a Cancel button, and
 * records the choice in ok. A caller can build it with placeholder text and later call showMsg,
 * which swaps in the two lines and blocks in show() until a button disposes the dialog. Reading ok
 * afterwards tells which button was pressed.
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
import java.awt.Toolkit;

class MessageDialog extends Dialog {

    Label field1;
    Label field2;

    Frame parent;

    Button okButton = new Button(" Ok ");
    /**
     * Set by the last button press: true only for Ok. Cancel resets it to false, so a reused
     * dialog reports the latest choice.
     */
    boolean ok = false;
    Button cancelButton = new Button(" Cancel ");

    Panel buttonPanel;

    GridBagLayout thisGB = new GridBagLayout();

    Label msg = new Label("1000 MHz", Label.CENTER);

    MessageDialog(Frame parent, String title, String str1, String str2 ) {
        super(parent, title, true);

        field1 = new Label(str1, Label.CENTER);
        field2 = new Label(str2, Label.CENTER);

        buttonPanel = new Panel(new FlowLayout(FlowLayout.LEFT));

        GridBagConstraints c = new GridBagConstraints();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        setLayout(thisGB);
        setSize(new Dimension(320, 150));
        setLocation(screenSize.width/2 - 160, screenSize.height/2  - 77);


        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.ipadx = 5;
        c.insets = new Insets(15, 0, 0, 0);
        thisGB.setConstraints(field1, c);
        add(field1);

        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(0, 0, 8, 0);
        thisGB.setConstraints(field2, c);
        add(field2);


        c.gridx = 0;
        c.gridy = 2;
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.SOUTH;
        thisGB.setConstraints(buttonPanel, c);
        buttonPanel.add(okButton);
        add(buttonPanel);
    }

    /**
     * Ok and Cancel both dispose the dialog, which ends the blocking show() in showMsg; any other
     * action goes to Dialog.
     */
    public boolean action(Event evt, Object arg) {
        if(evt.target == okButton) {
            ok = true;
            dispose();
        }
        else if(evt.target == cancelButton) {
            ok = false;
            dispose();
        }
        else
            return super.action(evt, arg);

        return true;
    }

   public void showMsg(String str1, String str2) {
      field1.setText(str1);
      field2.setText(str2);
      // validate lays out the new label text and any Cancel button added since the last display.
      validate();
      show();
   }

    /**
     * Call before showMsg, because the button is laid out only when showMsg validates.
     */
    public void setCancel() {
        buttonPanel.add(cancelButton);
    }
}
