package jp.zensazo.analyze.container;

import static jp.zensazo.analyze.container.DocumentSetAnalyzeClientTest.PACKAGE;
import static jp.zensazo.analyze.container.DocumentSetAnalyzeClientTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import jp.zensazo.analyze.container.loader.DBDocumentLoader;
import jp.zensazo.analyze.container.outputter.DBResultOutputter;
import jp.zensazo.analyze.container.outputter.RawDBResultOutputter;
import jp.zensazo.analyze.container.tester.TestDocSetAnalyzer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database jobs, against the MariaDB that .ci/run sets up with the shipped schema and sample
 * data (host-1 is zensazo1, host-2 zensazo2).
 */
public class DatabaseJobsTest {
    private static final String JOINED = "select count(*) from attribute20261201 a join document20261201 d"
        + " on d.id = a.rawdocid where a.value = char_length(d.body)";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the statement on one database; returns the first column of a query, or the rows changed.
     */
    private static int sql(String db, String sql) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost:3306/" + db, "zensazo", "zensazo");
                Statement st = con.createStatement()) {
            if (!st.execute(sql)) {
                return st.getUpdateCount();
            }
            ResultSet rs = st.getResultSet();
            rs.next();
            return rs.getInt(1);
        }
    }

    private static void runFromDB(String outputter, String... more) {
        List<String> all = new ArrayList<String>(List.of(PACKAGE + "DocumentSetAnalyzeClient.loaderClassName",
            DBDocumentLoader.class.getName(), PACKAGE + "DocumentSetAnalyzeClient.outputterClassName", outputter));
        all.addAll(List.of(more));
        run(all.toArray(new String[0]));
    }

    @Test
    public void dbToFile() throws Exception {
        File out = tmp.newFile();
        runFromDB(PACKAGE + "outputter.FileResultOutputter",
            PACKAGE + "outputter.FileResultOutputter.filename", out.getPath());

        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        List<String> keys = new ArrayList<String>();
        for (String line : lines) {
            assertTrue(line, line.matches("blog:author[0-4]:[0-9A-F]{32};20261201\t\\d+"));
            keys.add(line.split("\t")[0]);
        }
        assertEquals(300, new HashSet<String>(keys).size());
    }

    @Test
    public void dbToTwoHosts() throws Exception {
        sql("zensazo1", "delete from attribute20261201");
        sql("zensazo2", "delete from attribute20261201");
        int host1 = sql("zensazo1", "select count(*) from document20261201 where ascii(urlhash) & 0x40 = 0");
        int host2 = sql("zensazo2", "select count(*) from document20261201");
        assertTrue(host1 > 0 && host2 > 0 && host1 + host2 == 300);

        runFromDB(DBResultOutputter.class.getName());
        assertEquals(host1, sql("zensazo1", JOINED + " and ascii(d.urlhash) & 0x40 = 0"));
        assertEquals(host2, sql("zensazo2", JOINED));

        sql("zensazo1", "update attribute20261201 set value = 'old'");
        sql("zensazo2", "update attribute20261201 set value = 'old'");
        runFromDB(DBResultOutputter.class.getName());
        assertEquals(host1, sql("zensazo1", "select count(*) from attribute20261201"));
        assertEquals(host1, sql("zensazo1", JOINED));
        assertEquals(host2, sql("zensazo2", "select count(*) from attribute20261201"));
        assertEquals(host2, sql("zensazo2", JOINED));
    }

    @Test
    public void dbToRawTable() throws Exception {
        sql("zensazo1", "delete from attribute20261201");
        runFromDB(RawDBResultOutputter.class.getName());
        assertEquals(300, sql("zensazo1", JOINED));
    }

    @Test
    public void documentIdRules() {
        DBResultOutputter o = new DBResultOutputter();
        assertEquals(0, o.getHostId("3F00"));
        assertEquals(0, o.getHostId("80"));
        assertEquals(1, o.getHostId("40"));
        assertEquals(1, o.getHostId("C1AB"));
        assertArrayEquals(new String[] {"blog:author1", "C1AB", "20261201"},
            o.parseDocumentId("blog:author1:C1AB;20261201"));
    }

    /**
     * The shipped settings with one setting changed.
     */
    private static Properties settings(String name, String value) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/analyze.xml")) {
            p.loadFromXML(in);
        }
        p.setProperty(name, value);
        return p;
    }

    @Test
    public void dbErrors() throws Exception {
        Properties p = settings(PACKAGE + "loader.DBDocumentLoader.pass", "wrong");
        RuntimeException denied = assertThrows(RuntimeException.class,
            () -> new DBDocumentLoader().initializeLoader(p, new TestDocSetAnalyzer().getHint()));
        assertEquals("db init failed", denied.getMessage());

        DBDocumentLoader loader = new DBDocumentLoader();
        loader.initializeLoader(settings(PACKAGE + "loader.DBDocumentLoader.targetDate", "20000101"),
            new TestDocSetAnalyzer().getHint());
        try {
            RuntimeException noTable = assertThrows(RuntimeException.class,
                () -> loader.fetchDocument(256, new ArrayList<>()));
            assertEquals("load document failed", noTable.getMessage());
        } finally {
            loader.finalizeLoader();
        }

        // The server drops a connection idle past wait_timeout, so the commit at the end fails.
        sql("zensazo1", "delete from attribute20261201");
        String idle = "jdbc:mysql://localhost:3306/zensazo1?sessionVariables=wait_timeout=1";
        RawDBResultOutputter raw = new RawDBResultOutputter();
        raw.initializeOutputter(settings(PACKAGE + "outputter.RawDBResultOutputter.jdbcUrl", idle));
        raw.outputResult("1", "lost");
        DBResultOutputter two = new DBResultOutputter();
        two.initializeOutputter(settings(PACKAGE + "outputter.DBResultOutputter.host-1.jdbcUrl", idle));
        Thread.sleep(2500);
        assertThrows(RuntimeException.class, raw::finalizeOutputter);
        assertThrows(RuntimeException.class, two::finalizeOutputter);
        assertEquals(0, sql("zensazo1", "select count(*) from attribute20261201"));
    }
}
