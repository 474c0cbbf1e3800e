package com.diwublog.AnalyticX;

import android.content.Context;

/** Stand-in for AnalyticX's Java bridge: it keeps the context that the analytics session runs in. */
public class AnalyticXBridge {
    public static Context sessionContext;
}
