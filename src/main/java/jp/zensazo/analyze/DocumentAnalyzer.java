package jp.zensazo.analyze;

import java.util.Map;
import java.util.Properties;

/**
 * １文書に対して出現パターンの分析を行うモジュールのインターフェースです。
 * 文書の集合ではないため 複数文書の前後関係等の分析はできません。
 */
public interface DocumentAnalyzer {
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
     * 入力の書き込みを分析し、Map形式で結果を返します。
     * 入力形式Map：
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
     *@param props 書き込み文書本体を表すMap
     *@return 分析結果 JSON利用予定
     */
    public String analyze(Map<String,String> props);
}
