/*
 * Loads documents from an HTTP service in two phases. initializeLoader sends one search to the
 * document endpoint asking only for document ids, capped at MAX_DOCUMENT_NUM, and keeps the ids
 * collected by DocIdXmlHandler. Each fetchDocument takes up to n further ids from that list and
 * posts them to documentByDocumentId with the lowercased NEED_ATTRIBUTE names. DocumentXmlHandler
 * then appends one map per returned document to the caller's buffer. hasMore only reports whether
 * ids remain, so the initial id list fixes how many documents can ever be fetched.
 */
package jp.zensazo.analyze.container.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.zensazo.analyze.container.DocumentLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * APISを利用して書き込み情報の取得を行う文書ローダーです。
 */
public class APISDocumentLoader implements DocumentLoader {
    private static Log logger = LogFactory.getLog(APISDocumentLoader.class);


    private String entryPoint;
    private String searchParam;
    /**
     * Lowercased attribute names requested for each document; always includes documentid.
     */
    private Set<String> fetchAttrs;
    private String from;
    private String to;
    private int limit;
    /**
     * Ids found by the initial search; docIdIte is shared by fetchDocument and hasMore and only
     * moves forward.
     */
    private List<String> documentIdList;
    private Iterator<String> docIdIte;

    /**
     * 初期化
     *
     */
    public void initializeLoader(Properties props, Map<String,Object> hints) {
        entryPoint = props.getProperty(getClass().getName() + ".entryPoint");
        searchParam = props.getProperty(getClass().getName() + ".searchParam");
        from = props.getProperty(getClass().getName() + ".from");
        to = props.getProperty(getClass().getName() + ".to");
        // The hint must be an Integer; it becomes the search's limit parameter.
        limit = (Integer)hints.get("MAX_DOCUMENT_NUM");

        fetchAttrs = new HashSet<String>();
        // NEED_ATTRIBUTE is tab-separated, e.g. 'Body\tDate' yields body and date; the set drops
        // duplicates.
        String[] attrs = ((String)hints.get("NEED_ATTRIBUTE")).toLowerCase().split("\t");
        for(String attr : attrs) {
            fetchAttrs.add(attr);
        }
        
        //こっちは添え物
        fetchAttrs.add("documentid");

        String apisUrl = "";
        String apisParam = "";
        // Avoids a double slash when the configured entry point already ends with '/'.
        if(entryPoint.endsWith("/"))
            apisUrl = entryPoint + "document";
        else
            apisUrl = entryPoint + "/document";

        // searchParam is appended as a ready form-encoded query; limit, from and to are added
        // without further encoding.
        apisParam = searchParam;
        apisParam += "&limit=" + limit;
        apisParam += "&fetchAttribute=documentid";
        apisParam += "&from=" + from;
        apisParam += "&to=" + to;

        try {
            documentIdList = new ArrayList<String>();
            DefaultHandler handler = new DocIdXmlHandler(documentIdList);
            getAndParseXML(apisUrl, apisParam, handler);

            logger.info("fetch docid:" + documentIdList.size());
            // Ids are collected once here; later fetches only walk this iterator.
            docIdIte = documentIdList.iterator();
        } catch (Exception e) {
            logger.error("", e);
            throw new RuntimeException("apis search failed", e);
        }
    }


    /**
     * 情報を取得します
     * @param n 取得件数
     * @param buf 書き込み文書を保持するバッファ
     * @return 取得文書件数
     */
    public int fetchDocument(int n, Collection<Map<String,String>> buf) {
        if(!hasMore()) return 0;
        try {
            String apisUrl = "";
            String apisParam = "";
            if(entryPoint.endsWith("/"))
                apisUrl = entryPoint + "documentByDocumentId";
            else
                apisUrl = entryPoint + "/documentByDocumentId";

            apisParam = searchParam;

            StringBuilder fetchAttrStrBuf = new StringBuilder();
            for(String attr : fetchAttrs) {
                fetchAttrStrBuf.append(attr + ",");
            }
            // Drops the trailing comma; the list is never empty because documentid is always
            // requested.
            fetchAttrStrBuf.setLength(fetchAttrStrBuf.length() - 1);

            StringBuilder documentIdBuf = new StringBuilder();
            // Takes at most n ids, fewer near the end of the list; example: 600 ids left and n 256
            // takes 256, leaving 344.
            for(int i = 0 ; i < n && docIdIte.hasNext() ; i++) {
                documentIdBuf.append(docIdIte.next()).append("\t");
            }
            // Drops the trailing tab; all ids travel tab-separated in one documentId parameter.
            documentIdBuf.setLength(documentIdBuf.length() - 1);

            apisParam += "&fetchAttribute=" + URLEncoder.encode(fetchAttrStrBuf.toString(), "UTF-8");
            apisParam += "&documentId=" + URLEncoder.encode(documentIdBuf.toString(), "UTF-8");

            // The return value is the buffer's growth, so documents already in buf are not
            // counted.
            int prev = buf.size();
            DocumentXmlHandler handler = new DocumentXmlHandler(buf);
            getAndParseXML(apisUrl, apisParam, handler);
            
            return buf.size() - prev;
        } catch (Exception e) {
            logger.error("", e);
            throw new RuntimeException("fetch failed.", e);
        }

    }

