/*
 * Holds the process-wide Application and tracks the foreground Activity through lifecycle
 * callbacks registered in init. init must run first: getApplication and getContext throw until it
 * has run, while getCurrentActivity simply returns null until some activity resumes.
 */
package com.quatetia.sdk.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class AppContext
{
    private static Application application;
    private static Activity    currentActivity;


    /**
     * Each call registers another set of callbacks, so repeated calls leave several callbacks
     * writing the same field; a null argument stores null and registers nothing.
     */
    public static void init(Application application) {
        try {
            AppContext.application = application;
            if(AppContext.application != null){
                AppContext.application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
                {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }
    
                    @Override
                    public void onActivityStarted(Activity activity) {
                    }
    
                    @Override
                    public void onActivityResumed(Activity activity) {
                        // The most recently resumed activity wins, so switching from A to B leaves
                        // B here once B resumes.
                        currentActivity = activity;
                    }
    
                    @Override
                    public void onActivityPaused(Activity activity) {
                    }
    
                    @Override
                    public void onActivityStopped(Activity activity) {
                    }
    
                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }
    
                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        if(currentActivity == activity){ // 防止跳转新activity时旧activity触发destory
                            currentActivity = null;
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            // Failures are only printed, and the caller gets no signal that tracking was not set
            // up.
            e.printStackTrace();
        }
    }

    /**
     * 获取当前Activity
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }


    public static Application getApplication() {
        if (application == null) {
            // Thrown instead of returning null, so callers such as getContext never receive a null
            // Application.
            throw new NullPointerException("Quatetia SDK is not initialed, it is recommended to init with application context.");
        }
        return application;
    }

    
    /**
     * Before init this throws the same NullPointerException as getApplication.
     */
    public static Context getContext(){
        if(getApplication() != null){
            return getApplication().getApplicationContext();
        }
        return null;
    }

}
