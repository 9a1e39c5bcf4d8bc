/*
 * Test analyzer that reports each document's body length. startInput creates the map, input stores
 * a copy of each document's attributes under its key, and analyze builds a fresh map from each key
 * to its body length as a decimal string. startInput must run before input or analyze, since both
 * use data, which is null until then.
 */
package jp.zensazo.analyze.container.tester;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jp.zensazo.analyze.DocumentSetAnalyzer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * テスト用のDocumentSetAnalyzer。
 * 入力ドキュメントのbodyの長さを結果として返す。
 *
 */
public class TestDocSetAnalyzer implements DocumentSetAnalyzer {
  private static Log logger = LogFactory.getLog(TestDocSetAnalyzer.class);

  /**
   * Holds one attribute map per document key; a repeated key replaces the earlier document.
   */
  private Map<Object, Map<String, String>> data;
  private Map<Object, String> result;

  /*
   * (非 Javadoc)
   *
   * @see jp.zensazo.analyze.DocumentSetAnalyzer#analyze()
   */
  @Override
  public Map<Object, String> analyze() {
    logger.debug("analyze called");
    // 簡単な解析。bodyの文字数を結果の文字列として出す。
    // 結果のMapは毎回新しく作る。

    result = new HashMap<Object, String>();
    for (Map.Entry<Object, Map<String, String>> e : data.entrySet()) {
      // A body of "hello" gives "5"; a document without a body throws NullPointerException.
      result.put(e.getKey(), Integer.toString(e.getValue().get("body").length()));
    }
    return result;
  }

  /*
   * (非 Javadoc)
   *
   * @see jp.zensazo.analyze.DocumentSetAnalyzer#endInput()
   */
  @Override
  public void endInput() {
  }

  /*
   * (非 Javadoc)
   *
   * @see jp.zensazo.analyze.DocumentSetAnalyzer#getHint()
   */
  @Override
  public Map<String, Object> getHint() {
    // Attribute names in NEED_ATTRIBUTE are separated by a tab.
    Map<String, Object> hint = new HashMap<String, Object>();
    hint.put("TIMEOUT", 10);
    hint.put("MIN_DOCUMENT_NUM", 10);
    hint.put("MAX_DOCUMENT_NUM", 100000);
    hint.put("NEED_ATTRIBUTE", "body\ttitle");

    return hint;
  }

  /*
   * (非 Javadoc)
   * 
   * @see
   * jp.zensazo.analyze.DocumentSetAnalyzer#initialize(java.util.Properties)
   */
  @Override
  public void initialize(Properties props) {
  }

  /*
   * (non-Javadoc)
   *
   * @see jp.zensazo.analyze.DocumentSetAnalyzer#input(java.lang.Object, java.util.Map)
   */
  @Override
  public void input(Object key, Map<String, String> attr) {
    // Locking on the map lets input be called from several threads at once.
    synchronized (this.data) {
      // Copying the map keeps later changes to the caller's attr out of the stored document.
      this.data.put(key, new HashMap<String, String>(attr));
      logger.debug(key + ":" + attr.get("title"));
    }
  }
  /*
   * (非 Javadoc)
   *
   * @see jp.zensazo.analyze.DocumentSetAnalyzer#startInput()
   */
  @Override
  public void startInput() {
    // A new map discards every document from an earlier input round.
    this.data = new HashMap<Object, Map<String, String>>();
  }
}
