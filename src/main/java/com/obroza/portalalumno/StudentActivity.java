/*
 * Drives the student screens on top of NativeActivity. Home fetches the student record and shows
 * one of three menus: incomplete registration, pending approval, or the full portal. The profile
 * and enrollment forms first load a cached options payload. They fill spinners whose labels read
 * "code · name" and recover the code from that label on submit. The academic views share one
 * cached payload that is fetched on demand and rendered by section key. Successful writes clear
 * the related caches before returning home, and a picked photo is held as JPEG bytes until the
 * enrollment submit reads it.
 */
package com.obroza.portalalumno;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.obroza.nativecore.NativeActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudentActivity extends NativeActivity {
    /**
     * Request code that links choosePhoto's startActivityForResult to onActivityResult; results
     * with any other code go only to super.
     */
    private static final int PHOTO_REQUEST = 0x1020;
    /**
     * Whole response of the student endpoint, not just its "student" child; profile and enrollment
     * read that child and go home when it is missing.
     */
    private JSONObject studentRecord;

    /**
     * Cached options payload holding "codes" and "courses"; filled by loadOptions and set to null
     * after a registration save so the next form refetches it.
     */
    private JSONObject options;
    /**
     * Cached academics payload; null means openAcademics fetches it again. It is cleared after
     * enrollment writes and by the "Actualizar datos" button.
     */
    private JSONObject academics;
    /**
     * JPEG bytes of the picked photo; required for a new enrollment. It is reset when a blank form
     * opens, after a successful submit, and when a pick fails.
     */
    private byte[] enrollmentPhoto;
    @Override protected String appId() { return "student"; }
    @Override protected String appTitle() { return "EDUCORE Alumno"; }

    /**
     * Replaces the screen with a loading card, then passes the parsed response to renderHome,
     * which rebuilds the screen.
     */
    @Override protected void showHome() {
        clearScreen("Escuela de la Visión");
        card("Cargando", "Consultando tu información…");
        api("GET", "/api/native/student", null, "", this::renderHome);
    }

    /**
     * Returns the trimmed value, or the fallback when source is null, the key is absent or JSON
     * null, the value is blank, or it is the text "null" in any case; for example {"phone":" NULL
     * "} with fallback "Pendiente" gives "Pendiente".
     */
    private String displayValue(JSONObject source, String key, String fallback) {
        String value = source == null || source.isNull(key)
                ? ""
                : source.optString(key).trim();
        return value.isEmpty() || "null".equalsIgnoreCase(value)
                ? fallback
                : value;
    }

    /**
     * optString yields "" for an absent key, so a missing status shows "Sin registrar". Codes
     * outside the four known ones are shown as they arrive.
     */
    private String statusLabel(String status) {
        return switch (status) {
            case "approved" -> "Aprobado";
            case "pending" -> "Pendiente";
            case "rejected" -> "Rechazado";
            case "blocked" -> "Bloqueado";
            default -> status == null || status.isEmpty() ? "Sin registrar" : status;
        };
    }

    /**
     * Returns without redrawing when the response lacks "student", which leaves the loading card
     * on screen. Otherwise it keeps the whole response for the forms and applies the gates in
     * order.
     */
    private void renderHome(JSONObject response) {
        JSONObject student = response.optJSONObject("student");
        if (student == null) return;
        studentRecord = response;
        clearScreen("Hola, " + displayValue(student, "fullName", "alumno"));
        card("Mi registro · " + statusLabel(student.optString("status")),
                "Iglesia: " + displayValue(student, "churchName", "Pendiente")
                + "\nCédula: " + displayValue(student, "nationalId", "Pendiente")
                + "\nTeléfono: " + displayValue(student, "phone", "Pendiente")
                + "\nCasa de Paz: " + displayValue(student, "peaceHouseName", "Pendiente"));

        // The registration gate comes before the approval gate. An incomplete student gets only
        // profile, refresh, Telegram, web portal and sign-out.
        if (!response.optBoolean("registrationComplete")) {
            card("Registro incompleto", "Debes completar tus datos y aceptar los términos antes de usar el portal.");
            button("Completar mi registro", view -> openProfile());
            button("Actualizar", view -> showHome());
            button("Telegram", view -> showTelegramConnection());
            menuButton("Abrir Portal del Alumno en la web",
                    view -> openWebPage("/portal-alumno"));
            button("Cerrar sesión", view -> signOut());
            return;
        }
        // A complete but unapproved registration gets the same limited menu. renderEnrollment
        // repeats the approval check, so these options stay closed even if it is reached another
        // way.
        if (!"approved".equals(student.optString("status"))) {
            card("Aprobación pendiente", "Tus opciones académicas se habilitarán cuando aprueben tu registro.");
            button("Revisar mis datos", view -> openProfile());
            button("Actualizar", view -> showHome());
            button("Telegram", view -> showTelegramConnection());
            menuButton("Abrir Portal del Alumno en la web",
                    view -> openWebPage("/portal-alumno"));
            button("Cerrar sesión", view -> signOut());
            return;
        }
        JSONArray enrollments = response.optJSONArray("enrollments");
        section("Mis inscripciones");
        if (enrollments == null || enrollments.length() == 0) {
            card("Sin inscripciones", "Todavía no hay un curso registrado en tu cuenta.");
        } else {
            for (int i = 0; i < enrollments.length(); i++) {
                JSONObject e = enrollments.optJSONObject(i);
                if (e != null) {
                    card(e.optString("courseCode") + " · " + e.optString("moduleName"),
                            "Escuela: " + e.optString("schoolName") + "\nNivel: "
                            + e.optString("levelName") + "\nPeríodo: "
                            + e.optString("academicPeriod") + "\nEstado: "
                            + statusLabel(e.optString("status")));
                    // Copied into a local so each button's lambda keeps its own row's id; optInt
                    // gives 0 when "id" is absent.
                    int id = e.optInt("id");
                    button("Guardar planilla de inscripción "
                            + e.optString("courseCode"),
                            view -> savePdf("/api/vision-school/enrollments/pdf?id="
                                    + id, "inscripcion-educore-" + id + ".pdf"));
                }
            }
        }
        section("Estudios y gestiones");
        menuButton("Mi perfil", view -> openProfile());
        menuButton("Nueva inscripción", view -> openEnrollment(null));
        // A second pass over the same array adds one edit entry per enrollment. Each lambda
        // captures that iteration's object and opens the form prefilled from it.
        if (enrollments != null) {
            for (int i = 0; i < enrollments.length(); i++) {
                JSONObject e = enrollments.optJSONObject(i);
                if (e != null) {
                    menuButton("Editar " + e.optString("courseCode") + " · "
                            + e.optString("academicPeriod"),
                            view -> openEnrollment(e));
                }
            }
        }
        menuButton("Cursos y progreso", view -> openAcademics("courses"));
        menuButton("Historial de asistencia", view -> openAcademics("attendance"));
        menuButton("Certificados", view -> openAcademics("certificates"));
        menuButton("Mi credencial", view -> openAcademics("credential"));
        section("Comunicación");
        menuButton("Grupos de WhatsApp", view -> openAcademics("groups"));
        menuButton("Conectar Telegram", view -> showTelegramConnection());
        menuButton("Abrir Portal del Alumno en la web", view -> openWebPage("/portal-alumno"));
        button("Actualizar", view -> showHome());
        button("Cerrar sesión", view -> signOut());
    }

    /**
     * Calls done at once with the cached options. Otherwise it shows a loading title, fetches, and
     * stores the result before calling done, so callers may read the options field instead of the
     * argument.
     */
    private void loadOptions(Consumer<JSONObject> done) {
        if (options != null) { done.accept(options); return; }
        clearScreen("Consultando opciones disponibles…");
        api("GET", "/api/native/student/options", null, "", r -> {
            options = r;
            done.accept(r);
        });
    }

    /**
     * Adds a bold label to content and returns a single-line field. Null or the literal "null"
     * becomes an empty field rather than showing that text.
     */
    private EditText field(String label, String value) {
        content.addView(text(label, 15, INK, true));
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setText(value == null || "null".equalsIgnoreCase(value) ? "" : value);
        styleField(edit);
        return edit;
    }

    /**
     * Position 0 is always a placeholder; each non-null entry becomes "code · label". The entry
     * whose code equals selected, ignoring case, is preselected, else the placeholder; for example
     * values [{code:"A1",name:"Centro"}] with selected "a1" select index 1.
     */
    private Spinner picker(String label, JSONArray values, String selected,
                           String codeKey, String labelKey) {
        content.addView(text(label, 15, INK, true));
        ArrayList<String> labels = new ArrayList<>();
        labels.add("Selecciona una opción");
        int selectedIndex = 0;
        if (values != null) for (int i = 0; i < values.length(); i++) {
            JSONObject o = values.optJSONObject(i);
            if (o == null) continue;
            String code = o.optString(codeKey);
            labels.add(code + " · " + o.optString(labelKey));
            // If several entries share a code, the last match wins.
            if (code.equalsIgnoreCase(selected)) selectedIndex = labels.size() - 1;
        }
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(selectedIndex);
        stylePicker(spinner);
        return spinner;
    }

    /**
     * Cuts the label at the first " · " to get the code back, so "A1 · Centro" gives "A1". The
     * placeholder, no selection (-1) or a label without the separator gives "".
     */
    private String pickedCode(Spinner spinner) {
        if (spinner.getSelectedItemPosition() <= 0) return "";
        String label = String.valueOf(spinner.getSelectedItem());
        int separator = label.indexOf(" · ");
        return separator < 0 ? "" : label.substring(0, separator);
    }

    /**
     * Starts at 1 to skip the placeholder. It matches the code plus separator as a prefix, so "A1"
     * does not select "A10 · …". An empty or unknown code leaves the selection as it is.
     */
    private void selectCode(Spinner spinner, String code) {
        if (code == null || code.isEmpty()) return;
        for (int i = 1; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i))
                    .startsWith(code + " · ")) {
                spinner.setSelection(i); return;
            }
        }
    }

    /**
     * Keeps the entries of options.codes whose "type" equals the given type, in their original
     * order. options must already be loaded, which loadOptions ensures for its callers.
     */
    private JSONArray codes(String type) {
        JSONArray filtered = new JSONArray();
        JSONArray source = options.optJSONArray("codes");
        if (source != null) for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null && type.equals(item.optString("type"))) filtered.put(item);
        }
        return filtered;
    }

    /**
     * The loaded object is ignored because renderProfile reads the options field through codes.
     */
    private void openProfile() {
        loadOptions(response -> renderProfile());
    }

    private void renderProfile() {
        JSONObject student = studentRecord == null ? null
                : studentRecord.optJSONObject("student");
        // After an enrollment change studentRecord is null, so the form cannot be built and home
        // is reloaded instead.
        if (student == null) {
            showHome();
            return;
        }
        clearScreen("Registro y actualización del alumno");
        EditText national = field("Cédula", student.optString("nationalId"));
        EditText fullName = field("Nombre y apellido",
                student.optString("fullName"));
        EditText phone = field("Teléfono, con código de país",
                student.optString("phone"));
        EditText address = field("Dirección", student.optString("address"));
        Spinner church = picker("Iglesia", codes("iglesia"),
                student.optString("churchCode"), "code", "name");
        Spinner house = picker("Casa de Paz", codes("casa-paz"),
                student.optString("peaceHouseCode"), "code", "name");
        CheckBox later = new CheckBox(this);
        later.setText("Registraré mi Casa de Paz después");
        // The checkbox is set before the listener is attached, so that first change does not fire
        // it; the explicit setEnabled below keeps the house picker in step.
        later.setChecked(student.optInt("peaceHouseLater") == 1);
        later.setOnCheckedChangeListener((view, checked) ->
                house.setEnabled(!checked));
        house.setEnabled(!later.isChecked());
        content.addView(later);
        EditText leader = field("Nombre de mi líder de Casa de Paz",
                student.optString("peaceHouseLeaderName"));
        // Looks up an earlier record by national id; values shorter than four characters are
        // refused locally. The id is URL-encoded because it travels as a query parameter.
        button("Buscar mis datos por cédula", view -> {
            String value = national.getText().toString().trim();
            if (value.length() < 4) {
                card("Cédula inválida", "Escribe una cédula válida.");
                return;
            }
            try {
                api("GET", "/api/student-portal/profile-source?nationalId="
                        + URLEncoder.encode(value, "UTF-8"), null, "",
                        response -> {
                    JSONObject source = response.optJSONObject("source");
                    if (source == null) {
                        card("Sin registro anterior",
                                "Puedes completar tus datos manualmente.");
                        return;
                    }
                    // Overwrites the visible fields with the found record. The church and house
                    // pickers change only if the code appears in their lists.
                    national.setText(source.optString("nationalId"));
                    fullName.setText(source.optString("fullName"));
                    phone.setText(source.optString("phone"));
                    address.setText(source.optString("address"));
                    selectCode(church, source.optString("churchCode"));
                    selectCode(house, source.optString("peaceHouseCode"));
                    // An empty house code checks "later", and through the listener that disables
                    // the house picker.
                    later.setChecked(source.optString("peaceHouseCode").isEmpty());
                    card("Datos encontrados",
                            "Revisa y completa la información antes de guardar.");
                });
            } catch (Exception error) { card("Aviso", error.getMessage()); }
        });
        CheckBox accepted = new CheckBox(this);
        accepted.setText("Acepto los términos y la privacidad de EDUCORE");
        content.addView(accepted);
        button("Leer términos", view -> openLegal("/terminos"));
        button("Leer privacidad", view -> openLegal("/privacidad"));
        // Refuses to post until terms are accepted. Unselected pickers send "" via pickedCode, and
        // the trimmed text fields are sent as typed.
        button("Guardar mi registro", view -> {
            if (!accepted.isChecked()) {
                card("Falta aceptación", "Lee y acepta los términos y la privacidad.");
                return;
            }
            try {
                api("POST", "/api/student-portal/registration", new JSONObject()
                        .put("nationalId", national.getText().toString().trim())
                        .put("fullName", fullName.getText().toString().trim())
                        .put("phone", phone.getText().toString().trim())
                        .put("address", address.getText().toString().trim())
                        .put("churchCode", pickedCode(church))
                        .put("peaceHouseCode", pickedCode(house))
                        .put("peaceHouseLater", later.isChecked())
                        .put("peaceHouseLeaderName",
                                leader.getText().toString().trim())
                        .put("termsAccepted", true), "", response -> {
                    // Options are dropped so the next form load refetches them, and home reloads
                    // the student record with the new registration state.
                    options = null;
                    showHome();
                });
            } catch (Exception error) { card("Aviso", error.getMessage()); }
        });
        button("Volver", view -> showHome());
    }
    /**
     * Hands the legal page to an external viewer through ACTION_VIEW.
     */
    private void openLegal(String path) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.educore.example" + path)));
    }

    /**
     * Opening a blank form discards any earlier photo; editing leaves the field alone because the
     * edit path never uses it.
     */
    private void openEnrollment(JSONObject edit) {
        if (edit == null) enrollmentPhoto = null;
        loadOptions(response -> renderEnrollment(edit));
    }

    private void renderEnrollment(JSONObject edit) {
        JSONObject student = studentRecord == null ? null
                : studentRecord.optJSONObject("student");
        // Only approved students reach the form; anyone else, or a missing cached record, is sent
        // home.
        if (student == null || !"approved".equals(student.optString("status"))) {
            showHome();
            return;
        }
        clearScreen(edit == null ? "Solicitar inscripción" : "Modificar inscripción");
        JSONArray courses = options.optJSONArray("courses");
        if (courses == null || courses.length() == 0) {
            card("Sin cursos", "No hay cursos activos para tu iglesia.");
            button("Volver", view -> showHome());
            return;
        }
        // Builds the school list from the courses, one row per distinct schoolId, with the first
        // occurrence winning. For example, courses with schoolIds 4, 4 and 7 give two schools.
        JSONArray schools = new JSONArray();
        HashSet<Integer> ids = new HashSet<>();
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.optJSONObject(i);
            if (course == null || !ids.add(course.optInt("schoolId"))) continue;
            JSONObject row = new JSONObject();
            try {
                row.put("id", course.optInt("schoolId"));
                row.put("code", course.optString("schoolCode"));
                row.put("name", course.optString("schoolName"));
                schools.put(row);
            } catch (Exception ignored) {}
        }
        String schoolCode = edit == null ? "" : edit.optString("schoolCode");
        String courseCode = edit == null ? "" : edit.optString("courseCode");
        Spinner school = picker("Escuela", schools, schoolCode, "code", "name");
        // The course picker starts with only its placeholder; the school listener fills it.
        Spinner course = picker("Curso", new JSONArray(), "", "courseCode", "moduleName");
        // Android reports the initial spinner selection once the view is laid out. In edit mode
        // this fills the courses for the preselected school and preselects the edited courseCode.
        // Each later school change rebuilds the list filtered by schoolCode.
        school.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                 int position, long id) {
                String picked = pickedCode(school);
                ArrayList<String> labels = new ArrayList<>();
                labels.add("Selecciona un curso");
                int selected = 0;
                for (int i = 0; i < courses.length(); i++) {
                    JSONObject item = courses.optJSONObject(i);
                    if (item == null || !picked.equals(item.optString("schoolCode"))) continue;
                    String code = item.optString("courseCode");
                    // The " / level" suffix comes after the separator, so pickedCode still returns
                    // just the course code.
                    labels.add(code + " · " + item.optString("moduleName")
                            + " / " + item.optString("levelName"));
                    if (code.equals(courseCode)) selected = labels.size() - 1;
                }
                course.setAdapter(new ArrayAdapter<>(StudentActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, labels));
                course.setSelection(selected);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // A new enrollment defaults to the current year as a string; an edit shows its stored
        // period.
        EditText period = field("Período escolar",
                edit == null ? currentVenezuelaYear()
                : edit.optString("academicPeriod"));
        // A photo is requested only for new enrollments; the PUT update carries none.
        if (edit == null) {
            card("Foto tipo carnet",
                    "Selecciona una imagen del teléfono. Se enviará como "
                    + "JPEG a tu inscripción.");
            button("Seleccionar fotografía", view -> choosePhoto());
        }
        // Finds the course by both school and course code, so equal course codes under different
        // schools stay distinct. Anything short of a full match, including placeholders, stops
        // with a message.
        button(edit == null ? "Enviar solicitud" : "Guardar cambios", view -> {
            String selectedSchool = pickedCode(school);
            String selectedCourse = pickedCode(course);
            JSONObject match = null;
            for (int i = 0; i < courses.length(); i++) {
                JSONObject item = courses.optJSONObject(i);
                if (item != null && item.optString("courseCode").equals(selectedCourse)
                        && item.optString("schoolCode").equals(selectedSchool)) {
                    match = item; break;
                }
            }
            if (match == null) {
                card("Falta información", "Selecciona una escuela y un curso de esa escuela.");
                return;
            }
            // The server receives the course's numeric id, not its code.
            int courseId = match.optInt("id");
            String academicPeriod = period.getText().toString().trim();
            if (edit == null) {
                if (enrollmentPhoto == null) {
                    card("Falta fotografía", "Selecciona tu foto tipo carnet antes de enviar.");
                    return;
                }
                // On success the photo and both caches are cleared, so home refetches the record
                // and academics reload on next use.
                enrollStudent(courseId, academicPeriod, enrollmentPhoto, response -> {
                    enrollmentPhoto = null;
                    studentRecord = null;
                    academics = null;
                    showHome();
                });
                return;
            }
            try {
                // Updates the existing enrollment by its id with the chosen course and period.
                api("PUT", "/api/student-portal/enrollments", new JSONObject()
                        .put("id", edit.optInt("id"))
                        .put("courseId", courseId)
                        .put("academicPeriod", academicPeriod), "", response -> {
                    studentRecord = null;
                    academics = null;
                    showHome();
                });
            } catch (Exception error) { card("Aviso", error.getMessage()); }
        });
        button("Volver", view -> showHome());
    }

    /**
     * Reads Calendar.YEAR in the America/Caracas zone, so the year follows that zone rather than
     * the device zone.
     */
    private String currentVenezuelaYear() {
        return String.valueOf(Calendar.getInstance(
                TimeZone.getTimeZone("America/Caracas"))
                .get(Calendar.YEAR));
    }

    /**
     * Any openable image may be picked; the result comes back to onActivityResult tagged with
     * PHOTO_REQUEST.
     */
    private void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PHOTO_REQUEST);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, cancelled picks and empty results leave the current photo untouched.
        if (requestCode != PHOTO_REQUEST || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            // The first pass reads only the dimensions, without allocating pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream stream = getContentResolver()
                    .openInputStream(uri)) {
                BitmapFactory.decodeStream(stream, null, bounds);
            }
            // Zero or negative bounds mean the stream was not a decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                throw new IllegalStateException("La imagen no se pudo leer");
            // Downsample by powers of two until the longest side fits in 1600 px.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Integer division example: 4000×3000 gives 4000 > 1600 and then 2000 > 1600, stopping
            // at 4 (1000). A 3201-pixel side stops at 2 because 3201/2 is 1600.
            while (Math.max(bounds.outWidth, bounds.outHeight)
                    / options.inSampleSize > 1600) options.inSampleSize *= 2;
            Bitmap bitmap;
            // The stream is opened again because the bounds pass consumed the first one.
            try (InputStream stream = getContentResolver()
                    .openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            }
            if (bitmap == null)
                throw new IllegalStateException("La imagen no se pudo leer");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Compresses at quality 85 into memory, then recycles the bitmap since only the bytes
            // are kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
            bitmap.recycle();
            // The limit is 5,242,880 bytes; exceeding it goes to the catch, which clears the
            // photo.
            if (output.size() > 5 * 1024 * 1024)
                throw new IllegalStateException("La foto excede 5 MB");
            enrollmentPhoto = output.toByteArray();
            card("Foto lista",
                    "La foto tipo carnet se adjuntará al enviar la solicitud.");
        } catch (Exception error) {
            // Any failure discards an earlier photo as well, so a rejected pick never leaves the
            // older image to be sent.
            enrollmentPhoto = null;
            card("Foto inválida", error.getMessage());
        }
    }

    /**
     * Reuses the cached payload when present. Otherwise it shows a loading title, fetches, caches,
     * and then renders the requested section.
     */
    private void openAcademics(String section) {
        if (academics != null) {
            renderAcademics(section);
            return;
        }
        clearScreen("Cargando tu información académica…");
        api("GET", "/api/native/student/academics", null, "", response -> {
            academics = response;
            renderAcademics(section);
        });
    }

    /**
     * An unknown section key goes home and returns before the refresh and back buttons are added
     * to the home screen.
     */
    private void renderAcademics(String section) {
        if (academics == null) return;
        switch (section) {
            case "courses" -> showCourses();
            case "attendance" -> showAttendance();
            case "certificates" -> showCertificates();
            case "credential" -> showCredential();
            case "groups" -> showGroups();
            default -> {
                showHome();
                return;
            }
        }
        // Drops the cache so openAcademics refetches and reopens the same section.
        button("Actualizar datos", view -> {
            academics = null;
            openAcademics(section);
        });
        button("Volver al inicio", view -> showHome());
    }

    /**
     * Shows one card per course, followed by one card per subject with attended/scheduled counts
     * and percentage. A course without "subjects" shows only its own card.
     */
    private void showCourses() {
        clearScreen("Mis cursos y progreso");
        JSONArray courses = academics.optJSONArray("courses");
        if (courses == null || courses.length() == 0) {
            card("Sin cursos", "Aún no tienes un curso aprobado.");
            return;
        }
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.optJSONObject(i);
            if (course == null) continue;
            card(course.optString("courseCode") + " · "
                            + course.optString("moduleName"),
                            "Escuela de la Visión · "
                                    + course.optString("levelName")
                                    + "\nPeríodo: "
                                    + course.optString("academicPeriod")
                                    + "\nAula: "
                                    + course.optString("classroomCode",
                                    "Por asignar")
                                    + "\nMaestro: "
                                    + course.optString("teacherFullName")
                                    + "\nEstado: "
                                    + course.optString("academicStatus")
                                    + "\nProgreso: "
                                    + course.optInt("percentage")
                                    + " %");
            JSONArray subjects = course.optJSONArray("subjects");
            if (subjects == null) continue;
            for (int s = 0; s < subjects.length(); s++) {
                JSONObject subject = subjects.optJSONObject(s);
                if (subject != null) card(subject.optString("subjectCode")
                                + " · " + subject.optString("subjectName"),
                                "Asistencias: " + subject.optInt("attended") + "/"
                                + subject.optInt("scheduled") + " · "
                                + subject.optInt("percentage") + " %");
            }
        }
    }

    /**
     * Walks course → subject → class and prints one card per class date. any records whether a
     * card was added, so the empty message appears only when nothing was found at any level.
     */
    private void showAttendance() {
        clearScreen("Historial de asistencia");
        JSONArray courses = academics.optJSONArray("courses");
        boolean any = false;
        if (courses != null) for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.optJSONObject(i);
            if (course == null) continue;
            JSONArray subjects = course.optJSONArray("subjects");
            if (subjects == null) continue;
            for (int s = 0; s < subjects.length(); s++) {
                JSONObject subject = subjects.optJSONObject(s);
                if (subject == null) continue;
                JSONArray classes = subject.optJSONArray("classes");
                if (classes == null) continue;
                for (int c = 0; c < classes.length(); c++) {
                    JSONObject row = classes.optJSONObject(c);
                    if (row == null) continue;
                    any = true;
                    // The registration time line is added only for attended classes.
                    card(row.optString("classDate") + " · "
                                    + subject.optString("subjectName"),
                                    course.optString("courseCode") + " · "
                                            + (row.optBoolean("attended")
                                            ? "Asistió" : "Inasistente")
                                            + (row.optBoolean("attended")
                                            ? "\nRegistrado: "
                                            + row.optString("attendanceAt") : ""));
                }
            }
        }
        if (!any) card("Sin clases", "Todavía no hay fechas de clase para mostrar.");
    }

    private void showCertificates() {
        clearScreen("Certificados obtenidos");
        JSONArray certificates = academics.optJSONArray("certificates");
        if (certificates == null || certificates.length() == 0) {
            card("Sin certificados", "Los certificados emitidos aparecerán aquí.");
            return;
        }
        for (int i = 0; i < certificates.length(); i++) {
            JSONObject certificate = certificates.optJSONObject(i);
            if (certificate == null) continue;
            // Captured per certificate so each save button requests its own PDF.
            int id = certificate.optInt("id");
            card(certificate.optString("code"),
                    certificate.optString("moduleName") + " · "
                            + certificate.optString("levelName")
                            + "\nPeríodo: "
                            + certificate.optString("academicPeriod")
                            + "\nEmitido: "
                            + certificate.optString("issuedAt"));
            button("Guardar certificado PDF", view -> savePdf(
                    "/api/vision-school/certificates/pdf?id=" + id,
                    "certificado-educore-" + id + ".pdf"));
        }
    }

    private void showCredential() {
        clearScreen("Mi credencial");
        JSONObject credential = academics.optJSONObject("credential");
        if (credential == null) {
            card("Credencial pendiente", "Todavía no han generado tu carnet.");
            return;
        }
        card(credential.optString("fullName"),
                "Cédula: " + credential.optString("nationalId")
                        + "\nIglesia: "
                        + credential.optString("churchName")
                        + "\nEstado: "
                        + (credential.optInt("active") == 1
                        ? "Activa" : "Inactiva")
                        + "\nFoto: "
                        + (credential.optInt("photoAvailable") == 1
                        ? "Cargada" : "Pendiente"));
        // The PDF button appears only when active equals 1; other values show "Inactiva" and no
        // button.
        if (credential.optInt("active") == 1) {
            button("Guardar credencial PDF", view -> savePdf(
                    "/api/student-portal/credential/pdf",
                    "credencial-educore.pdf"));
        }
    }

    /**
     * Lists each group with a card. Only links starting with the chat.whatsapp.com invitation
     * prefix also get an open button and a QR image; other links get just the card.
     */
    private void showGroups() {
        clearScreen("Grupos de WhatsApp");
        JSONArray groups = academics.optJSONArray("groups");
        if (groups == null || groups.length() == 0) {
            card("Sin grupo asignado", "Solo aparecerá el grupo de tu curso aprobado.");
            return;
        }
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group == null) continue;
            String link = group.optString("invitationUrl");
            card(group.optString("courseCode") + " · "
                            + group.optString("moduleName"),
                            "Nivel: " + group.optString("levelName")
                                    + "\nPeríodo: "
                                    + group.optString("academicPeriod"));
            if (link.startsWith("https://chat.whatsapp.com/")) {
                button("Abrir invitación", view -> startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
                try {
                    // The QR side is dp(220) converted to pixels, and ZXing encodes the link into
                    // a matrix of that size. Any encoding failure shows a fallback card instead of
                    // the image.
                    int size = dp(220);
                    BitMatrix matrix =
                            new MultiFormatWriter().encode(
                                    link, BarcodeFormat.QR_CODE, size, size);
                    Bitmap qr = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    int ink = Color.rgb(7, 59, 122);
                    // Copies the matrix into the bitmap one pixel at a time: set cells in the ink
                    // colour, clear ones white.
                    for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
                        qr.setPixel(x, y, matrix.get(x, y) ? ink : Color.WHITE);
                    }
                    ImageView image = new ImageView(this);
                    image.setImageBitmap(qr);
                    image.setContentDescription("QR del grupo " + group.optString("courseCode"));
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(size, size);
                    params.setMargins(0, 0, 0, dp(12));
                    content.addView(image, params);
                } catch (Exception ignored) {
                    card("QR no disponible", "Puedes ingresar usando el enlace del grupo.");
                }
            }
        }
    }
}
