package jp.zensazo.analyze.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import jp.zensazo.analyze.container.tester.TestDocSetAnalyzer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file-to-file run and the container's error paths.
 */
public class DocumentSetAnalyzeClientTest {
    public static final String PACKAGE = "jp.zensazo.analyze.container.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Starts main on the shipped settings with -p=name=value for each name, value pair.
     */
    public static void run(String... overrides) {
        List<String> args = new ArrayList<String>();
        args.add("-pfile=src/main/resources/analyze.xml");
        for (int i = 0; i < overrides.length; i += 2) {
            args.add("-p=" + overrides[i] + "=" + overrides[i + 1]);
        }
        DocumentSetAnalyzeClient.main(args.toArray(new String[0]));
    }

    /**
     * One line of FileDocumentLoader's format from key, value pairs.
     */
    public static String line(String... kv) {
        List<String> fields = new ArrayList<String>();
        for (int i = 0; i < kv.length; i += 2) {
            fields.add(kv[i] + "=" + Base64.getEncoder().encodeToString(kv[i + 1].getBytes(StandardCharsets.UTF_8)));
        }
        return String.join("\t", fields);
    }

    private void fileRun(List<String> lines, File out, String... overrides) throws Exception {
        File in = tmp.newFile();
        Files.write(in.toPath(), lines, StandardCharsets.UTF_8);
        List<String> all = new ArrayList<String>(List.of(PACKAGE + "loader.FileDocumentLoader.filename", in.getPath(),
            PACKAGE + "outputter.FileResultOutputter.filename", out.getPath()));
        all.addAll(List.of(overrides));
        run(all.toArray(new String[0]));
    }

    @Test
    public void fileToFile() throws Exception {
        File out = new File(tmp.getRoot(), "other.txt");
        run(PACKAGE + "outputter.FileResultOutputter.filename", out.getPath());

        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        assertEquals(15, lines.size());
        assertTrue(lines.contains("doc01\t34"));
        assertTrue(lines.contains("doc06\t3"));
    }

    @Test
    public void containerErrors() throws Exception {
        List<String> few = new ArrayList<String>();
        for (int i = 0; i < 9; i++) {
            few.add(line("documentid", "d" + i, "body", "本文"));
        }
        File out = tmp.newFile();
        IllegalStateException tooFew = assertThrows(IllegalStateException.class, () -> fileRun(few, out));
        assertTrue(tooFew.getMessage().startsWith("too few remain input to analyze.(9/10"));
        assertEquals(0, out.length());

        few.add(line("title", "no key", "body", "本文"));
        RuntimeException noKey = assertThrows(RuntimeException.class, () -> fileRun(few, out));
        assertTrue(noKey.getMessage().startsWith("can't fetch key attribute(documentid)"));

        few.set(9, line("documentid", "d9", "body", "本文"));
        RuntimeException slow = assertThrows(RuntimeException.class, () -> fileRun(few, out,
            PACKAGE + "DocumentSetAnalyzeClient.analyzerClassName", SlowAnalyzer.class.getName()));
        assertEquals("analyzer timeout", slow.getMessage());
    }

    /**
     * Takes 5 seconds for an analyze call that may take 1.
     */
    public static class SlowAnalyzer extends TestDocSetAnalyzer {
        @Override
        public Map<String, Object> getHint() {
            Map<String, Object> hint = super.getHint();
            hint.put("TIMEOUT", 1);
            return hint;
        }

        @Override
        public Map<Object, String> analyze() {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            return super.analyze();
        }
    }
}
