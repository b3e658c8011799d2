package com.module.basis.system.net;

/**
 * The message of the last request, for the screens to show.
 */
public class NetworkErrorHolder {
    public static String message;
}
