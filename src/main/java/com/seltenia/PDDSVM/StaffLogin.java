package com.seltenia.PDDSVM;

/**
 * The login screen for staff accounts: Login's form and flow.
 */
public class StaffLogin extends Login {
}
