/*
 * Reads the file at the first path as a string through FileIO and hands that text to writeCatFile
 * with the second path.
 */
import java.util.StringTokenizer;

public class frq2pdb
{

    String fileBuf;
    StringBuffer outBuf;
    StringTokenizer st;

    public frq2pdb(String path, String dbPath) {

        FileIO fileIO = new FileIO(null);
        fileBuf = fileIO.readFile(path);
        fileIO.writeCatFile(dbPath,fileBuf);
    }

    public static void main(String args[]){

        // With fewer than two arguments, main returns without output and without reading anything.
        if (args.length < 2) {
            return;
        }

        new frq2pdb(args[0], args[1]);
    }
}
