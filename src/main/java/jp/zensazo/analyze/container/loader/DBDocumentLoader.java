/*
 * Reads documents from a database table chosen by the targetDate property, paging through it by id
 * with limit and offset. initializeLoader opens access from the jdbcUrl, user and pass properties
 * and calls begin. fetchDocument copies each row into a map of strings and advances the offset.
 * hasMore compares the table's row count with that offset, and finalizeLoader calls end.
 */
package jp.zensazo.analyze.container.loader;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jp.zensazo.analyze.container.DocumentLoader;

import net.bsdlab.db.ConnectionFactory;
import net.bsdlab.db.DBAccess;
import net.bsdlab.db.RawConnectionFactory;
import net.bsdlab.util.MapEx;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文書をデータベースから読み込むためのローダーです。
 *
 */
public class DBDocumentLoader implements DocumentLoader {
    private static Log logger = LogFactory.getLog(DBDocumentLoader.class);

    private String jdbcUrl;
    private String user;
    private String pass;
    private DBAccess db;

    private String targetDate;

    /**
     * Rows already returned; paging relies on the stable order by id.
     */
    private int offset = 0;

    public void initializeLoader(Properties props, Map<String, Object> hints) {
        targetDate = props.getProperty(getClass().getName() + ".targetDate");
        jdbcUrl = props.getProperty(getClass().getName() + ".jdbcUrl");
        user = props.getProperty(getClass().getName() + ".user");
        pass = props.getProperty(getClass().getName() + ".pass");

        try {
            Class.forName("com.mysql.jdbc.Driver");
            ConnectionFactory f = new RawConnectionFactory(jdbcUrl, user, pass);
            db = DBAccess.getInstance(f);
            db.begin();
        } catch (Exception e) {
            logger.fatal(e);
            throw new RuntimeException("db init failed", e);
        }
    }

    public int fetchDocument(int n, Collection<Map<String, String>> buf) {
        try {
            // targetDate is appended directly to the table name; documentid joins authorid, the
            // hex of urlhash and the date as YYYYMMDD.
            String sql = "select id , url , title , body , date , authorid , "
                 + "concat( authorid , ':' , hex(urlhash) , ';' , date_format( date , '%Y%m%d' ) ) as documentid "
                 + "from document" + targetDate + " order by id limit ? offset ?";
            Object[] params = {n, offset};
            List<MapEx<String, Object>> result = db.executeQuery(sql, params);

            for (MapEx<String, Object> doc : result) {
                Map<String,String> tDoc = new HashMap<String, String>();
                for (String key : doc.keySet()) {
                    tDoc.put(key, doc.getAsString(key));
                }
                buf.add(tDoc);
            }
            // Advances by the rows actually returned, so after a short last page offset equals the
            // row count and hasMore turns false.
            offset += result.size();

            return result.size();
        } catch (Exception e) {
            logger.error("", e);
            throw new RuntimeException("load document failed", e);
        }
    }

    public void finalizeLoader() {
        try {
            db.end();
        } catch (Exception e) {
            logger.warn("", e);
        }
    }

    public boolean hasMore() {
        try {
            String sql = "select count(*) as cnt from document" + targetDate;
            MapEx<String, Object> m = db.executeQueryPick(sql);
            // Counts the whole table on each call; a missing cnt reads as 0, which makes hasMore
            // false.
            return m.getAsInt("cnt", 0) > offset;
        } catch (Exception e) {
            logger.fatal("", e);
            throw new RuntimeException("db access error", e);
        }
    }
}
