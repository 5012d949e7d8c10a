import java.util.StringTokenizer;

public class frq2pdb
{

    String fileBuf;
    StringBuffer outBuf;
    StringTokenizer st;

    public frq2pdb(String fn0, String fn1) {

        FileIO f = new FileIO(null);
        fileBuf = f.readFile(fn0);
        f.writeCatFile(fn1,fileBuf);
    }

    public static void main(String args[]){

        // With fewer than two file arguments, exits quietly without reading or writing.
        if (args.length < 2) {
            return;
        }

        frq2pdb sc = new frq2pdb(args[0], args[1]);
    }
}
