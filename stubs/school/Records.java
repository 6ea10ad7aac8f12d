/*
 * Part of the school server stand-in (see SchoolServer): Exams and report cards, fees, library books (getdesign, feelists, getBookIssue, getBook).
 */
package school;

class Records {

    static void install(SchoolServer s) {
    }
}
