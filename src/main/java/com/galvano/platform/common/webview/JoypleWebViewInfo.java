/*
 * A result holder whose package-private fields are filled inside this package and read through
 * getters; both stay null until set.
 */
package com.galvano.platform.common.webview;

/**
 * What JoypleWebViewActivity ended with, as JoypleWebViewManager hands it to its callback: the
 * view was closed, or the Apple login page gave a token ("<JWT>:<snsKey>" in data).
 */
public class JoypleWebViewInfo {

    public enum eWebViewEvent {
        CLOSE_VIEW,
        APPLE_LOGIN
    }

    eWebViewEvent event;
    String data;

    public eWebViewEvent getEvent() {
        return event;
    }

    public String getData() {
        return data;
    }
}
