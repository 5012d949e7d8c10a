/*
 * Reads and writes plain text files and properties files, and stores text as records in Waba
 * catalog databases. Failures are reported through ErrorMsg, which prints to stderr and shows the
 * optional dialog, and are returned as empty results or false rather than thrown. Catalog names
 * get ".F100.F100" appended. writeCatFile stores one record per line via splitLines, and
 * readCatFile joins the records back together with newlines.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import waba.io.Catalog;
import waba.io.DataStream;
import waba.io.ResizeStream;

/** File I/O class with error (warning) handler */
public class FileIO  {

    /**
     * May be null, in which case ErrorMsg only prints to stderr.
     */
    MessageDialog msgDlg;

    // PDB creator and type
    private static final String CREATOR_ID="F100";
	private static final String TYPE_ID = "F100";
	
    public FileIO(MessageDialog msgDlg) {
		this.msgDlg=msgDlg;
    }


	/**
	 * Leaves msgDlg null, so errors are only printed.
	 */
	public FileIO() { }

	/**  Reads text file and returns it as String  */
	public String readFile(String path) {
		InputStreamReader reader=null;
		String txt="";

		File file=new File(path);
		// A missing file returns an empty string and shows no message.
		if (file.exists()==false) return txt;

		try {
			reader=new FileReader(file);
		} catch (FileNotFoundException  e) {
			new ErrorMsg("Error openning file",msgDlg);
		}
		if (reader==null) return txt;

		// A file may hold fewer characters than bytes, and a read may return fewer than asked for.
		char []buf = new char[(int)file.length()];
		int len=0,l;

		try {
			while (len<buf.length && (l=reader.read(buf, len,buf.length-len))>0) len+=l;
			reader.close();
		} catch (IOException e) {
			try { reader.close(); } catch (IOException e2) { }
			new ErrorMsg("Error reading file",msgDlg);
			return txt;
		}
		// Only the characters actually read are used; an 10-byte file holding 8 multi-byte-decoded
		// characters gives an 8-character string.
		return new String(buf,0,len);
	}     

    /**
	 *   Writes text to file
	*/
	public boolean writeFile(String path, String txt) {
		OutputStreamWriter writer=null;

		try {
			// The false argument truncates an existing file instead of appending to it.
			writer=new FileWriter(path,false);
		} catch (IOException  e) {
			new ErrorMsg("Error openning file",msgDlg);
			return false;
		}

		if (writer==null) return false;

		try {
			writer.write(txt,0,txt.length());
			writer.close();
		} catch (IOException e) {
			try { writer.close(); } catch (IOException e2) { }
			new ErrorMsg("Error writing file",msgDlg);
			return false;
		}
		return true;
	}

	public Properties loadProperties(String path) {
		Properties prop = new Properties();

		FileInputStream fStream=null;
		try {
			fStream=new FileInputStream(path);
		} catch (FileNotFoundException  e) {
			// A missing properties file silently yields an empty set.
			return prop;
		}

		try {
			prop.load(fStream);
			fStream.close();
		} catch (IOException | IllegalArgumentException e) {
			try { fStream.close(); } catch (IOException e2) { }
			new ErrorMsg("Error reading properties file",msgDlg);
			// A fresh empty set is returned so that partly loaded entries are not handed back.
			return new Properties();
		}
		return prop;
	}

    /** Converts name such as "mydb" to name "mydb.F100.F100" */
    private String createCatalogName(String str) {
		StringBuffer sb=new StringBuffer();
		sb.append(str);
		sb.append('.');
		sb.append(CREATOR_ID);
		sb.append('.');
		sb.append(TYPE_ID);
	    return sb.toString();
	}

	/** Reads text records from DB catalog. Returns it as String */
	public String readCatFile(String dbPath) {
		StringBuffer sb=new StringBuffer();
		System.err.println(dbPath);
		if ((dbPath==null) || (dbPath.length()<1) ) return sb.toString();

		// For example, "mydb" becomes "mydb.F100.F100".
		String catName =createCatalogName(dbPath);

		Catalog catFile=new Catalog(catName,Catalog.READ_ONLY);
		if (catFile.isOpen()==false) return sb.toString();

		ResizeStream str =new ResizeStream(catFile,80);
		DataStream dStream =new DataStream(str);

		// Each record is read as one string, with a newline between records but none after the
		// last, so records "a" and "b" give "a\nb".
		for (int cnt=0;cnt<catFile.getRecordCount();cnt++) {
			catFile.setRecordPos(cnt);
			if (cnt+1 == catFile.getRecordCount()) {
				sb.append(dStream.readString());
			} else {
				sb.append(dStream.readString()+"\n");
			}
		}

		catFile.close();
		return sb.toString();
	}

	/** Writes text lines as records into DB catalog */
	public boolean writeCatFile(String dbPath, String body) {
		if ((dbPath==null) || (dbPath.length()<1) ) return false;
		String catName =createCatalogName(dbPath);

		Catalog catFile=new  Catalog(catName,Catalog.CREATE);
		if (catFile.isOpen()==false) return false;

		ResizeStream str =new ResizeStream(catFile,80);
		DataStream dStream =new DataStream(str);

		Vector v = splitLines(body);

		// Line i of the body becomes record i, counting from 0.
		for (int i=0;i<v.size();i++) {
			str.startRecord(i);
			dStream.writeString((String)v.elementAt(i));
			str.endRecord();
		}

		catFile.close();
		return true;
	}


	/** Saves properties to file */
	public boolean saveProperties(String path,Properties prop) {
		
		// The try-with-resources block closes the stream whether or not store fails.
		try (FileOutputStream propStream= new FileOutputStream(path)) {
			prop.store(propStream,"---No Comment---");
		} catch (IOException e) {
			new ErrorMsg("Error saving properties file",msgDlg);
			return false;
		}
		return true;
	}

		/** splits string into Vector by CR&LF */
    private Vector splitLines(String txt) {
		Vector v=new Vector();

		if (txt==null) return v;
       	// Delimiters come back as tokens, and a CR consumes the token after it, so "\r\n" counts
       	// as one break. For example, "a\r\n\r\nb" gives "a", "", "b": a break right after another
       	// break, or at the start, adds an empty line. A CR followed by text drops the CR itself.
       	StringTokenizer tok=new StringTokenizer(txt,"\n\r",true);
       	String str=null;
       	String last=null;

       	while(tok.hasMoreTokens()) {
			last=str;
          	str=tok.nextToken();
          	if (str.equals("\r")==true)
	           	str=(tok.hasMoreTokens()==true) ? tok.nextToken() : "\n";

          	if (str.equals("\n")==true) {
                	if (last == null || last.equals("\n")) {
                  		v.addElement("");
                	}
			} else {
				v.addElement(str);
          	}
       	}
		return v;
	}

    /** cat name should end with "pdb"<br>
	 *  There should not be any preceding "."
     */
    public static String isValidCatName(String str) {
		// For example, "notes.pdb" returns "notes", while "a.b.pdb", ".pdb" (index 0) and "x.pdbx"
		// return null.
		int idx=str.indexOf(".pdb");
		if (idx<1 || idx!=str.length()-4) return null;

		String name=str.substring(0,idx);
		if (name.indexOf(".")>-1) return null;
		return name;
	}	 

}
