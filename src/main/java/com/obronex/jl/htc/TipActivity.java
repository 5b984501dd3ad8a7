/*
 * An activity with no layout of its own. onCreate records it in selfInstance, and onDestroy clears
 * that reference only when it still points to this instance, so an older instance finishing does
 * not null out a newer one.
 */
package com.obronex.jl.htc;

import android.app.Activity;
import android.os.Bundle;

public class TipActivity extends Activity
{
    /**
     * Holds the most recently created instance until it is destroyed.
     */
    private static TipActivity selfInstance;
    
    @Override  
    protected void onCreate(Bundle savedInstanceState)   
    {  
        super.onCreate(savedInstanceState);  
        selfInstance = this;
    }
    
    @Override  
    protected void onDestroy()   
    {  
        super.onDestroy();  
        if( selfInstance == this ) selfInstance = null;
    }
}
