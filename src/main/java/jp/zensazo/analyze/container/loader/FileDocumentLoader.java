/*
 * Reads documents from a UTF-8 file named by the filename property. fetchDocument parses up to n
 * lines into maps. hasMore peeks one character ahead, which works only because a mark is set after
 * opening and again after each fetch for its reset to return to.
 */
package jp.zensazo.analyze.container.loader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeUtility;

import jp.zensazo.analyze.container.DocumentLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ファイルを利用して書き込み情報の取得を行う文書ローダーです。
 * UTF-8のファイルを指定ファイルから一行ずつ読み込み、一行を一文書として扱います。
 * 各行はTab区切りの キー=値 の並びで、値はBase64でデコードされ、キーは小文字化されます。
 * 以下の形式が期待されます。
 * title=(Base64)\tbody=(Base64)...\n
 *
 */
public class FileDocumentLoader implements DocumentLoader {
    private static Log logger = LogFactory.getLog(FileDocumentLoader.class);
    
    BufferedReader reader = null;

    public void initializeLoader(Properties props, Map<String, Object> hints) {
        try {
            String sourceFile = props.getProperty(getClass().getName() + ".filename");
            logger.info("source file:" + sourceFile);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), "UTF-8"));

            // Marks the start so the first hasMore can reset after its look-ahead read.
            reader.mark(256);
        } catch (Exception e) {
            throw new IllegalArgumentException("source file open failed.", e);
        }
    }

    public void finalizeLoader() {
        try {
            reader.close();
            reader = null;
        } catch (Exception e) {
            throw new IllegalStateException("finalize failed", e);
        }
    }

    public int fetchDocument(int n, Collection<Map<String, String>> buf) {
        int cnt = 0;
        try {
            for (int i = 0; i < n; i++) {
                String docStr = reader.readLine();
                if (docStr == null) {
                    logger.info("reached EOF");
                    break;
                }

                Map<String, String> doc = new HashMap<String, String>();
                // An empty line splits into one empty key, giving a map with key '' and a null
                // value that still counts as a document.
                String[] attrset = docStr.split("\t");

                for (String kvstr : attrset) {
                    String[] kv = kvstr.split("=", 2);
                    String value = null;
                    // A pair without '=' is kept with a null value; a value that fails to decode
                    // is also null.
                    if (kv.length == 2) {
                        value = decodeBase64(kv[1]);
                    }
                    // A later duplicate key overwrites the earlier one.
                    doc.put(kv[0].toLowerCase(), value);
                }

                if (doc.size() > 0) {
                    buf.add(doc);
                    cnt++;
                }
            }

            // Re-marks the current position so hasMore's reset returns here and not to an earlier
            // mark.
            reader.mark(256); //やらないと再オープンになっちゃうよ
            return cnt;
        } catch (Exception e) {
            throw new RuntimeException("fetchDocument failed", e);
        }
    }

    public boolean hasMore() {
        try {
            // Reads one character as a look-ahead and resets to the last mark so it is not
            // consumed; -1 means end of file.
            int result = reader.read();
            reader.reset();
            if (result == -1)
                return false;
            else
                return true;
        } catch (Exception e) {
            // Any exception, including one after finalizeLoader released the reader, is reported
            // as no more data.
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Decodes Base64 through MimeUtility and reads the bytes as UTF-8; any failure returns null
     * instead of throwing.
     */
    private static String decodeBase64(String str) {
        try {
            InputStream bi = new ByteArrayInputStream(str.getBytes("UTF-8"));
            InputStream is = MimeUtility.decode(bi, "base64");
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            CharArrayWriter builder = new CharArrayWriter();
            int res = 0;
            while ((res = reader.read()) != -1) {
                builder.write(res);
                builder.flush();
            }
            return builder.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Prints the decoding of a fixed sample string.
     */
    public static void main(String[] args) {
        System.out.println(decodeBase64("V2lp"));
    }

}
