package jp.zensazo.analyze;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * 著者のリストから属性情報を得るための分析モジュールのインターフェースです。
 * 著者のリストから 特定の属性に関する出現統計を生成することを想定しています。
 */
public interface AuthorAnalyzer {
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
     * "NEED_ATTRIBUTE": analyzeに必要な属性名の一覧をタブ文字列で区切った文字列(key, title, description は不要)
     *   分析モジュールを使って”取得必須””内保”だけに絞り込むための値です。
     * "TIMEOUT": 1回のanalyze呼び出しの最大実行時間(秒) これを超えた場合はタイムアウトとみなされます
     *
     *@return マップ
     */
    public Map<String, Object> getHint();

    /**
     * 著者の属性情報を生成します。
     * 以下の情報を含むMapの集合が渡されますので それを解析し結果を文字列として返します。
     * (Map)
     *  "authorId": 著者ID
     *  "serviceId": サービスID
     *  "nickname": ニックネーム
     *  "messages": 書き込み件数
     *  "profiles" : プロフ情報
     *
     *@param authors 入力Mapの集合
     *@return 分析結果
     */
    public String analyze(Collection<Map<String,String>> authors);
}
