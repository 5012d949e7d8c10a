/*
 * Shows the text of guide.txt in a read-only, black-on-white Courier text area that fills a
 * window. The window is sized to 80% of the screen's width and 90% of its height and centered on
 * the screen, and a window-close event disposes it.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.TextArea;
import java.awt.Toolkit;

public class UserGuide extends Frame {
    TextArea guideText = new TextArea("User");
    GridBagLayout   thisGB = new GridBagLayout();

    public UserGuide() {
      FileIO fileIO = new FileIO();

      setLayout(thisGB);
      setTitle("F100 User Guide");
      setIconImage(Toolkit.getDefaultToolkit().getImage("f100.gif"));
      GridBagConstraints c = new GridBagConstraints();
      Dimension	screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension	frameSize = new Dimension(screenSize);
        // Integer arithmetic truncates, so a 1920x1080 screen gives a 1536x972 frame placed at
        // (192, 54).
        frameSize.width = screenSize.width*8/10;
        frameSize.height = screenSize.height*9/10;
        setSize(frameSize);
        setLocation(screenSize.width/2-frameSize.width/2, screenSize.height/2-frameSize.height/2);
        guideText.setFont(new Font("Courier", Font.PLAIN, 12));
        guideText.setForeground(Color.black);
        guideText.setBackground(Color.white);
      guideText.setEditable(false);
      c.gridx = 0;
      c.gridy = 0;
      c.fill = GridBagConstraints.BOTH;
      // Non-zero weights on both axes let the text area take up any extra space when the frame is
      // resized.
      c.weightx = 1.0;
      c.weighty = 1.0;
      thisGB.setConstraints(guideText, c);
      add(guideText);
      guideText.setText(fileIO.readFile("guide.txt"));
    }
    public boolean handleEvent (Event evt) {
      if (evt.id == Event.WINDOW_DESTROY) {
        dispose();
      }
        return super.handleEvent(evt);  // Necessary to process window close
    }

}
