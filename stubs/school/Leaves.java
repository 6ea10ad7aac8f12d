/*
 * Part of the school server stand-in (see SchoolServer): Leaves, their messages, feedback and uploads (getLeave, updateleave, getLeaveStatuhtoryList, updatehistory, addfeedback, api/fileupload).
 */
package school;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class Leaves {

    static void install(SchoolServer s) {
        s.commands.put("getLeave", p -> "-11".equals(p.get("GetType")) ? leave(s, p.getOrDefault("LeaveID", "")) : list(s, p.getOrDefault("CreatedBy", "")));
        s.commands.put("updateleave", p -> update(s, p));
        s.commands.put("getLeaveStatuhtoryList", p -> {
            List<Map<String, String>> messages = new ArrayList<>();
            for (Map<String, String> m : s.rows("leavemessages")) {
                if (!m.get("LeaveID").equals(p.getOrDefault("LeaveID", ""))) continue;
                Map<String, String> row = SchoolServer.pick(m, "Remark", "PostDate");
                Map<String, String> user = s.find("users", "LoginID", m.get("LoginID"));
                row.put("Name", user == null ? "" : user.get("Name"));
                row.putAll(SchoolServer.pick(m, "LoginID"));
                messages.add(row);
            }
            return SchoolServer.dataSet(messages);
        });
        s.commands.put("updatehistory", p -> {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("LeaveID", p.getOrDefault("LeaveID", ""));
            m.put("LoginID", p.getOrDefault("UserID", ""));
            m.put("Remark", p.getOrDefault("Remark", ""));
            m.put("PostDate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
            s.rows("leavemessages").add(m);
            return SchoolServer.dataSet(Collections.singletonList(m));
        });
        s.commands.put("addfeedback", p -> {
            Map<String, String> f = new LinkedHashMap<>();
            f.put("FeedBackID", String.valueOf(nextId(s.rows("feedback"), "FeedBackID")));
            for (String key : new String[]{"FeedBackSubject", "FeedBackMessage", "Attachments", "CreatedID"}) f.put(key, p.getOrDefault(key, ""));
            f.put("PostDate", LocalDate.now().toString());
            s.rows("feedback").add(f);
            return SchoolServer.dataSet(Collections.singletonList(SchoolServer.pick(f, "FeedBackID")));
        });
        s.http.createContext("/api/fileupload", ex -> {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = type == null || !type.contains("boundary=") ? "" : type.substring(type.indexOf("boundary=") + 9);
            // ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String stored = null;
            for (String part : body.split("--" + Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                int named = part.indexOf("filename=\"");
                if (head < 0 || named < 0 || named > head || !part.substring(0, head).contains("name=\"uploaded_file\"")) continue;
                stored = part.substring(named + 10, part.indexOf('"', named + 10));
                // The part's own Content-length is ignored: the file ends where the next boundary's line break begins.
                String file = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                synchronized (s) {
                    s.files.put(stored, file.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            if (stored == null || stored.isEmpty()) {
                SchoolServer.send(ex, 400, "no uploaded_file".getBytes(StandardCharsets.UTF_8));
            } else {
                SchoolServer.send(ex, 200, ("[\"" + stored + "\"]").getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The leaves created by that LoginID, newest first. */
    private static String list(SchoolServer s, String createdBy) {
        List<Map<String, String>> leaves = new ArrayList<>();
        for (Map<String, String> l : s.rows("leaves")) {
            if (!l.get("CreatedBy").equals(createdBy)) continue;
            Map<String, String> row = SchoolServer.pick(l, "LeaveID");
            row.put("LeaveDate", l.get("DateFrom").equals(l.get("DateTo")) ? l.get("DateFrom") : l.get("DateFrom") + " to " + l.get("DateTo"));
            row.putAll(SchoolServer.pick(l, "ReaonsforLeave", "AttachmentUrl", "StatusA"));
            Map<String, String> reason = s.find("leavereasons", "LeaveReasonID", l.get("LeaveReason"));
            row.put("NameofReason", reason == null ? "" : reason.get("NameofReason"));
            row.putAll(SchoolServer.pick(l, "PostDate"));
            leaves.add(0, row);
        }
        return SchoolServer.dataSet(leaves);
    }

    /** One leave (none for an empty or unknown id), and every leave reason. */
    private static String leave(SchoolServer s, String leaveId) {
        List<Map<String, String>> leave = new ArrayList<>();
        Map<String, String> l = s.find("leaves", "LeaveID", leaveId);
        if (l != null) leave.add(SchoolServer.pick(l, "DateFrom", "DateTo", "ReaonsforLeave", "AttachmentUrl", "LeaveReason"));
        List<Map<String, String>> reasons = new ArrayList<>();
        for (Map<String, String> r : s.rows("leavereasons")) reasons.add(SchoolServer.pick(r, "NameofReason", "LeaveReasonID"));
        return SchoolServer.dataSet(leave, reasons);
    }

    /** Operation -10 inserts (empty LeaveID) or changes a pending leave; -11 deletes one and answers the remaining list. */
    private static String update(SchoolServer s, Map<String, String> p) {
        String createdId = p.getOrDefault("CreatedID", "");
        String leaveId = p.getOrDefault("LeaveID", "");
        Map<String, String> l = s.find("leaves", "LeaveID", leaveId);
        boolean own = l != null && l.get("StatusA").equals("Pending") && l.get("CreatedBy").equals(createdId);
        if ("-11".equals(p.get("Operation"))) {
            if (own) s.rows("leaves").remove(l);
            return list(s, createdId);
        }
        if (leaveId.isEmpty()) {
            l = new LinkedHashMap<>();
            l.put("LeaveID", String.valueOf(nextId(s.rows("leaves"), "LeaveID")));
            l.put("CreatedBy", createdId);
            l.put("PostDate", LocalDate.now().toString());
            s.rows("leaves").add(l);
        } else if (!own) {
            return SchoolServer.dataSet();
        }
        l.put("DateFrom", isoDate(p.getOrDefault("DateFrom", "")));
        l.put("DateTo", isoDate(p.getOrDefault("DateTo", "")));
        l.put("ReaonsforLeave", p.getOrDefault("ReaonsforLeave", ""));
        l.put("LeaveReason", p.getOrDefault("LeaveReason", ""));
        l.put("AttachmentUrl", p.getOrDefault("AttachmentUrl", ""));
        l.put("StatusA", "Pending");
        return SchoolServer.dataSet(Collections.singletonList(SchoolServer.pick(l, "LeaveID")));
    }

    /** add_leave's yyyy-M-d as yyyy-MM-dd; anything else as it came. */
    private static String isoDate(String date) {
        try {
            return LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-M-d")).toString();
        } catch (RuntimeException e) {
            return date;
        }
    }

    private static int nextId(List<Map<String, String>> rows, String column) {
        int max = 0;
        for (Map<String, String> row : rows) max = Math.max(max, Integer.parseInt(row.get(column)));
        return max + 1;
    }
}
