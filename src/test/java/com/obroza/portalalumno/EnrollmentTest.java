package com.obroza.portalalumno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** New enrollment with its photo, editing one, and saving its PDF. */
public class EnrollmentTest extends PortalTest {
    @Before public void signIn() {
        screen.signIn("aprobado", "aprobado123");
        screen.waitFor("Mis inscripciones");
    }

    @Test public void newRequestSendsTheChosenPhotoDownsampled() throws Exception {
        screen.click("Nueva inscripción");
        screen.waitFor("Solicitar inscripción");
        String year = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("America/Caracas"))
                .get(Calendar.YEAR));
        assertEquals(year, screen.field("Período escolar"));
        screen.pick("Escuela", "EL");
        screen.pick("Curso", "EL-101");
        screen.click("Seleccionar fotografía");
        File photo = new File(screen.activity.getCacheDir(), "foto.jpg");
        try (FileOutputStream output = new FileOutputStream(photo)) {
            Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        screen.photo(photo);
        screen.waitFor("Foto lista");
        screen.click("Enviar solicitud");
        screen.waitFor("EL-101 · Liderazgo\nEscuela: Escuela de Líderes\nNivel: Nivel 1\nPeríodo: "
                + year + "\nEstado: Pendiente");
        JSONObject sent = screen.server.data.getJSONArray("enrollments").getJSONObject(3);
        byte[] jpeg = Base64.decode(sent.getString("photo"), Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals(1200, bounds.outWidth);
        assertEquals(900, bounds.outHeight);
    }

    @Test public void requestIsRefusedWithoutCourseOrPhotoAndAnUnreadableImageIsRejected() throws Exception {
        screen.click("Nueva inscripción");
        screen.waitFor("Solicitar inscripción");
        screen.pick("Escuela", "EV");
        screen.click("Enviar solicitud");
        screen.waitFor("Falta información");
        screen.pick("Curso", "EV-201");
        screen.click("Enviar solicitud");
        screen.waitFor("Falta fotografía");
        screen.click("Seleccionar fotografía");
        File broken = new File(screen.activity.getCacheDir(), "rota.jpg");
        Files.write(broken.toPath(), "no es una imagen".getBytes());
        screen.photo(broken);
        screen.waitFor("Foto inválida");
        assertEquals(3, screen.server.data.getJSONArray("enrollments").length());
    }

    @Test public void editChangesCourseAndPeriod() {
        screen.click("Editar EV-201 · 2026");
        screen.waitFor("Modificar inscripción");
        assertEquals("EV-201 · Discipulado / Nivel 2", screen.picker("Curso").getSelectedItem());
        screen.pick("Escuela", "EL");
        screen.pick("Curso", "EL-101");
        screen.fill("Período escolar", "2027");
        screen.click("Guardar cambios");
        screen.waitFor("Editar EL-101 · 2027");
        assertTrue(screen.text().contains("Editar EV-101 · 2026"));
    }

    @Test public void enrollmentPdfIsSavedOnThePhone() throws Exception {
        screen.click("Guardar planilla de inscripción EV-101");
        screen.waitFor("PDF guardado");
        File pdf = new File(screen.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "inscripcion-educore-1.pdf");
        assertTrue(screen.text().contains(pdf.getAbsolutePath()));
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
    }
}
