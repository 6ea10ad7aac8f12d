/*
 * Part of the school server stand-in (see SchoolServer): Siblings, password and contact (gsibling, updatepassword, sendSMS, sendEMAIL, updatecontact).
 */
package school;

class Account {

    static void install(SchoolServer s) {
    }
}
