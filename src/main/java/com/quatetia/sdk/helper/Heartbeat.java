/*
 * Sends an online request every 30 seconds on one background thread while SdkState has a current
 * user. start creates a thread only when none is held, and each loop pass calls beatOnce. beatOnce
 * stops the heartbeat once the user is gone, and otherwise sends the request synchronously and
 * then sleeps. stop clears the running flag and drops the reference, so a later start makes a new
 * thread.
 */
package com.quatetia.sdk.helper;

import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.state.SdkState;

/**
 * this class is a singleton
 */
public class Heartbeat {

    /**
     * Null whenever no heartbeat thread is held; start and stop both key off this.
     */
    private HeartbeatThread worker;

    private static class HeartbeatHolder{
        private static final Heartbeat instance = new Heartbeat();
    }

    public static Heartbeat getInstance() {
        return HeartbeatHolder.instance;
    }

    /**
     * start
     */
    public void start() {
        if(worker == null){
            worker = new HeartbeatThread() {
                @Override
                public void run() {
                    // The flag is checked once per pass, so stop takes effect only after the
                    // current request and sleep end.
                    while (running) {
                        beatOnce();
                    }
                }
            };
            worker.start();
        }

    }

    /**
     * stop
     */
    public void stop() {
          if(worker != null){
              worker.requestStop();
              worker = null;
          }
    }

    final void beatOnce(){
        if(SdkState.getInstance().getCurrentUser() == null){
            // Called from the heartbeat thread itself: the flag clears, and the loop ends when
            // this method returns.
            stop();
            return;
        }

        // Runs synchronously on the heartbeat thread. Every beat, answered or not, waits 30 seconds
        // before the next.
        createRequest().startOutOfSelfThread();
        try {
            Thread.sleep(1000 * 30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private HttpRequest createRequest(){
        return RequestFactory.onlineRequest();
    }

    class HeartbeatThread extends Thread{
        /**
         * Volatile so that a requestStop call from another thread is seen by the loop.
         */
        volatile boolean running;

        @Override
        public synchronized void start() {
            running = true;
            super.start();
        }

        public synchronized void requestStop() {
            running = false;
        }
    }
}
