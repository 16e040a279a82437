package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cocos2d-x engine's Java-to-Lua bridge, which is not here: no Lua runs. Each
 * call is logged and kept, name and value, in {@link #calls} for a run or a test to read.
 */
public class Cocos2dxLuaJavaBridge {
    public static final List<String[]> calls = new ArrayList<String[]>();

    /**
     * Always 0 here; the engine's native call returns the Lua function's result.
     */
    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i("Cocos2dxLuaJavaBridge", luaFunctionName + "(" + value + ")");
        synchronized (calls) {
            calls.add(new String[] { luaFunctionName, value });
        }
        return 0;
    }
}
