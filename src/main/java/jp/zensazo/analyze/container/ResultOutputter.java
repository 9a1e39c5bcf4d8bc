package jp.zensazo.analyze.container;

import java.util.Properties;

/**
 * 文書集合に対する解析結果を出力します。
 */
public interface ResultOutputter {
    /**
     * 初期化
     *
     */
    public void initializeOutputter(Properties props);

    /**
     * 解析結果を出力します。
     * @param key 文書キー(getKeyAttributeNameで指定した属性の値)
     * @param json JSON形式の結果文字列
     *@throws RuntimeException 失敗時に例外を投げます
     */
    public void outputResult(String key, String json);


    /**
     * 後処理
     */
    public void finalizeOutputter();
    
    /**
     * @return KeyAttributeのキー名を指定します
     */
    public String getKeyAttributeName();
}
