/*
 * Part of the school server stand-in (see SchoolServer): Siblings, password and contact (gsibling, updatepassword, sendSMS, sendEMAIL, updatecontact).
 */
package school;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Account {

    static void install(SchoolServer s) {
        s.commands.put("gsibling", p -> {
            List<Map<String, String>> table = new ArrayList<>();
            Map<String, String> student = s.find("users", "UserID", p.getOrDefault("StudentID", ""));
            for (Map<String, String> user : s.rows("users")) {
                if (student != null && !student.get("FamilyID").isEmpty() && user != student
                        && user.get("FamilyID").equals(student.get("FamilyID")) && user.get("Type").equals("Student")) {
                    table.add(SchoolServer.pick(user, "StudentID=UserID", "Name", "RollNo", "UserName=Username", "Password=pwd"));
                }
            }
            return SchoolServer.dataSet(table);
        });
        s.commands.put("updatepassword", p -> {
            Map<String, String> user = s.find("users", "Username", p.getOrDefault("UserName", ""));
            String status = "1";
            if (user != null && user.get("pwd").equals(p.get("OldPassword")) && !p.getOrDefault("PassWOrd", "").isEmpty()) {
                user.put("pwd", p.get("PassWOrd"));
                status = "2";
            }
            return status(status);
        });
        s.commands.put("sendSMS", p -> send(s, p, "sms"));
        s.commands.put("sendEMAIL", p -> send(s, p, "emails"));
        s.commands.put("updatecontact", p -> {
            Map<String, String> user = s.find("users", "UserID", p.getOrDefault("StudentID", ""));
            // A contact changes only with the OTP: the code last sent to the student, by SMS for the mobile, by mail for the e-mail.
            String code = p.getOrDefault("OTP", "");
            String status = "1";
            for (String column : new String[] {"MobileNo", "EmailID"}) {
                if (user != null && !p.getOrDefault(column, "").isEmpty() && !code.isEmpty()
                        && lastSent(s, column.equals("MobileNo") ? "sms" : "emails", user.get("UserID")).equals(code)) {
                    user.put(column, p.get(column));
                    status = "2";
                }
            }
            return status(status);
        });
    }

    /** The reply of a change: Status 2 where it was made, 1 where it was refused. */
    private static String status(String status) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("Status", status);
        return SchoolServer.dataSet(List.of(row));
    }

    /** The newest message of the table (sms or emails) to the student, "" where there is none. */
    private static String lastSent(SchoolServer s, String table, String studentId) {
        String last = "";
        for (Map<String, String> row : s.rows(table)) {
            if (row.get("StudentID").equals(studentId)) last = row.get("Content");
        }
        return last;
    }

    /** Stores the message ContentText for each student of StudentList ("101,102,") in the table (sms or emails). */
    private static String send(SchoolServer s, Map<String, String> p, String table) {
        Map<String, String> sender = s.find("users", "LoginID", p.getOrDefault("CreatedBy", ""));
        LocalDate today = LocalDate.now();
        for (String id : p.getOrDefault("StudentList", "").split(",")) {
            Map<String, String> student = s.find("users", "UserID", id.trim());
            if (student == null) continue;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("StudentID", student.get("UserID"));
            if (table.equals("emails")) row.put("EmailID", student.get("EmailID"));
            row.put("Content", p.getOrDefault("ContentText", ""));
            row.put("SentBy", sender == null ? s.school().get("SchoolName") : sender.get("Name"));
            row.put("SentOn", today.getYear() + "/" + today.getMonthValue() + "/" + today.getDayOfMonth());
            s.rows(table).add(row);
        }
        return SchoolServer.dataSet();
    }
}
