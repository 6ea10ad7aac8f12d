/*
 * Part of the school server stand-in (see SchoolServer): Attendance marks and school events (getAttendance, eventgetlist).
 */
package school;

class Calendars {

    static void install(SchoolServer s) {
    }
}
