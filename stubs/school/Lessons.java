/*
 * Part of the school server stand-in (see SchoolServer): Homework, class work, notices and SMS (gethomework, getclasswork, getnoticeboard, gtSMS).
 */
package school;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Lessons {

    /** The dates the app sends (Date_, SmsSendName) and the sms table's SentOn: yyyy/M/d. */
    private static final DateTimeFormatter SENT = DateTimeFormatter.ofPattern("yyyy/M/d");

    static void install(SchoolServer s) {
        s.commands.put("gethomework", p -> lessons(s, "homework", p));
        s.commands.put("getclasswork", p -> lessons(s, "classwork", p));
        s.commands.put("getnoticeboard", p -> notices(s, p));
        s.commands.put("gtSMS", p -> sms(s, p));
    }

    /** The entries of the student's class (UserID) in the session, all or those of the day in Date_. */
    private static String lessons(SchoolServer s, String table, Map<String, String> p) {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> student = s.find("users", "UserID", p.getOrDefault("UserID", ""));
        LocalDate day = date(p.get("Date_"));
        for (Map<String, String> row : s.rows(table)) {
            if (student != null && row.get("ClassID").equals(student.get("ClassID"))
                    && row.get("SessionID").equals(p.getOrDefault("SessionID", ""))
                    && (day == null || day.equals(LocalDate.parse(row.get("HomeWorkDate"))))) {
                out.add(SchoolServer.pick(row, "HomeWorkDate", "SubjectTitle", "ContentText", "CreatedBy", "CreatedDate", "AttachmentURL"));
            }
        }
        return SchoolServer.dataSet(out);
    }

    /** The notices of the session for the whole school (empty ClassID) or for the student's class. */
    private static String notices(SchoolServer s, Map<String, String> p) {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> student = s.find("users", "UserID", p.getOrDefault("UserID", ""));
        for (Map<String, String> row : s.rows("notices")) {
            if (row.get("SessionID").equals(p.getOrDefault("SessionID", ""))
                    && (row.get("ClassID").isEmpty() || student != null && row.get("ClassID").equals(student.get("ClassID")))) {
                out.add(SchoolServer.pick(row, "NoticeBoardName", "SubjectTitle", "ContentText", "CreatedBy", "CreatedDate", "AttachmentURL"));
            }
        }
        return SchoolServer.dataSet(out);
    }

    /** The messages sent to StudentID, all or those sent on the day in SmsSendName. */
    private static String sms(SchoolServer s, Map<String, String> p) {
        List<Map<String, String>> out = new ArrayList<>();
        LocalDate day = date(p.get("SmsSendName"));
        for (Map<String, String> row : s.rows("sms")) {
            if (row.get("StudentID").equals(p.getOrDefault("StudentID", ""))
                    && (day == null || day.equals(date(row.get("SentOn"))))) {
                out.add(SchoolServer.pick(row, "Content", "SentBy", "SentOn"));
            }
        }
        return SchoolServer.dataSet(out);
    }

    /** A yyyy/M/d date, or null when the value is missing or empty. */
    private static LocalDate date(String value) {
        return value == null || value.trim().isEmpty() ? null : LocalDate.parse(value.trim(), SENT);
    }
}
