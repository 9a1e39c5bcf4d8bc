/*
 * Writes each result as a "key<TAB>value" line to a UTF-8 text file whose name comes from the
 * properties. The file is opened in initializeOutputter, appended to by outputResult and flushed
 * and closed in finalizeOutputter, so calls must follow that order.
 */
package jp.zensazo.analyze.container.outputter;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

import jp.zensazo.analyze.container.ResultOutputter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 結果をファイルに出力するOutputter.
 */
public class FileResultOutputter implements ResultOutputter {
  private static Log logger = LogFactory.getLog(FileResultOutputter.class);
  private PrintWriter out;

  /*
   * (非 Javadoc)
   *
   * @see
   * jp.zensazo.analyze.container.ResultOutputter#initializeOutputter(java.util.Properties) 上位クラスから
   * 出力ファイル名をパラメータとして受け取ります。
   */
  @Override
  public void initializeOutputter(Properties props) {
    try {
      String outFile = props.getProperty(getClass().getName() + ".filename");
      logger.info("out file:" + outFile);
      // FileOutputStream truncates an existing file, and a missing filename property fails here
      // and is rethrown as IllegalArgumentException.
      this.out =
          new PrintWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8"));
    } catch (Exception e) {
      throw new IllegalArgumentException("source file open failed.", e);
    }

  }

  /*
   * (非 Javadoc)
   *
   * @see jp.zensazo.analyze.container.ResultOutputter#finalizeOutputter()
   */
  @Override
  public void finalizeOutputter() {
    // Lines are buffered until this flush; PrintWriter reports write errors only through
    // checkError, never by throwing.
    this.out.flush();
    this.out.close();
  }

  /*
   * (非 Javadoc)
   *
   * @see jp.zensazo.analyze.container.ResultOutputter#outputResult(java.lang.String,
   * java.lang.String)
   */
  @Override
  public void outputResult(String key, String value) {
    // println ends the line with the platform line separator.
    this.out.println(key + "\t" + value);
  }

  /*
   * (非 Javadoc)
   *
   * @see jp.zensazo.analyze.container.ResultOutputter#getKeyAttributeName()
   */
  @Override
  public String getKeyAttributeName() {
    return "documentid";
  }

}
