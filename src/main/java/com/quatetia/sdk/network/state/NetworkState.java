package com.quatetia.sdk.network.state;

import android.net.NetworkInfo;

public class NetworkState {

    /**
     * the original Android NetWorkInfo
     */
    private NetworkInfo sysNetInfo;

    /**
     * status derived from sysNetInfo
     */
    private NetStatus netStatus;

    /**
     * signal strength
     */
    private int signalStrength;

    /**
     * 1 if the network is metered, otherwise 0
     */
    private int metered;

    /**
     * @param sysInfo network info from the system
     * @param isMetered whether the network is metered
     */
    public NetworkState(NetworkInfo sysInfo, boolean isMetered){
        sysNetInfo = sysInfo;
        // The status is derived once, here, so it reflects the NetworkInfo as passed in and is not
        // recomputed later.
        netStatus = NetStatus.fromNetworkInfo(sysNetInfo);
        // Stored as an int so callers read 1 for metered and 0 otherwise, not a boolean.
        metered = (isMetered ? 1 : 0);
    }

    public NetworkInfo getSysNetInfo(){
        return sysNetInfo;
    }

    public NetStatus getNetStatus() {
        return netStatus;
    }

    /**
     * Stays 0 until setSignalStrength is called, because the constructor does not set it.
     */
    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }


    public int getMetered() {
        return metered;
    }

    @Override
    public String toString() {
        return "UCNetworkInfo{" +
                "sysNetInfo=" + sysNetInfo +
                ", netStatus=" + netStatus +
                ", signalStrength=" + signalStrength +
                ", currentIp='" + currentIp + '\'' +
                ", isMetered=" + metered +
                '}';
    }

    private String currentIp;
}
