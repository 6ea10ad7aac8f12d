/*
 * Part of the school server stand-in (see SchoolServer): Leaves, their messages, feedback and uploads (getLeave, updateleave, getLeaveStatuhtoryList, updatehistory, addfeedback, api/fileupload).
 */
package school;

class Leaves {

    static void install(SchoolServer s) {
    }
}
