/*
 * Wraps the game engine for StartActivity, and initEngine must run first because every other
 * method uses the activity and engine it stores. Messages to the game go through callGame, which
 * posts engine.callGame(name, value) to the UI thread, with several values joined by "&".
 * enterGame is set when the game reports everything loaded and is cleared by exitGame.
 */
package com.obronex.jl.htc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.game.engine.GameEngine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins StartActivity to the game engine. Calls for the game may come from the update's worker
 * thread; each one reaches the engine on the UI thread, in order, and after launchRealEngine the
 * restarted engine.
 */
public class GameController
{
    private StartActivity activity;
    /**
     * Posted runnables read this field when they run, not when they are posted.
     */
    private GameEngine engine;
    private boolean enterGame = false;

    public void initEngine( StartActivity activity )
    {
        this.activity = activity;
        engine = new GameEngine( activity );
        // The engine view fills the screen on top of the activity's existing content.
        activity.addContentView( engine.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        engine.start( Tools.getInstance().getPreloadPath( activity ) );
    }

    public void exitGame()
    {
        // Precondition: the view is still attached, so exitGame must follow initEngine and not
        // repeat before initEngine runs again.
        View view = engine.getView();
        ((ViewGroup) view.getParent()).removeView( view );
        engine.exit();
        enterGame = false;
    }

    public void Pause()
    {
        engine.pause();
    }

    public void Resume()
    {
        engine.resume();
    }

    public boolean isEnterGame()
    {
        return enterGame;
    }

    public void checkAllLoaded()
    {
        // The flag, the background and the engine call change together in one UI-thread step.
        activity.runOnUiThread( new Runnable() {
            public void run() {
                enterGame = true;
                activity.setBackgroundVisible( false );
                engine.callGame( "checkAllLoaded", "" );
            }
        });
    }

    public void gameOperationCb( String msg )
    {
        callGame( "gameOperationCb", msg );
    }

    public void hotfixProcess( int index, int total, long nowBytes, long totalBytes, String miscInfo )
    {
        // Index 0 of 2, with 512 of 1024 bytes and misc "3001", gives "0&2&512&1024&3001".
        callGame( "hotfixProcess", index + "&" + total + "&" + nowBytes + "&" + totalBytes + "&" + miscInfo );
    }

    public void updateEnd()
    {
        callGame( "updateEnd", "" );
    }

    public void unziping()
    {
        callGame( "unziping", "" );
    }

    public void getMid( String signature, String gameSignature )
    {
        callGame( "getMid", signature + "&" + gameSignature );
    }

    public void setSdkSession( String session )
    {
        callGame( "setSdkSession", session );
    }

    public void setSdkUserId( String userId )
    {
        // This runs on the calling thread, before the game call is posted.
        TapDbUtil.setUser( userId );
        callGame( "setSdkUserId", userId );
    }

    public void payCallback( int resultCode, Intent data )
    {
        JSONObject extras = new JSONObject();
        // data must not be null here.
        Bundle bundle = data.getExtras();
        if( bundle != null )
        {
            for( String key : bundle.keySet() )
            {
                try {
                    // wrap turns bundle values into JSON-ready values, so a result code of -1 with
                    // extra order "o1" ends as -1&{"order":"o1"}.
                    extras.put( key, JSONObject.wrap( bundle.get( key ) ) );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        callGame( "payCallback", resultCode + "&" + extras );
    }

    private void callGame( final String name, final String value )
    {
        // runOnUiThread runs at once when already on the UI thread and otherwise queues, so calls
        // made from one thread keep their order.
        activity.runOnUiThread( new Runnable() {
            public void run() {
                engine.callGame( name, value );
            }
        });
    }
}
