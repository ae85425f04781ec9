// Stand-in for the PDF viewer's OpenFileActivity: instead of rendering, it opens the PDF the
// intent points to and shows its file name and page count (the "/Type /Page" objects, not
// "/Pages"). When the file is missing or not a PDF it finishes at once with RESULT_OK, which the
// caller takes as "not a valid PDF".
package cx.hell.android.pdfview;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenFileActivity extends Activity {
    private static final Pattern PAGINA = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        byte[] pdf = (uri == null) ? null : leggi(uri);
        if (pdf == null || !inizia(pdf, "%PDF-")) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // ISO-8859-1 keeps one character per byte, so the PDF keywords read as they are.
        String testo = new String(pdf, Charset.forName("ISO-8859-1"));
        Matcher m = PAGINA.matcher(testo);
        int pagine = 0;
        while (m.find()) pagine++;
        TextView vista = new TextView(this);
        vista.setText(uri.getLastPathSegment() + "\nPagine: " + pagine);
        setContentView(vista);
    }

    /**
     * A content: or file: URI through the content resolver, a bare path from the file system;
     * null when it cannot be read.
     */
    private byte[] leggi(Uri uri) {
        InputStream in = null;
        try {
            if (uri.getScheme() == null) {
                in = new FileInputStream(uri.getPath());
            } else {
                in = getContentResolver().openInputStream(uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int c;
            while ((c = in.read(buf)) != -1) {
                out.write(buf, 0, c);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {in.close();} catch (IOException ignored) {}
            }
        }
    }

    private static boolean inizia(byte[] dati, String prefisso) {
        if (dati.length < prefisso.length()) return false;
        for (int i = 0; i < prefisso.length(); i++) {
            if (dati[i] != prefisso.charAt(i)) return false;
        }
        return true;
    }
}
