/*
 * Callbacks for a successful login, which carries the user, and for a logout.
 */
package com.quatetia.sdk.interf;

import com.quatetia.sdk.SdkUser;

public interface AccountListener {

    void didLoginSuccess(SdkUser user);

    void didLogout();
}
