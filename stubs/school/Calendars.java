/*
 * Part of the school server stand-in (see SchoolServer): Attendance marks and school events (getAttendance, eventgetlist).
 */
package school;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Calendars {

    static void install(SchoolServer s) {
        s.commands.put("getAttendance", p -> getAttendance(s, p));
        s.commands.put("eventgetlist", p -> eventgetlist(s, p));
    }

    /** The month numbered by the value (1-12) in the current session's year, or null. */
    private static YearMonth month(SchoolServer s, String value) {
        try {
            return YearMonth.of(Integer.parseInt(s.school().get("Year")), Integer.parseInt(value == null ? "" : value.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** "LabelŒ#backgroundŒ#foreground" from a colours table, or the bare label when it has no row there. */
    private static String coloured(SchoolServer s, String table, String column, String label) {
        Map<String, String> colours = s.find(table, column, label);
        return colours == null ? label : label + SchoolServer.SEP + colours.get("Background") + SchoolServer.SEP + colours.get("Foreground");
    }

    /** ClassID is the student's UserID, ClassOnly the month. */
    private static String getAttendance(SchoolServer s, Map<String, String> p) {
        List<Map<String, String>> table = new ArrayList<>();
        YearMonth month = month(s, p.get("ClassOnly"));
        String student = p.getOrDefault("ClassID", "");
        List<Map<String, String>> marks = new ArrayList<>(s.rows("attendance"));
        marks.sort(Comparator.comparing(m -> m.get("Date")));
        for (Map<String, String> mark : marks) {
            LocalDate date = LocalDate.parse(mark.get("Date"));
            if (month == null || !mark.get("UserID").equals(student) || !YearMonth.from(date).equals(month)) continue;
            Map<String, String> staff = s.find("users", "UserID", mark.get("TakenBy"));
            String takenBy = staff == null ? "" : staff.get("Name");
            Map<String, String> row = new LinkedHashMap<>();
            row.put("Date", String.valueOf(date.getDayOfMonth()));
            row.put("MarksAs", coloured(s, "markcolours", "Mark", mark.get("Mark")));
            row.put("AttendanceTime", mark.get("Session"));
            row.put("TakenBy", takenBy);
            row.put("Details", mark.get("Mark") + " (" + mark.get("Session") + " Session)~Marked By " + takenBy
                    + (mark.get("Remark").isEmpty() ? "" : "~" + mark.get("Remark")));
            table.add(row);
        }
        return SchoolServer.dataSet(table);
    }

    /** PageNo is the month; with ProfileID (the grid) one row per event day of that month, else one per event. */
    private static String eventgetlist(SchoolServer s, Map<String, String> p) {
        List<Map<String, String>> table = new ArrayList<>();
        YearMonth month = month(s, p.get("PageNo"));
        boolean grid = p.containsKey("ProfileID");
        List<Map<String, String>> events = new ArrayList<>(s.rows("events"));
        events.sort(Comparator.comparing(e -> e.get("StartDate")));
        for (Map<String, String> event : events) {
            if (month == null) break;
            LocalDate start = LocalDate.parse(event.get("StartDate"));
            LocalDate end = LocalDate.parse(event.get("EndDate"));
            if (start.isAfter(month.atEndOfMonth()) || end.isBefore(month.atDay(1))) continue;
            String type = coloured(s, "eventtypes", "Type", event.get("Type"));
            if (!grid) {
                Map<String, String> row = SchoolServer.pick(event, "StartDate", "EndDate");
                row.put("Type_", type);
                row.put("Name", event.get("Name"));
                table.add(row);
                continue;
            }
            for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
                if (!YearMonth.from(day).equals(month)) continue;
                Map<String, String> row = new LinkedHashMap<>();
                row.put("Date_", String.valueOf(day.getDayOfMonth()));
                row.put("Type_", type);
                row.put("Details", event.get("Name") + (start.equals(end) ? "" : " (" + start + " to " + end + ")"));
                table.add(row);
            }
        }
        return SchoolServer.dataSet(table);
    }
}
