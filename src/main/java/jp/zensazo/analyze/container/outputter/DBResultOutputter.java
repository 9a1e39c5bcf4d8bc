/*
 * Writes each analysis result as one attribute row in one of two MySQL databases, chosen from the
 * URL hash inside the result key. initializeOutputter reads both hosts' settings, loads the driver
 * and opens and begins a DBAccess for each, kept in dblist. outputResult parses the key, routes it
 * with getHostId, looks up the stored document's id and upserts the value into the attribute table
 * named by the key's date part. finalizeOutputter ends both connections, so it must come last.
 */
package jp.zensazo.analyze.container.outputter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.zensazo.analyze.container.ResultOutputter;

import net.bsdlab.db.ConnectionFactory;
import net.bsdlab.db.DBAccess;
import net.bsdlab.db.RawConnectionFactory;
import net.bsdlab.util.MapEx;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBResultOutputter implements ResultOutputter {
  private static Log logger = LogFactory.getLog(DBResultOutputter.class);

  private String jdbcUrl1;
  private String user1;
  private String pass1;
  private String jdbcUrl2;
  private String user2;
  private String pass2;
  private String attributeId;

  private List<DBAccess> dblist;

  /*
   * (non-Javadoc)
   *
   * @see jp.zensazo.analyze.container.ResultOutputter#initializeOutputter(java.util.Properties)
   */
  @Override
  public void initializeOutputter(Properties props) {
    this.jdbcUrl1 = props.getProperty(getClass().getName() + ".host-1" + ".jdbcUrl");
    this.user1 = props.getProperty(getClass().getName() + ".host-1" + ".user");
    this.pass1 = props.getProperty(getClass().getName() + ".host-1" + ".pass");
    this.jdbcUrl2 = props.getProperty(getClass().getName() + ".host-2" + ".jdbcUrl");
    this.user2 = props.getProperty(getClass().getName() + ".host-2" + ".user");
    this.pass2 = props.getProperty(getClass().getName() + ".host-2" + ".pass");
    // attributeId is the same for every row this instance writes; only the document id and value
    // vary.
    this.attributeId = props.getProperty(getClass().getName() + ".attributeId");

    try {
      // Loading the MySQL driver class by name lets the JDBC URLs resolve; a failure stops
      // initialization at once.
      Class.forName("com.mysql.jdbc.Driver");
    } catch (Exception e) {
      logger.fatal("", e);
      throw new RuntimeException("driver load failed.", e);
    }

    // The order is fixed: index 0 is host-1 and index 1 is host-2, which are the two values
    // getHostId can return.
    this.dblist = new ArrayList<DBAccess>();
    this.dblist.add(initDBAccess(this.jdbcUrl1, user1, pass1));
    this.dblist.add(initDBAccess(this.jdbcUrl2, user2, pass2));
  }

  /**
   * Each DBAccess is begun here and stays open across every outputResult call until
   * finalizeOutputter ends it; any failure is rethrown with the URL so the failing host is known.
   */
  public DBAccess initDBAccess(String url, String user, String pass) {
    ConnectionFactory conFactory = new RawConnectionFactory(url, user, pass);
    try {
      DBAccess db = DBAccess.getInstance(conFactory);
      db.begin();
      return db;
    } catch (Exception e) {
      logger.fatal("", e);
      throw new RuntimeException("db init failed:" + url, e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see jp.zensazo.analyze.container.ResultOutputter#finalizeOutputter()
   */
  @Override
  public void finalizeOutputter() {
    // Every host is ended even when another fails; a failure is thrown once all have been ended.
    RuntimeException failure = null;
    for (DBAccess db : this.dblist) {
      try {
        db.end();
      } catch (Exception e) {
        logger.error("", e);
        failure = new RuntimeException("db end failed", e);
      }
    }
    if (failure != null) {
      throw failure;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see jp.zensazo.analyze.container.ResultOutputter#outputResult(java.lang.String,
   * java.lang.String)
   */
  @Override
  public void outputResult(String key, String value) {
    try {
      // A malformed key makes parseDocumentId or getHostId throw, and that is rewrapped below as
      // "result output failed".
      String[] w = parseDocumentId(key);
      String hash = w[1];
      String date = w[2];
      DBAccess db = dblist.get(getHostId(hash));

      // 既存のエントリを拾いにいく
      String sql = "select id from document" + date + " where hex(urlhash) = ?";
      Object[] params = {
          hash};
      MapEx<String, Object> result = db.executeQueryPick(sql, params);
      // 書き込む
      sql = "insert into attribute"
          + date
          + "( rawdocid , attributeId , value ) values ( ? , ? , ? )  on duplicate key update value = ?";
      // value is passed twice, once for the insert and once for the duplicate-key update, so a
      // repeated key overwrites the earlier value.
      params = new Object[] {result.getAsString("id"), this.attributeId, value, value};
      db.executeUpdate(sql, params);

    } catch (Exception e) {
      logger.error("", e);
      throw new RuntimeException("result output failed", e);
    }
  }

  /**
   * ドキュメントIDから構成要素を取り出す。
   *
   * @param documentId
   * @return
   */
  public String[] parseDocumentId(String documentId) {
    // For "a:b:C3F0;d1" this gives {"a:b", "C3F0", "d1"}; parts after the third colon are ignored,
    // and a key without three parts or without ";" throws ArrayIndexOutOfBoundsException.
    String[] parts = documentId.split(":");
    String authorId = parts[0] + ":" + parts[1];
    String[] w = parts[2].split(";");
    String hash = w[0];
    String date = w[1];
    return new String[] {
        authorId,
        hash,
        date};
  }

  public int getHostId(String urlhash) {
    // Only bit 6 of the first byte decides: "A3" gives 0xA3 & 0xC0 = 0x80, host 0; "4F" gives
    // 0x40, host 1. A hash under two hex digits throws.
    int t = Integer.parseInt(urlhash.substring(0, 2), 16);
    int n = t & 0xc0;
    if (n == 0x00 || n == 0x80) {
      return 0;
    } else {
      return 1;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see jp.zensazo.analyze.container.ResultOutputter#getKeyAttributeName()
   */
  @Override
  public String getKeyAttributeName() {
    // Tells the caller to key results by the document id that parseDocumentId expects.
    return "documentid";
  }

}
