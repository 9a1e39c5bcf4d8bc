package jp.zensazo.analyze.container.loader;

import static jp.zensazo.analyze.container.DocumentSetAnalyzeClientTest.PACKAGE;
import static jp.zensazo.analyze.container.DocumentSetAnalyzeClientTest.line;
import static jp.zensazo.analyze.container.DocumentSetAnalyzeClientTest.run;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import apis.APISStubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APISDocumentLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void apisToFile() throws Exception {
        // 300 documents in range and filter, so documentByDocumentId is asked twice; 20 out of
        // range and 20 filtered out.
        List<String> docs = new ArrayList<String>();
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 340; i++) {
            String body = "本文<&>".repeat(i % 5 + 1);
            String date = i < 320 ? "2026-12-0" + (i % 3 + 1) + " 10:00:00" : "2026-11-30 23:59:59";
            docs.add(line("documentid", "blog:a:" + i + ";20261201", "title", "t" + i, "body", body,
                "date", date, "serviceid", i % 16 == 15 && i < 320 ? "bbs" : "blog"));
            if (i < 320 && i % 16 != 15) {
                expected.add("blog:a:" + i + ";20261201\t" + body.length());
            }
        }
        File in = tmp.newFile();
        Files.write(in.toPath(), docs, StandardCharsets.UTF_8);
        File out = tmp.newFile();

        APISStubServer server = new APISStubServer(in.getPath(), 0);
        try {
            run(PACKAGE + "DocumentSetAnalyzeClient.loaderClassName", APISDocumentLoader.class.getName(),
                PACKAGE + "loader.APISDocumentLoader.entryPoint", "http://localhost:" + server.getPort() + "/apis/",
                PACKAGE + "loader.APISDocumentLoader.to", "2026-12-03",
                PACKAGE + "outputter.FileResultOutputter.filename", out.getPath());
        } finally {
            server.stop();
        }
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        Collections.sort(expected);
        Collections.sort(lines);
        assertEquals(300, expected.size());
        assertEquals(expected, lines);
    }
}
