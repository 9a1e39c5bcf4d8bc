package jp.zensazo.analyze.container;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * 情報のロードを行うためのインターフェースです。
 *
 */
public interface DocumentLoader {
    /**
     * 初期化
     *
     */
    public void initializeLoader(Properties props, Map<String,Object> hints);
    
    
    /**
     * 情報を取得します
     * @param n 取得件数
     * @param buf 書き込み文書を保持するバッファ
     * @return 取得文書件数
     */
    public int fetchDocument(int n, Collection<Map<String,String>> buf);
    
    /**
     * Loaderの終了化
     *
     */
    public void finalizeLoader();
    /**
     * @return 取得可能なデータが残っている場合はtrue
     */
    public boolean hasMore();
}
