/** Error messages class<p>
 *
 * This class just outputs the error message passed as argument<br>
 * to the standard error in the "ERROR: " format. If a MessageDialog<br>
 * is passed as last argument its showMsg() method is called<br>
 * to display the message.
 *
*/
public class ErrorMsg
{
  /**
   * The message is shown as soon as the object is built; a null dialog means console output only.
   */
  public
  ErrorMsg( String txt, MessageDialog msg ) {
    System.err.println( "ERROR :  " + txt + "  " );
    
    if (msg ==null) return;
    
	msg.showMsg(txt, " ");
  }

  public
  ErrorMsg( String txt, String subTxt, MessageDialog msg ) {
    System.err.println( "ERROR:  " + txt + "\n   " + subTxt);
    if (msg ==null) return;
    
	msg.showMsg(txt, subTxt);
 }
}
