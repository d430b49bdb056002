/*
 * Evaluates a stopHandler call in the script engine, quoting both arguments with JSONObject.quote
 * so that quotes or newlines stay inside the string literals.
 */
package gsn.zingplay.utils;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * Hands native results back to the game's scripts, which wait on them by key.
 */
public class HandleHelper {
    public static void stopHandler(String key, String json) {
        Cocos2dxJavascriptJavaBridge.evalString(
                "HandleHelper.stopHandler(" + JSONObject.quote(key) + ", " + JSONObject.quote(json) + ")");
    }
}
