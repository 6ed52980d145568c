package com.evrovan.speech.stubs;

import com.evrovan.speech.offline.sem.OfflineSemJniInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native offline grammar semantics (liboffline sem). getInit reads the grammar
 * file, one "intent=pattern" a line; a pattern's &lt;label&gt; matches any value inserted for that
 * label. getStringFormC answers a JSON result for a text that a pattern matches whole, and ""
 * for a text that matches nothing.
 */
@Implements(value = OfflineSemJniInterface.class, isInAndroidSdk = false)
public class ShadowOfflineSemJniInterface {
    private static Map<String, String> values = new HashMap<String, String>();
    private static List<String> grammar = new ArrayList<String>();

    @Resetter
    public static void reset() {
        values = new HashMap<String, String>();
        grammar = new ArrayList<String>();
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean insertValue(String key, String value) {
        values.put(key, value);
        return true;
    }

    @Implementation
    protected static boolean getInit(String gramNumPath) {
        try {
            grammar = ShadowPocketJNIInterface.lines(new FileInputStream(gramNumPath));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static String getStringFormC(String text, String str) throws JSONException {
        for (String line : grammar) {
            String intent = line.substring(0, line.indexOf('='));
            String pattern = line.substring(line.indexOf('=') + 1);
            List<String> labels = new ArrayList<String>();
            StringBuilder regex = new StringBuilder();
            Matcher slot = Pattern.compile("<[^>]+>").matcher(pattern);
            int last = 0;
            while (slot.find()) {
                regex.append(Pattern.quote(pattern.substring(last, slot.start())));
                String names = values.get(slot.group());
                regex.append('(').append(names == null ? "(?!)" : names.replaceAll("[^|\\w\\u4e00-\\u9fa5]", "")).append(')');
                labels.add(slot.group());
                last = slot.end();
            }
            regex.append(Pattern.quote(pattern.substring(last)));
            Matcher match = Pattern.compile(regex.toString()).matcher(str);
            if (match.matches()) {
                JSONObject slots = new JSONObject();
                for (int i = 0; i < labels.size(); i++) {
                    slots.put(labels.get(i), match.group(i + 1));
                }
                return new JSONObject().put("intent", intent).put("text", str).put("slots", slots).toString();
            }
        }
        return "";
    }
}
