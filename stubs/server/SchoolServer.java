/*
 * Stand-in for the school's server, for runs and tests only: a small HTTP server on 127.0.0.1 that
 * answers the calls the student portal app makes. Its data is loaded from stubs/data.json and kept
 * in memory; writes change that memory, and every answer is computed from it.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=server.SchoolServer -Dexec.classpathScope=test
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolServer {
    /** The data, public so that tests can read what the app wrote. */
    public final JSONObject data;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private HttpServer http;

    public SchoolServer(Path file) throws Exception {
        data = new JSONObject(Files.readString(file));
    }

    public static void main(String[] args) throws Exception {
        int port = new SchoolServer(Path.of(args.length > 1 ? args[1] : "stubs/data.json"))
                .start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor de prueba en http://127.0.0.1:" + port);
    }

    /** Port 0 takes a free port; the port taken is returned. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() { http.stop(0); }

    /** An answer with a 4xx status and {error: message}. */
    private static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object answer = route(exchange);
            if (answer instanceof byte[] pdf) {
                body = pdf;
                type = "application/pdf";
            } else body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Refusal refusal) {
            status = refusal.status;
            body = error(refusal.getMessage());
        } catch (Exception error) {
            status = 500;
            body = error("Error interno: " + error);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private Object route(HttpExchange exchange) throws Exception {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] item = pair.split("=", 2);
            query.put(item[0], URLDecoder.decode(item.length > 1 ? item[1] : "", StandardCharsets.UTF_8));
        }
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (route.equals("POST /api/native/login")) return login(new JSONObject(text));
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                .replaceFirst("^Bearer ", "");
        JSONObject account = sessions.get(token);
        if (account == null) throw new Refusal(401, "Tu sesión expiró. Ingresa de nuevo.");
        switch (route) {
            case "POST /api/native/logout": sessions.remove(token); return ok();
            case "GET /api/native/student": return student(account);
            case "GET /api/native/student/options": return options(account);
            case "GET /api/native/student/academics": return academics(account);
            case "GET /api/native/telegram": return telegram(account);
            case "GET /api/student-portal/profile-source":
                JSONObject source = first("previousRecords", "nationalId", query.get("nationalId"));
                return new JSONObject().put("source", source == null ? JSONObject.NULL : source);
            case "POST /api/student-portal/registration": return register(account, new JSONObject(text));
            case "POST /api/student-portal/enrollments":
                return enroll(account, exchange.getRequestHeaders().getFirst("Content-Type"), bytes);
            case "PUT /api/student-portal/enrollments": return editEnrollment(account, new JSONObject(text));
            case "GET /api/vision-school/enrollments/pdf": return enrollmentPdf(account, query.get("id"));
            case "GET /api/vision-school/certificates/pdf": return certificatePdf(account, query.get("id"));
            case "GET /api/student-portal/credential/pdf": return credentialPdf(account);
            default: throw new Refusal(404, "Ruta desconocida: " + route);
        }
    }

    private JSONObject login(JSONObject body) throws Exception {
        JSONObject account = first("accounts", "username", body.optString("username"));
        if (account == null || !account.optString("password").equals(body.optString("password")))
            throw new Refusal(401, "Usuario o contraseña incorrectos.");
        if (!"student".equals(body.optString("app")))
            throw new Refusal(403, "Esta cuenta no tiene acceso a esta aplicación.");
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return new JSONObject().put("token", token);
    }

    private JSONObject student(JSONObject account) throws Exception {
        JSONObject student = new JSONObject(account.getJSONObject("student").toString());
        student.put("churchName", name("iglesia", student.optString("churchCode")))
                .put("peaceHouseName", name("casa-paz", student.optString("peaceHouseCode")));
        JSONArray enrollments = new JSONArray();
        for (JSONObject enrollment : where("enrollments", "accountId", account.get("id"))) {
            JSONObject course = first("courses", "id", enrollment.get("courseId"));
            enrollments.put(copy(course, copy(enrollment, new JSONObject(), "id", "academicPeriod", "status"),
                    "schoolCode", "schoolName", "courseCode", "moduleName", "levelName"));
        }
        return new JSONObject().put("student", student).put("enrollments", enrollments)
                .put("registrationComplete", account.optBoolean("registrationComplete"));
    }

    /** All codes, and the courses of the student's church. */
    private JSONObject options(JSONObject account) throws Exception {
        JSONArray courses = new JSONArray();
        for (JSONObject course : where("courses", "churchCode", church(account)))
            courses.put(copy(course, new JSONObject(), "id", "schoolId", "schoolCode", "schoolName",
                    "courseCode", "moduleName", "levelName"));
        return new JSONObject().put("codes", data.getJSONArray("codes")).put("courses", courses);
    }

    private JSONObject register(JSONObject account, JSONObject form) throws Exception {
        if (!form.optBoolean("termsAccepted"))
            throw new Refusal(400, "Debes aceptar los términos y la privacidad.");
        if (form.optString("nationalId").isEmpty() || form.optString("fullName").isEmpty())
            throw new Refusal(400, "La cédula y el nombre son obligatorios.");
        if (name("iglesia", form.optString("churchCode")).isEmpty())
            throw new Refusal(400, "Selecciona una iglesia válida.");
        boolean later = form.optBoolean("peaceHouseLater");
        if (!later && name("casa-paz", form.optString("peaceHouseCode")).isEmpty())
            throw new Refusal(400, "Selecciona tu Casa de Paz o indica que la registrarás después.");
        JSONObject student = copy(form, account.getJSONObject("student"), "nationalId", "fullName",
                "phone", "address", "churchCode", "peaceHouseLeaderName")
                .put("peaceHouseCode", later ? "" : form.optString("peaceHouseCode"))
                .put("peaceHouseLater", later ? 1 : 0);
        if (student.optString("status").isEmpty()) student.put("status", "pending");
        account.put("registrationComplete", true);
        return ok();
    }

    private JSONObject enroll(JSONObject account, String type, byte[] body) throws Exception {
        if (!"approved".equals(account.getJSONObject("student").optString("status")))
            throw new Refusal(403, "Tu registro aún no está aprobado.");
        Map<String, byte[]> parts = multipart(type, body);
        JSONObject course = churchCourse(account, new String(parts.getOrDefault("courseId", new byte[0]),
                StandardCharsets.UTF_8));
        String period = period(new String(parts.getOrDefault("academicPeriod", new byte[0]),
                StandardCharsets.UTF_8));
        byte[] photo = parts.get("photo");
        if (photo == null || photo.length < 3 || (photo[0] & 0xff) != 0xFF || (photo[1] & 0xff) != 0xD8)
            throw new Refusal(400, "La foto debe ser una imagen JPEG.");
        int id = 1;
        for (JSONObject row : where("enrollments", null, null)) id = Math.max(id, row.optInt("id") + 1);
        data.getJSONArray("enrollments").put(new JSONObject().put("id", id)
                .put("accountId", account.get("id")).put("courseId", course.get("id"))
                .put("academicPeriod", period).put("status", "pending").put("academicStatus", "Cursando")
                .put("photo", Base64.getEncoder().encodeToString(photo)));
        return new JSONObject().put("id", id);
    }

    private JSONObject editEnrollment(JSONObject account, JSONObject body) throws Exception {
        JSONObject enrollment = owned(first("enrollments", "id", body.optInt("id")), account);
        JSONObject course = churchCourse(account, body.optString("courseId"));
        enrollment.put("courseId", course.get("id")).put("academicPeriod", period(body.optString("academicPeriod")));
        return ok();
    }

    private JSONObject academics(JSONObject account) throws Exception {
        JSONArray courses = new JSONArray();
        JSONArray groups = new JSONArray();
        for (JSONObject enrollment : where("enrollments", "accountId", account.get("id"))) {
            if (!"approved".equals(enrollment.optString("status"))) continue;
            JSONObject course = first("courses", "id", enrollment.get("courseId"));
            JSONArray subjects = new JSONArray();
            int attended = 0;
            int scheduled = 0;
            JSONArray list = course.getJSONArray("subjects");
            List<JSONObject> lessons = where("classes", "courseId", course.get("id"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject subject = list.getJSONObject(i);
                JSONArray classes = new JSONArray();
                int present = 0;
                for (JSONObject lesson : lessons) {
                    if (!lesson.optString("subjectCode").equals(subject.optString("subjectCode"))) continue;
                    JSONObject mark = null;
                    for (JSONObject row : where("attendance", "classId", lesson.get("id")))
                        if (row.opt("accountId").equals(account.get("id"))) mark = row;
                    if (mark != null) present++;
                    classes.put(new JSONObject().put("classDate", lesson.get("classDate"))
                            .put("attended", mark != null)
                            .put("attendanceAt", mark == null ? null : mark.get("attendanceAt")));
                }
                subjects.put(copy(subject, new JSONObject(), "subjectCode", "subjectName")
                        .put("attended", present).put("scheduled", classes.length())
                        .put("percentage", percent(present, classes.length())).put("classes", classes));
                attended += present;
                scheduled += classes.length();
            }
            courses.put(copy(course, copy(enrollment, new JSONObject(), "academicPeriod", "academicStatus"),
                    "courseCode", "moduleName", "levelName", "classroomCode", "teacherFullName")
                    .put("percentage", percent(attended, scheduled)).put("subjects", subjects));
            groups.put(copy(course, new JSONObject().put("academicPeriod", enrollment.get("academicPeriod")),
                    "courseCode", "moduleName", "levelName", "invitationUrl"));
        }
        JSONArray certificates = new JSONArray();
        for (JSONObject certificate : where("certificates", "accountId", account.get("id")))
            certificates.put(copy(first("courses", "id", certificate.get("courseId")),
                    copy(certificate, new JSONObject(), "id", "code", "academicPeriod", "issuedAt"),
                    "moduleName", "levelName"));
        JSONObject credential = first("credentials", "accountId", account.get("id"));
        JSONObject student = account.getJSONObject("student");
        return new JSONObject().put("courses", courses).put("certificates", certificates).put("groups", groups)
                .put("credential", credential == null ? JSONObject.NULL
                        : copy(student, copy(credential, new JSONObject(), "active", "photoAvailable"),
                        "fullName", "nationalId").put("churchName", name("iglesia", church(account))));
    }

    private JSONObject telegram(JSONObject account) throws Exception {
        JSONObject telegram = account.getJSONObject("telegram");
        return copy(telegram, new JSONObject(), "connected", "username")
                .put("link", "https://t.me/educore_avisos_bot?start=" + telegram.getString("code"));
    }

    private byte[] enrollmentPdf(JSONObject account, String id) throws Exception {
        JSONObject enrollment = owned(first("enrollments", "id", id), account);
        JSONObject course = first("courses", "id", enrollment.get("courseId"));
        JSONObject student = account.getJSONObject("student");
        return pdf("Planilla de inscripción", "Alumno: " + student.optString("fullName"),
                "Cédula: " + student.optString("nationalId"), "Escuela: " + course.optString("schoolName"),
                "Curso: " + course.optString("courseCode") + " · " + course.optString("moduleName")
                        + " / " + course.optString("levelName"),
                "Período: " + enrollment.optString("academicPeriod"), "Estado: " + enrollment.optString("status"));
    }

    private byte[] certificatePdf(JSONObject account, String id) throws Exception {
        JSONObject certificate = owned(first("certificates", "id", id), account);
        JSONObject course = first("courses", "id", certificate.get("courseId"));
        JSONObject student = account.getJSONObject("student");
        return pdf("Certificado " + certificate.optString("code"), "Otorgado a: " + student.optString("fullName"),
                "Cédula: " + student.optString("nationalId"),
                "Módulo: " + course.optString("moduleName") + " · " + course.optString("levelName"),
                "Período: " + certificate.optString("academicPeriod"), "Emitido: " + certificate.optString("issuedAt"));
    }

    private byte[] credentialPdf(JSONObject account) throws Exception {
        JSONObject credential = first("credentials", "accountId", account.get("id"));
        if (credential == null || credential.optInt("active") != 1)
            throw new Refusal(404, "No tienes una credencial activa.");
        JSONObject student = account.getJSONObject("student");
        return pdf("Credencial de alumno", "Nombre: " + student.optString("fullName"),
                "Cédula: " + student.optString("nationalId"), "Iglesia: " + name("iglesia", church(account)));
    }

    private static byte[] pdf(String title, String... lines) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 18);
                text.newLineAtOffset(60, 760);
                text.showText(title);
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                for (String line : lines) {
                    text.newLineAtOffset(0, -24);
                    text.showText(line);
                }
                text.endText();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            document.save(output);
            return output.toByteArray();
        }
    }

    /** The parts of a multipart/form-data body by name; bytes are kept as sent. */
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary="))
            throw new Refusal(400, "Se esperaba multipart/form-data.");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split || !part.endsWith("\r\n")) continue;
            parts.put(name.group(1), part.substring(split + 4, part.length() - 2)
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private JSONObject churchCourse(JSONObject account, String id) throws Exception {
        JSONObject course = first("courses", "id", id);
        if (course == null || !course.optString("churchCode").equals(church(account)))
            throw new Refusal(400, "El curso no está disponible para tu iglesia.");
        return course;
    }

    private static String period(String value) {
        if (value.trim().isEmpty()) throw new Refusal(400, "Indica el período escolar.");
        return value.trim();
    }

    private static JSONObject owned(JSONObject row, JSONObject account) throws Exception {
        if (row == null || !row.opt("accountId").equals(account.get("id")))
            throw new Refusal(404, "No encontrado.");
        return row;
    }

    private static String church(JSONObject account) throws Exception {
        return account.getJSONObject("student").optString("churchCode");
    }

    /** The name of a code of the given type, or "" for an unknown code. */
    private String name(String type, String code) throws Exception {
        for (JSONObject row : where("codes", "code", code))
            if (type.equals(row.optString("type"))) return row.optString("name");
        return "";
    }

    /** The rows of a table whose key equals the value as text; a null key takes every row. */
    private List<JSONObject> where(String table, String key, Object value) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = data.getJSONArray(table);
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (key == null || String.valueOf(value).equals(row.optString(key))) rows.add(row);
        }
        return rows;
    }

    private JSONObject first(String table, String key, Object value) throws Exception {
        List<JSONObject> rows = where(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static JSONObject copy(JSONObject from, JSONObject to, String... keys) throws Exception {
        for (String key : keys) to.put(key, from.opt(key));
        return to;
    }

    private static int percent(int part, int whole) {
        return whole == 0 ? 0 : Math.round(100f * part / whole);
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }
}
