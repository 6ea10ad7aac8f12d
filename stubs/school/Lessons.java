/*
 * Part of the school server stand-in (see SchoolServer): Homework, class work, notices and SMS (gethomework, getclasswork, getnoticeboard, gtSMS).
 */
package school;

class Lessons {

    static void install(SchoolServer s) {
    }
}
