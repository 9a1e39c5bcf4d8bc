package jp.zensazo.analyze;

import java.util.Map;
import java.util.Properties;

/**
 * 文書集合から出現パターンを取得するための分析モジュールのインターフェースです。
 * 文書集合から 特定の属性に関する出現統計を生成することを想定しています。
 */
public interface DocumentSetAnalyzer {
    /**
     * 初期化
     *
     */
    public void initialize(Properties props);

    /**
     * ヒントを取得します。その結果によりコンテナは効率的な処理が可能となります。
     * 返却値(Mapのキー):
     * "MAX_DOCUMENT_NUM": 入力文書数の最大値
     * "MIN_DOCUMENT_NUM": 入力文書数の最小値
     * "NEED_ATTRIBUTE": analyzeに必要な属性名の一覧をタブ文字列で区切った文字列(key, title, description は不要）
     *   分析モジュールを使って”取得必須””内保”だけに絞り込むための値です。
     * "TIMEOUT": 1回のanalyze呼び出しの最大実行時間(秒) これを超えた場合はタイムアウトとみなされます
     *
     *@return マップ
     */
    public Map<String, Object> getHint();

    /**
     * 複数文書からの分析のため 入力0文書として呼び出されます。
     * 内部の分析処理に用いる構造の初期化処理等を行えます
     *
     */
    public void startInput();

    /**
     * 文書の集合を指定されるインターフェースを閉じます。データを基にした分析処理を開始するに適したタイミングです
     *
     */
    public void endInput();

    /**
     * 文書一つ分のデータ入力を行います。
     * 文書は以下の属性情報をもつMapとして指定されます。(nullの項目もあり）
     *
     * "title": タイトル
     * "body": メッセージ本文
     * "url": 書き込み時のURL
     * "date": 書き込み日時(YYYY-MM-DD HH24:MI:SS)
     * "authorId": 著者ID(NULL許可)
     * "serviceId": サービスID(NULL許可)
     * "originalId": サービス内文書ID(NULL許可)
     * "comments" : コメントのコメント順連結文字列(src=%%%\t%%%\tdate=YYYYMMDD形式)(NULL許可)
     * "parent" : 親文書のdate=で始まる連結文字列(src=%%%\t%%%)(NULL許可)
     * "profiles" : プロフ情報(NULL許可)
     *
     * @param key 文書に対するキーとなるId(一意）
     * @param item document情報
     */
    public void input(Object key, Map<String,String> item);

    /**
     *
     * 入力の書き込みを分析し、Map形式で結果を返します。
     *
     */
    public Map<Object, String> analyze();
}
