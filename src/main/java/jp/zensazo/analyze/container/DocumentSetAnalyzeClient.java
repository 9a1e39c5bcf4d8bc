/*
 * Runs one document-set analysis from the command line. main merges an XML properties file with -p
 * overrides, then init builds the outputter, analyzer and loader by reflection from class names in
 * those properties, and configures the loader with the analyzer's hints. analyze pulls documents
 * from the loader in batches up to the MAX_DOCUMENT_NUM hint and feeds each to the analyzer, keyed
 * by the outputter's key attribute. It then runs the analyzer's analyze on a separate thread
 * bounded by the TIMEOUT hint and hands every result entry to the outputter. end closes the loader
 * and outputter, and main calls it even when analyze throws.
 */
package jp.zensazo.analyze.container;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jp.zensazo.analyze.DocumentSetAnalyzer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文書集合解析コンテナのクライアントクラスです。
 * 文書解析プロセスの実行を行います。
 */
public class DocumentSetAnalyzeClient {
    private static Log logger = LogFactory.getLog(DocumentSetAnalyzeClient.class);

    /**
     * Upper bound on documents asked of the loader per fetch; the last fetch is shrunk so the
     * total never passes MAX_DOCUMENT_NUM.
     */
    private static final int FETCH_NUM = 256;

    private DocumentLoader loader;
    private ResultOutputter outputter;
    private DocumentSetAnalyzer analyzer;
    private Properties props;

    /**
     * main
     */
    public static void main(String[] args) {
        Properties p = null;
        Properties overrides = new Properties();
        for(String arg : args) {
            // Splits at the first '=' only, so '-p=name=value' leaves 'name=value' in kv[1] for
            // the second split below.
            String[] kv = arg.split("=", 2);

            // Each -pfile replaces p entirely, and a failed read sets it back to null, so the last
            // -pfile given decides whether a configuration exists.
            if("-pfile".equalsIgnoreCase(kv[0])) {
                try {
                    p = new Properties();
                    p.loadFromXML(new FileInputStream(kv[1]));
                } catch (Exception e) {
                    p = null;
                }
            }
            else if("-p".equalsIgnoreCase(kv[0])) {
                // With no '=' after -p, kv itself (length 1) is used so the length check below
                // rejects it.
                String[] nameValue = kv.length > 1 ? kv[1].split("=", 2) : kv;
                if(nameValue.length < 2) {
                    // An override without name=value ends the process with the usage text below.
                    p = null;
                    break;
                }
                overrides.setProperty(nameValue[0], nameValue[1]);
            }
        }
        // Reached when no -pfile was given, the last one failed to load, or a -p argument was
        // malformed.
        if(p == null) {
            logger.error("config file load failed.");
            System.out.println("Usage params:");
            System.out.println("\t-pfile=[Properties XMLファイル] ※必須");
            System.out.println("\t-p=[追加/上書プロパティ名]=[プロパティ値] ※任意で複数");
            System.exit(-1);
        }
        // Overrides are applied only after the file is loaded, so they win over file values
        // whatever the argument order.
        for(String key : overrides.stringPropertyNames()) {
            p.setProperty(key, overrides.getProperty(key));
        }

        logger.info("start analyzer client.");
        DocumentSetAnalyzeClient c = new DocumentSetAnalyzeClient(p);
        // init runs before the try, so end is only called once all three components were created.
        c.init();
        try {
            c.analyze();
        } finally {
            c.end();
        }
        logger.info("end analyzer client.");
    }

    /**
     * コンストラクタ
     */
    public DocumentSetAnalyzeClient(Properties p) {
        this.props = p;
    }

    /**
     * 初期化
     */
    public void init() {
        logger.info("init analyzer client.");

        // Property keys carry this class's fully qualified name as a prefix, e.g.
        // "jp.zensazo.analyze.container.DocumentSetAnalyzeClient.analyzerClassName".
        String analyzerName = props.getProperty(getClass().getName() + ".analyzerClassName");
        String loaderName = props.getProperty(getClass().getName() + ".loaderClassName");
        String outputterName = props.getProperty(getClass().getName() + ".outputterClassName");

        try {
            // Each class needs a public no-argument constructor; any failure in lookup,
            // construction or initialization is logged and rethrown as IllegalArgumentException.
            outputter = (ResultOutputter)
                    Class.forName(outputterName).getConstructor().newInstance();
            outputter.initializeOutputter(props);
        } catch (Exception e) {
            logger.fatal("", e);
            throw new IllegalArgumentException("invalid outputter.do check property analyzerclient.outputterClassName");
        }

        try {
            analyzer = (DocumentSetAnalyzer) Class.forName(analyzerName).getConstructor().newInstance();
            analyzer.initialize(props);
        } catch (Exception e) {
            logger.fatal("", e);
            throw new IllegalArgumentException("invalid analyzer.do check property analyzerclient.analyzerClassName");
        }

        // The analyzer must exist before the loader, because the loader is initialized with
        // analyzer.getHint().
        try {
            loader = (DocumentLoader) Class.forName(loaderName).getConstructor().newInstance();
            loader.initializeLoader(props, analyzer.getHint());
        } catch (Exception e) {
            logger.fatal("", e);
            throw new IllegalArgumentException("invalid loader.do check property analyzerclient.loaderClassName");
        }
    }

