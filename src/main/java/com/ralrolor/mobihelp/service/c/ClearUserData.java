package com.ralrolor.mobihelp.service.c;

/**
 * Clears the user's data.
 */
public class ClearUserData {
}
