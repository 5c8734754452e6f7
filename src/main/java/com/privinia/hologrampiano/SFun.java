package com.privinia.hologrampiano;

import android.content.Context;

/**
 * Built by MainActivity with itself as the context, which it keeps.
 */
public class SFun {
    private Context myActivity;

    public SFun(Context mContext) {
        myActivity = mContext;
    }
}