    /**
     * 終了化
     */
    public void end() {
        // A loader shutdown failure is only logged so the outputter is still finalized; an
        // outputter failure is logged and rethrown.
        try {
            loader.finalizeLoader();
        } catch (Exception e) {
            logger.warn("", e);
        }
        try {
            outputter.finalizeOutputter();
        } catch (Exception e) {
            logger.warn("", e);
            throw e;
        }
    }

    /**
     * 解析処理の起動を行います.
     */
    public void analyze() {
        logger.info("data input start.");
        analyzer.startInput();
        int docCount = 0;
        int fetchedNum = 0;
        // Names the document attribute whose value becomes the key given to analyzer.input and
        // later to outputResult.
        String keyAttribute = outputter.getKeyAttributeName();

        List<Map<String, String>> buf = new ArrayList<Map<String, String>>();

        // The hint map is read on every check, so MAX_DOCUMENT_NUM must be present as an Integer;
        // a missing entry fails on unboxing.
        while(loader.hasMore() && docCount < (Integer)analyzer.getHint().get("MAX_DOCUMENT_NUM")) {
            int fetchNum = FETCH_NUM;
            // Example: with MAX_DOCUMENT_NUM 1000 and docCount 768, 768 + 256 exceeds 1000, so
            // only 232 are requested.
            if(docCount + FETCH_NUM > (Integer)analyzer.getHint().get("MAX_DOCUMENT_NUM")) {
                fetchNum = (Integer)analyzer.getHint().get("MAX_DOCUMENT_NUM") - docCount;
            }
            logger.debug("fetch start:" + fetchNum);
            try {
                // A loader exception is logged and treated as an empty fetch instead of ending the
                // run.
                fetchedNum = loader.fetchDocument(fetchNum, buf);
            } catch (Exception e) {
                logger.error("document load failed", e);
                fetchedNum = 0;
            }
            if(fetchedNum > 0) {
                logger.debug("fetched :" + fetchedNum);
                docCount += fetchedNum;
                // Every document in the batch must carry the key attribute; one missing key aborts
                // the whole analysis.
                for(Map<String, String> doc : buf) {
                    if(doc.get(keyAttribute) == null) {
                        throw new RuntimeException("can't fetch key attribute(" + keyAttribute + ") from this loader.");
                    }
                    analyzer.input(doc.get(keyAttribute), doc);
                }
                // The same list is reused for every fetch and loaders append to it, so it is
                // cleared once its documents are handed over.
                buf.clear();
                fetchedNum = 0;
            }
        }
        analyzer.endInput();
        logger.info("data input end.");

        // The minimum is checked after endInput, so the analyzer has already received the input
        // even when the run is rejected here.
        if (docCount < (Integer)analyzer.getHint().get("MIN_DOCUMENT_NUM")) {
            logger.warn("too few remain input to analyze.(" + docCount + "/" + analyzer.getHint().get("MIN_DOCUMENT_NUM"));
            throw new IllegalStateException("too few remain input to analyze.("
                    + docCount + "/" + analyzer.getHint().get("MIN_DOCUMENT_NUM"));
        }

        // The analyzer runs on its own thread so the wait can be cut off after TIMEOUT seconds.
        CallAnalyzerThread t = new CallAnalyzerThread();
        t.analyzer = analyzer;

        logger.info("call analyzer start.");
        long start = System.currentTimeMillis();
        t.start();
        try {
            // Example: TIMEOUT 60 waits at most 60000 ms; join returns earlier if the thread
            // finishes.
            t.join((Integer)analyzer.getHint().get("TIMEOUT") * 1000L);
        } catch (Exception e) {
            logger.fatal("", e);
        }
        logger.info("call analyzer end. time:"+ (System.currentTimeMillis() - start) / 1000.0);
        // A null result is treated as a timeout, which also covers an analyzer that returned null
        // or whose thread ended with an exception.
        if(t.result == null) {
            logger.error("analyzer timeout");
            t.stop();
            throw new RuntimeException("analyzer timeout");
        }

        // Keys are turned into strings with toString before being passed to the outputter.
        for(Map.Entry<Object, String> e : t.result.entrySet()) {
            outputter.outputResult(e.getKey().toString(), e.getValue());
        }
    }

    /**
     * Carries the analyzer in and the result out; the calling thread reads result only after join.
     */
    class CallAnalyzerThread extends Thread {
        public DocumentSetAnalyzer analyzer;
        public Map<Object, String> result;

        public void run() {
            result = analyzer.analyze();

        }
    }
}
