/*
 * Upserts each analysis result into one MySQL attribute table, using the result key itself as the
 * document id. initializeOutputter reads connection settings, the table date and the attribute id,
 * loads the driver and opens and begins a single DBAccess. Every outputResult call writes through
 * that connection, and finalizeOutputter ends it, so it must be called last.
 */
package jp.zensazo.analyze.container.outputter;

import java.util.Properties;

import jp.zensazo.analyze.container.ResultOutputter;

import net.bsdlab.db.ConnectionFactory;
import net.bsdlab.db.DBAccess;
import net.bsdlab.db.RawConnectionFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 結果をDBの指定テーブルに出力する汎用Outputter.
 *
 * <p>
 * 解析器で生成したドキュメントIDが直接DBのレコードIDだとみなして単純にテーブルに属性を書き込む。
 * </p>
 *
 */
public class RawDBResultOutputter implements ResultOutputter {
    private static Log logger = LogFactory.getLog(RawDBResultOutputter.class);

    private String jdbcUrl;
    private String user;
    private String pass;
    private String targetDate;
    private String attributeId;

    private DBAccess db;

    /*
     * (非 Javadoc)
     * 
     * @see
     * jp.zensazo.analyze.container.ResultOutputter#initializeOutputter(java.util.Properties)
     */
    @Override
    public void initializeOutputter(Properties props) {
        this.jdbcUrl = props.getProperty(getClass().getName() + ".jdbcUrl");
        this.user = props.getProperty(getClass().getName() + ".user");
        this.pass = props.getProperty(getClass().getName() + ".pass");
        // targetDate is appended to the table name, so one instance writes to a single attribute
        // table for its whole run.
        this.targetDate = props.getProperty(getClass().getName() + ".targetDate");

        this.attributeId = props.getProperty(getClass().getName() + ".attributeId");

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (Exception e) {
            logger.fatal("", e);
            throw new RuntimeException("driver load failed.", e);
        }

        // This one connection is shared by every later write.
        this.db = initDBAccess(this.jdbcUrl, user, pass);
    }

    /**
     * The DBAccess is begun before it is returned; a failure is rethrown with the URL so the
     * failing database is identifiable.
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
     * (非 Javadoc)
     * 
     * @see jp.zensazo.analyze.container.ResultOutputter#finalizeOutputter()
     */
    @Override
    public void finalizeOutputter() {
        try {
            // A failure in end is logged and rethrown, so the caller learns the writes may not
            // have been completed.
            db.end();
        } catch (Exception e) {
            logger.error("", e);
            throw new RuntimeException("db end failed", e);
        }

    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.zensazo.analyze.container.ResultOutputter#outputResult(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void outputResult(String key, String value) {
        try {
            // 書き込む
            String sql = "insert into attribute"
                    + this.targetDate
                    + "( rawdocid , attributeId , value ) values ( ? , ? , ? )  on duplicate key update value = ?";
            // Unlike DBResultOutputter, no lookup is done: key goes straight into rawdocid, and
            // value appears twice so a duplicate key updates the stored value.
            Object[] params = {
                key, this.attributeId, value, value};
            db.executeUpdate(sql, params);

        } catch (Exception e) {
            logger.error("", e);
            throw new RuntimeException("result output failed", e);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.zensazo.analyze.container.ResultOutputter#getKeyAttributeName()
     */
    @Override
    public String getKeyAttributeName() {
        // Returning "id" makes the caller key results by the record id, matching the direct use of
        // key as rawdocid.
        return "id";
    }

}
