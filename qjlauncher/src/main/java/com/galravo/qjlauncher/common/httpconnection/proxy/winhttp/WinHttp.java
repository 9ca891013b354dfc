package com.galravo.qjlauncher.common.httpconnection.proxy.winhttp;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * JNA binding to the system winhttp library, using the stdcall calling convention.
 */
public interface WinHttp extends StdCallLibrary {
    /**
     * Loaded once when the interface is first initialized; the Unicode options bind the
     * wide-character entry points and map Java strings to UTF-16.
     */
    WinHttp INSTANCE = (WinHttp) Native.load("winhttp", WinHttp.class ,W32APIOptions.UNICODE_OPTIONS);
    /**
     * Gets the Internet Explorer proxy configuration for the current user.
     *
     * @param pProxyConfig
     *            Pointer to a WINHTTP_CURRENT_USER_IE_PROXY_CONFIG structure that receives the configuration information. The caller must free the members of structure using GlobalFree.
     *
     * @return If the function succeeds, the function returns TRUE. If the function fails, it returns FALSE.
     * <br>
     * Extended error information can be retrieved by calling GetLastError.
     */
    boolean WinHttpGetIEProxyConfigForCurrentUser (WINHTTP_CURRENT_USER_IE_PROXY_CONFIG pProxyConfig);
}
