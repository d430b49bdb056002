/*
 * Stand-in for the cocos2d-x engine's script bridge. There is no script engine here: it keeps each
 * script that it is handed, so that a run can read what reached the game.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> evaluated = new ArrayList<String>();

    /**
     * Only records it, unlike cocos2d-x, which runs it.
     */
    public static int evalString(String script) {
        synchronized (evaluated) {
            evaluated.add(script);
        }
        return 0;
    }
}
