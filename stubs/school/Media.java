/*
 * Part of the school server stand-in (see SchoolServer): Photo gallery and learning material (getfolder, galerilst, image, gfcvlist, getFixSubCou, getcategoryitem, getlearningarea).
 */
package school;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Media {

    static void install(SchoolServer s) {
        s.commands.put("getfolder", p -> SchoolServer.dataSet(s.select("gallery_folders", "SchoolID", p.get("schoolid"), "FolderID", "FolderName", "Image")));
        s.commands.put("galerilst", p -> SchoolServer.dataSet(s.select("gallery_photos", "FolderID", p.get("FolderID"), "ImgName", "imgDesc", "ImgURL")));
        s.commands.put("gfcvlist", p -> {
            List<Map<String, String>> subjects = new ArrayList<>();
            for (Map<String, String> subject : s.rows("tutorial_subjects")) subjects.add(SchoolServer.pick(subject, "FixCourseVideoID", "CourseName"));
            return SchoolServer.dataSet(subjects);
        });
        s.commands.put("getFixSubCou", p -> {
            List<Map<String, String>> list = new ArrayList<>();
            if ("-10".equals(p.get("GetType"))) {
                list = s.select("tutorial_subsubjects", "SubjectID", p.get("SubjectID"), "FixSubCourseID", "SubCourseName");
            } else if ("-11".equals(p.get("GetType"))) {
                for (Map<String, String> video : s.rows("tutorial_videos")) {
                    if (video.get("FixSubCourseID").equals(p.get("FixSubCourseID"))) {
                        Map<String, String> row = SchoolServer.pick(video, "SubCourseName=Title");
                        row.put("URL", "https://youtu.be/" + video.get("YouTubeID"));
                        list.add(row);
                    }
                }
            }
            return SchoolServer.dataSet(list);
        });
        s.commands.put("getcategoryitem", p -> SchoolServer.dataSet(s.select("learning_categories", "SchoolID", p.get("SchoolID"), "CategoryID", "CategoryName")));
        s.commands.put("getlearningarea", p -> {
            List<Map<String, String>> items = new ArrayList<>();
            for (Map<String, String> item : s.rows("learning_items")) {
                if (item.get("CategoryID").equals(p.get("CategoryID")) && item.get("Type_").equals(p.get("Type_"))
                        && item.get("ClassID").equals(p.get("PageNo"))) {
                    Map<String, String> row = SchoolServer.pick(item, "Name");
                    row.put("CategoryName", s.find("learning_categories", "CategoryID", item.get("CategoryID")).get("CategoryName"));
                    row.put("TypeName", s.find("learning_types", "Type_", item.get("Type_")).get("TypeName"));
                    row.put("UserName", s.find("users", "UserID", item.get("PostedBy")).get("Name"));
                    row.putAll(SchoolServer.pick(item, "URL", "Date", "Type_"));
                    items.add(row);
                }
            }
            return SchoolServer.dataSet(items);
        });
        // GET {ImgUrlEditing}?Params=<image name>&w=<width> or &h=<height>: the stored image scaled to it, as PNG.
        s.http.createContext("/image", ex -> {
            Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            byte[] stored = s.files.get(q.getOrDefault("Params", ""));
            BufferedImage image = stored == null ? null : ImageIO.read(new ByteArrayInputStream(stored));
            if (image == null) {
                SchoolServer.send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Not image/png: the app reads it with URL.getContent(), which on a JDK (unlike Android) turns image types into an ImageProducer.
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            SchoolServer.send(ex, 200, png(scale(image, number(q.get("w")), number(q.get("h")))));
        });
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The image at that width (or, with no width, that height), keeping its proportions; as it is with neither. */
    private static BufferedImage scale(BufferedImage image, int w, int h) {
        if (w > 0) h = Math.max(1, Math.round((float) image.getHeight() * w / image.getWidth()));
        else if (h > 0) w = Math.max(1, Math.round((float) image.getWidth() * h / image.getHeight()));
        else return image;
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(image, 0, 0, w, h, null);
        return scaled;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
