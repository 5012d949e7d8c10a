/*
 * Offers a modal choice of serial port, from COM1 to COM9, preselecting the port passed in when it
 * is not null. Ok and Cancel both close the dialog and leave the result in the public ok flag. The
 * chosen port is held by the ports Choice.
 */
import java.awt.Button;
import java.awt.Choice;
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

class PropertiesDialog extends Dialog {

    Frame parent;
    Button okButton ;
    Button cancelButton;
    Button testButton;
    Choice ports;

    Panel buttonPanel;
    Panel propPanel;


    Label portLabel = new Label("Device port:", Label.RIGHT);

    GridBagLayout thisGB = new GridBagLayout();

    /**
     * Read after the modal dialog closes: true only when Ok was pressed.
     */
    public boolean ok = false;

    PropertiesDialog(Frame parent, String port) {
        super(parent, "F100 Properties", true);

        buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
        propPanel = new Panel();
        okButton = new Button(" Ok ");
        cancelButton = new Button(" Cancel ");
        testButton = new Button(" Test ");
        ports = new Choice();

        ports.add("COM1");
        ports.add("COM2");
        ports.add("COM3");
        ports.add("COM4");
        ports.add("COM5");
        ports.add("COM6");
        ports.add("COM7");
        ports.add("COM8");
        ports.add("COM9");

        // With null, the Choice keeps its default selection, the first entry COM1.
        if(port != null) {
          ports.select(port);
        }

        GridBagConstraints c = new GridBagConstraints();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        setLayout(thisGB);
        setSize(new Dimension(260, 150));
        setLocation(screenSize.width/2 - 130, screenSize.height/2  - 77);

        propPanel.add(portLabel);
        propPanel.add(ports);


        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        // The larger top inset pushes the port row down inside the fixed 260×150 window.
        c.insets = new Insets(22, 10, 5, 20);
        c.anchor = GridBagConstraints.CENTER;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.ipadx = 5;
        thisGB.setConstraints(propPanel, c);
        add(propPanel);

         c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(5, 10, 10, 10);
        thisGB.setConstraints(buttonPanel, c);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel);
    }

    /**
     * Every action event is consumed here, so none reach Dialog's handler. Only Ok and Cancel
     * close the dialog.
     */
    public boolean action(Event evt, Object arg) {
        if(evt.target == okButton) {
            ok = true;
            ports.getSelectedItem();

            dispose();
        }
        else if(evt.target == cancelButton) {
            ok = false;
            dispose();
        }
        return true;
    }

}
