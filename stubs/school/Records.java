/*
 * Part of the school server stand-in (see SchoolServer): Exams and report cards, fees, library books (getdesign, feelists, getBookIssue, getBook).
 */
package school;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Records {

    static void install(SchoolServer s) {
        s.commands.put("getdesign", p -> getdesign(s, p));
        s.commands.put("feelists", p -> feelists(s, p));
        s.commands.put("getBookIssue", p -> getBookIssue(s, p));
        s.commands.put("getBook", p -> getBook(s, p));
        s.http.createContext("/file/reportCard/", ex -> reportCard(s, ex));
    }

    /** The exam terms of the class (PageSize) in the session. */
    private static String getdesign(SchoolServer s, Map<String, String> p) {
        List<Map<String, String>> terms = new ArrayList<>();
        for (Map<String, String> term : s.rows("terms")) {
            if (term.get("ClassID").equals(p.get("PageSize")) && term.get("SessionID").equals(p.get("SessionID")))
                terms.add(SchoolServer.pick(term, "TermID", "TermName"));
        }
        return SchoolServer.dataSet(terms);
    }

    /** -10: the student's receipts of the session, oldest first; -11: a receipt's fee heads; -12: its fee months. */
    private static String feelists(SchoolServer s, Map<String, String> p) {
        String type = p.getOrDefault("GetType", "");
        String receiptId = p.getOrDefault("CollectFeePaymentID", "");
        List<Map<String, String>> out = new ArrayList<>();
        if (type.equals("-10")) {
            List<Map<String, String>> receipts = new ArrayList<>();
            for (Map<String, String> receipt : s.rows("feereceipts")) {
                if (receipt.get("StudentID").equals(p.get("PayementReceivedFromID")) && receipt.get("SessionID").equals(p.get("SessionID")))
                    receipts.add(receipt);
            }
            receipts.sort(Comparator.comparing(r -> r.get("ReceiptDate")));
            int balance = 0;
            for (Map<String, String> receipt : receipts) {
                int fee = 0, concession = 0, fine = 0;
                for (Map<String, String> head : s.rows("feeheads")) {
                    if (!head.get("CollectFeePaymentID").equals(receipt.get("CollectFeePaymentID"))) continue;
                    fee += Integer.parseInt(head.get("Amount"));
                    concession += Integer.parseInt(head.get("Concession"));
                    fine += Integer.parseInt(head.get("Fine"));
                }
                int payable = balance + fee - concession + fine;
                int paid = Integer.parseInt(receipt.get("AmountPiad"));
                Map<String, String> row = SchoolServer.pick(receipt, "CollectFeePaymentID", "ReceiptDate");
                row.put("PrevFee", String.valueOf(balance));
                row.put("TotalFee", String.valueOf(fee));
                row.put("TotalConcession", String.valueOf(concession));
                row.put("TotalFine", String.valueOf(fine));
                row.put("AMountPayable", String.valueOf(payable));
                row.put("AmountPiad", String.valueOf(paid));
                row.put("Balance", String.valueOf(payable - paid));
                row.putAll(SchoolServer.pick(receipt, "Details"));
                out.add(row);
                balance = payable - paid;
            }
        } else if (type.equals("-11")) {
            out = s.select("feeheads", "CollectFeePaymentID", receiptId, "FeeHeadNameName=FeeHeadName", "FeeHeadAmount=Amount");
        } else if (type.equals("-12")) {
            out = s.select("feemonths", "CollectFeePaymentID", receiptId, "FeeCycleName");
        }
        return SchoolServer.dataSet(out);
    }

    /** The books issued to the student (IssueToTypeID): all for PageNo 0 or none, else those issued in that month of the school's year. */
    private static String getBookIssue(SchoolServer s, Map<String, String> p) {
        String page = p.getOrDefault("PageNo", "");
        String month = page.isEmpty() || page.equals("0") ? "" : String.format("%s-%02d-", s.school().get("Year"), Integer.parseInt(page));
        List<Map<String, String>> issues = new ArrayList<>();
        for (Map<String, String> issue : s.rows("bookissues")) {
            if (issue.get("IssueToTypeID").equals(p.get("IssueToTypeID")) && issue.get("IssuedDate").startsWith(month))
                issues.add(issue);
        }
        issues.sort(Comparator.comparing(i -> i.get("IssuedDate")));
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> issue : issues) {
            Map<String, String> row = SchoolServer.pick(s.find("books", "BookID", issue.get("BookID")), "TitleBook=BookName");
            row.putAll(SchoolServer.pick(issue, "IssuedDate", "ReceivedDate", "FineAmount", "Description"));
            out.add(row);
        }
        return SchoolServer.dataSet(out);
    }

    /** -10: the school's books whose name holds BookName, with copies out now; 3: when the book's copies out are due back. */
    private static String getBook(SchoolServer s, Map<String, String> p) {
        String type = p.getOrDefault("GetType", "");
        List<Map<String, String>> out = new ArrayList<>();
        if (type.equals("-10")) {
            String name = p.getOrDefault("BookName", "").toLowerCase();
            for (Map<String, String> book : s.rows("books")) {
                if (!book.get("SchoolID").equals(p.get("schoolid")) || !book.get("BookName").toLowerCase().contains(name)) continue;
                int issued = 0;
                for (Map<String, String> issue : s.rows("bookissues")) {
                    if (issue.get("BookID").equals(book.get("BookID")) && issue.get("ReceivedDate").isEmpty()) issued++;
                }
                Map<String, String> row = SchoolServer.pick(book, "BookID", "BookName", "TotalBooks");
                row.put("Issued", String.valueOf(issued));
                row.put("Available", String.valueOf(Integer.parseInt(book.get("TotalBooks")) - issued));
                out.add(row);
            }
        } else if (type.equals("3")) {
            Map<String, Integer> due = new TreeMap<>();
            for (Map<String, String> issue : s.rows("bookissues")) {
                if (issue.get("BookID").equals(p.get("bookID")) && issue.get("ReceivedDate").isEmpty())
                    due.merge(issue.get("DueDate"), 1, Integer::sum);
            }
            for (Map.Entry<String, Integer> date : due.entrySet()) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("ReceiveDate", date.getKey());
                row.put("qty", String.valueOf(date.getValue()));
                out.add(row);
            }
        }
        return SchoolServer.dataSet(out);
    }

    /** GET file/reportCard/?Params=reportcard~…: the student's (StudentID) marks in the term (termid), as a page. */
    private static void reportCard(SchoolServer s, HttpExchange ex) throws IOException {
        Map<String, String> keys = SchoolServer.keys(SchoolServer.params(ex));
        String page;
        synchronized (s) {
            page = reportCardPage(s, keys.getOrDefault("StudentID", ""), keys.getOrDefault("termid", ""));
        }
        SchoolServer.send(ex, page == null ? 404 : 200, (page == null ? "No such student or term." : page).getBytes(StandardCharsets.UTF_8));
    }

    private static String reportCardPage(SchoolServer s, String studentId, String termId) {
        Map<String, String> student = s.find("users", "UserID", studentId);
        Map<String, String> term = s.find("terms", "TermID", termId);
        if (student == null || term == null) return null;
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Report Card</title></head><body>");
        html.append("<h1>").append(SchoolServer.escape(s.school().get("SchoolName"))).append("</h1>");
        html.append("<h2>Report Card: ").append(SchoolServer.escape(term.get("TermName"))).append("</h2>");
        html.append("<p>").append(SchoolServer.escape(student.get("Name"))).append(", ")
                .append(SchoolServer.escape(s.find("classes", "ClassID", student.get("ClassID")).get("ClassName"))).append(", Roll No. ").append(student.get("RollNo")).append("</p>");
        html.append("<table border=\"1\"><tr><th>Subject</th><th>Max Marks</th><th>Marks</th></tr>");
        int max = 0, total = 0;
        for (Map<String, String> mark : s.rows("marks")) {
            if (!mark.get("StudentID").equals(studentId) || !mark.get("TermID").equals(termId)) continue;
            html.append("<tr><td>").append(SchoolServer.escape(mark.get("Subject"))).append("</td><td>").append(mark.get("MaxMarks"))
                    .append("</td><td>").append(mark.get("Marks")).append("</td></tr>");
            max += Integer.parseInt(mark.get("MaxMarks"));
            total += Integer.parseInt(mark.get("Marks"));
        }
        html.append("<tr><th>Total</th><th>").append(max).append("</th><th>").append(total).append("</th></tr></table>");
        return html.append("</body></html>").toString();
    }
}
