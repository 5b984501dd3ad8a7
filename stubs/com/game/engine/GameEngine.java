// Stand-in for the game engine, a host program that no registry serves: it gives a plain View and
// logs, under the tag "GameEngine", each call it is given. It draws nothing and answers nothing.
package com.game.engine;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class GameEngine {
    private static final String TAG = "GameEngine";
    private final View view;

    public GameEngine(Context context) {
        view = new View(context);
    }

    public View getView() {
        return view;
    }

    public void start(String gamePath) {
        Log.d(TAG, "start(" + gamePath + ")");
    }

    public void pause() {
        Log.d(TAG, "pause()");
    }

    public void resume() {
        Log.d(TAG, "resume()");
    }

    public void exit() {
        Log.d(TAG, "exit()");
    }

    public void callGame(String name, String value) {
        Log.d(TAG, name + "(" + value + ")");
    }
}
