/*
 * Receives either a map of string results or a failure message. Results are merged into map a,
 * stored as JSON under "deeplinkAttribution" and passed to AppsFlyerLib.access$4800. A failure,
 * only when AppsFlyerLib.ˋॱ is set, stores a unchanged and forwards the message to it.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3
        implements u.a
{
    private AppsFlyerLib c;
    private Map a;
    private WeakReference b;

    AppsFlyerLib$3(AppsFlyerLib paramAppsFlyerLib, Map paramMap, WeakReference paramWeakReference)
    {
        c = paramAppsFlyerLib;
        a = paramMap;
        b = paramWeakReference;
    }

    @Override
    public final void a(Map<String, String> paramMap)
    {
        // Incoming keys overwrite equal keys already in a, which is changed in place.
        Iterator localIterator = paramMap.keySet().iterator();
        while (localIterator.hasNext())
        {
            String str = (String)localIterator.next();
            a.put(str, paramMap.get(str));
        }
        b(a);
        AppsFlyerLib.access$4800(a);
    }

    @Override
    public final void a(String paramString)
    {
        if (AppsFlyerLib.ˋॱ != null)
        {
            b(a);
            AppsFlyerLib.ˋॱ.onAttributionFailure(paramString);
        }
    }

    private void b(Map<String, String> paramMap)
    {
        // Once the weakly held context has been collected, nothing is stored.
        if (b.get() != null)
        {
            String str = new JSONObject(paramMap).toString();
            AppsFlyerLib.ˏ((Context)b.get(), "deeplinkAttribution", str);
        }
    }
}
