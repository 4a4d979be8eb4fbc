package com.lorvato.helpers;

/**
 * Marks an activity of the sign-in flow (LoginRegisterActivity), one shown while no user is
 * logged in.
 */
public interface AuthScreen {
}
