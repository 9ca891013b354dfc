/*
 * Mirrors the native WinHTTP structure that receives the current user's Internet Explorer proxy
 * settings, so JNA can pass it to WinHttpGetIEProxyConfigForCurrentUser. Its getters and toString
 * turn the wide-string pointers into printable text.
 */
package com.galravo.qjlauncher.common.httpconnection.proxy.winhttp;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WTypes;

/**
 * JNA lays out native memory in this order, so it must match the native structure's field
 * sequence.
 */
@Structure.FieldOrder({ "fAutoDetect", "lpszAutoConfigUrl", "lpszProxy", "lpszProxyBypass" })
public class WINHTTP_CURRENT_USER_IE_PROXY_CONFIG extends Structure {

    public boolean fAutoDetect;
    public WTypes.LPWSTR lpszAutoConfigUrl;
    public WTypes.LPWSTR lpszProxy;
    public WTypes.LPWSTR lpszProxyBypass;

    public WINHTTP_CURRENT_USER_IE_PROXY_CONFIG () {}

    // Wraps native memory that already holds the structure; read() copies it into the Java fields
    // so the getters see the values.
    public WINHTTP_CURRENT_USER_IE_PROXY_CONFIG (Pointer p) {
        super(p);
        read();
    }

    public String getLpszAutoConfigUrl () {
        // A null pointer becomes the four-letter text "null", so this getter and the two below
        // never return a Java null.
        return lpszAutoConfigUrl == null ? "null" : String.valueOf(lpszAutoConfigUrl.getValue());
    }

    public String getLpszProxy () {
        return lpszProxy == null ? "null" : String.valueOf(lpszProxy.getValue());
    }

    public String getLpszProxyBypass () {
        return lpszProxyBypass == null ? "null" : String.valueOf(lpszProxyBypass.getValue());
    }

    @Override
    public String toString () {
        final StringBuilder sb = new StringBuilder("WINHTTP_CURRENT_USER_IE_PROXY_CONFIG{");
        sb.append("fAutoDetect=").append(fAutoDetect);
        sb.append(", lpszAutoConfigUrl=").append(getLpszAutoConfigUrl());
        sb.append(", lpszProxy=").append(getLpszProxy());
        sb.append(", lpszProxyBypass=").append(getLpszProxyBypass());
        sb.append('}');
        return sb.toString();
    }
}