    public void finalizeLoader() {
    }

    public boolean hasMore() {
        return docIdIte.hasNext();
    }

    /**
     * Posts the form-encoded param to url and streams the response through handler, inflating it
     * when the server answers with deflate.
     */
    private static void getAndParseXML(String url, String param, DefaultHandler handler) 
    throws IOException, MalformedURLException, SAXException, ParserConfigurationException {
        URL u = new URL(url);

        logger.debug("apis access:" + url);
        logger.debug("param:" + param);

        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("Accept-Encoding", "deflate");
        con.setRequestProperty("Content-Length", Integer.toString(param.length()));

        // With an empty param nothing is sent and the handler receives no events, so its result is
        // left as it was.
        if (param.length() == 0) {
            return;
        }

        con.connect();
        // The request body is written as UTF-8.
        Writer out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
        out.write(param);
        out.flush();
        out.close();

        InputStream input = null;
        String encoding = con.getHeaderField("Content-encoding");
        if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
            input = new InflaterInputStream(con.getInputStream());
        } else {
            input = con.getInputStream();
        }

        SAXParserFactory sf = SAXParserFactory.newInstance();
        sf.setValidating(true);
        // External general and parameter entities are not resolved while parsing.
        sf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser sp = sf.newSAXParser();

        try {
            sp.parse(input, handler);
        } finally {
            input.close();
        }
    }

    /**
     * Collects the trimmed text of every documentId element, in response order, into the given
     * list.
     */
    static class DocIdXmlHandler extends DefaultHandler {
        Stack<String> tag = new Stack<String>();
        List<String> result;
        private String txt;

        int docCnt = 0;

        public DocIdXmlHandler(List<String> result){
            super();
            this.result = result;
        }

        public void startElement(String uri, String localName, String qName, Attributes attr){
            tag.push(qName);
            if(qName.equals("documents")) {
            }
            else if(qName.equals("document")) {
                docCnt ++;
            }
            else if(qName.equals("attribute")) {
            }
            else if(qName.equals("documentId")) {
                // Text is reset at each documentId start; characters may arrive in several chunks,
                // which are concatenated until the element ends.
                txt = null;
            }
        }

        public void characters(char[] ch, int offset, int length){
            String txt = new String(ch, offset, length);
            if(this.txt == null)
                this.txt = txt;
            else
                this.txt += txt;
        }

        public void endElement(String uri, String localName, String qName) {
            tag.pop();

            if(qName.equals("documents")) {
                // nothing to do
            }
            else if(qName.equals("document")) {
            }
            else if(qName.equals("attribute")) {
            }
            else if(qName.equals("documentId")) {
                result.add(txt.trim());
            }
        }
    }


    /**
     * Builds one map per document element. Attribute elements store their text under their
     * lowercased name attribute, and other direct children of document except attributes store it
     * under their own lowercased tag name.
     */
    static class DocumentXmlHandler extends DefaultHandler {
        Stack<String> tag = new Stack<String>();
        HashMap<String, String> doc = new HashMap<String, String>();
        String attrName = null;
        String txt = null;
        Collection<Map<String,String>> result;

        int docCnt = 0;

        public DocumentXmlHandler(Collection<Map<String,String>> result){
            super();
            this.result = result;
        }

        public void startElement(String uri, String localName, String qName, Attributes attr){
            tag.push(qName);
            if(qName.equals("documents")) {
            }
            else if(qName.equals("document")) {
                // A fresh map per document, so maps already added to result are not changed
                // afterwards.
                doc = new HashMap<String,String>();
                docCnt ++;
            }
            else if(qName.equals("attribute")) {
                attrName = attr.getValue("name");
                txt = null;
            }
            else {
                // Every other element starts its text afresh, so text from an earlier sibling does
                // not leak in.
                txt = null;
            }
        }

        public void characters(char[] ch, int offset, int length){
            String txt = new String(ch, offset, length);
            if(this.txt == null)
                this.txt = txt;
            else
                this.txt += txt;
        }

        public void endElement(String uri, String localName, String qName) {
            tag.pop();
            String prev = null;
            try {
                // After the pop, peek gives the parent element; at the root the stack is empty and
                // prev stays null.
                prev = tag.peek();
            } catch (Exception e) {
            }

            if(qName.equals("documents")) {
                logger.debug("fetch docs:" + docCnt);
            }
            else if(qName.equals("document")) {
                result.add(doc);
            }
            else if(qName.equals("attribute")) {
                // A null value is stored when the attribute element has no text; a repeated name
                // overwrites the earlier value.
                doc.put(attrName.toLowerCase(), txt);
            }
            else {
                // Only direct children of document are stored here, so deeper elements are ignored
                // unless they are attribute elements.
                if("document".equals(prev)) {
                    if(!qName.equals("attributes"))
                        doc.put(qName.toLowerCase(), txt);
                }
            }
        }
    }
}
