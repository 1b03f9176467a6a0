/*
 * Forwards launches to the Dot activity. On each resume it builds an Intent for Dot and copies a
 * Twitter OAuth verifier when the data URI starts with the configured callback URL. It also packs
 * the URI's query parameters and the incoming extras into one JSON object string under "getquery".
 * It then starts Dot and finishes itself. onNewIntent replaces the stored intent, so an intent
 * delivered later is forwarded with its own data.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Set;

import jp.obtarel.platform.PlatformTrackingReceiver;

import org.json.JSONObject;

/*
 Intent転送用Activity
*/
public class IntentProxyActivity extends Activity {

    private static final String TAG = "Dot";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlatformTrackingReceiver.onCreate(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent in onResume would keep returning the intent the activity was
        // first created with.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        DotCrittercism.Log.i(TAG, "IntentProxyActivity.onResume called");
        super.onResume();

        Intent forwardingIntent = new Intent(this, Dot.class);
        // リダイレクトでコールバックされた結果(取得できたqueryparameterをすべて渡す)
        if (getIntent() != null && getIntent().getData() != null) {
            Uri uri = getIntent().getData();

            // A null callback URL skips this check; the verifier is added only when the parameter
            // is present.
            if (TwitterBridge.twitterCallbackURL != null && getIntent().getData().toString().startsWith(TwitterBridge.twitterCallbackURL)) {
                String verifier = getIntent().getData().getQueryParameter("oauth_verifier");
                if (verifier != null)
                    forwardingIntent.putExtra("twitter_oauth_verifier", verifier);
            }

            StringBuilder jsonString = new StringBuilder();
            ArrayList<String> queryParameterNames = getQueryParameterNameList(uri);
            // For the query "a=1&b=x%20y" this builds {"a":"1","b":"x y"}, because
            // getQueryParameter returns decoded values. A repeated name produces a repeated entry,
            // and each repeat holds the first value.
            if (queryParameterNames != null && queryParameterNames.size() > 0) {
                jsonString.append("{");
                for (String eachKey : queryParameterNames) {
                    jsonString.append(String.format("\"%s\":\"%s\",", escapeJson(eachKey), escapeJson(uri.getQueryParameter(eachKey))));
                }
                jsonString.deleteCharAt(jsonString.length() - 1); // 最後の,を削除
                jsonString.append("}");
            }

            // ExtraをgetQueryのjsonにフォーマット
            Bundle getQueryBundle = getIntent().getExtras();
            if (getQueryBundle != null) {
                Set<String> keys = getQueryBundle.keySet();
                if (jsonString.length() > 0) {
                    // Reopens the finished object by turning its closing '}' into ','. With an
                    // empty bundle, the deleteCharAt below removes that ',' and '}' is appended
                    // again, leaving the query object unchanged.
                    jsonString.setCharAt(jsonString.length() - 1, ',');
                } else {
                    jsonString.append("{");
                }
                for (String eachKey : keys) {
                    // String.valueOf turns every extra into text, so numbers and booleans become
                    // quoted strings and a null value becomes "null".
                    jsonString.append(String.format("\"%s\":\"%s\",", escapeJson(eachKey), escapeJson(String.valueOf(getQueryBundle.get(eachKey)))));
                }
                jsonString.deleteCharAt(jsonString.length() - 1); // 最後の,を削除
                jsonString.append("}");
            }

            // jsonStringが取れていたらintentに乗せる
            if (jsonString.length() > 0) {
                forwardingIntent.putExtra("getquery", new String(jsonString));
            }
        }
        // Runs even when there is no data URI; in that case the forwarded intent carries no
        // extras.
        startActivity(forwardingIntent); // メインActivityに処理を引き継ぐ
        if (! isFinishing()) {
            finish(); // 自分は不要なのでfinishしておく
        }
    }

    // JSON文字列内の \ と " と制御文字をエスケープ(nullはそのまま返す)
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // JSONObject.quote returns the value wrapped in quotes with escapes added; the outer
        // quotes are cut off because the format string adds its own. For example, a"b becomes
        // a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /*
     * タグなどでリクエストを識別するキーの取り出し
     * 値はとらない。'=' を含むペアのキーのみ返す
     */
    private ArrayList<String> getQueryParameterNameList(Uri uri) {
        String encodedQuery = uri.getEncodedQuery();
        // A URI without a query returns null, and the caller then adds nothing.
        if (encodedQuery == null) {
            return null;
        }

        ArrayList<String> keyArray = new ArrayList<String>();
        int start = 0;
        do {
            int next = encodedQuery.indexOf('&', start);
            int end = (next == -1) ? encodedQuery.length() : next;
            // The search for '=' starts at this pair but can find one in a later pair. The
            // separator <= end test drops pairs that have no '=' in their own segment. For
            // "a&b=1", the segment "a" has end 1 and separator 3, so it is skipped, and only "b"
            // is kept.
            int separator = encodedQuery.indexOf('=', start);
            if (separator <= end && separator != -1) {
                String name = encodedQuery.substring(start, separator);
                // Decodes the name, for example "a%20b" to "a b", so that it matches the key form
                // that getQueryParameter expects.
                keyArray.add(Uri.decode(name));
            }
            // Moves past the '&'. The loop ends once start reaches the length, so a trailing '&'
            // adds nothing, and an empty query returns an empty list.
            start = end + 1;
        } while (start < encodedQuery.length());

        return keyArray;
    }
}
