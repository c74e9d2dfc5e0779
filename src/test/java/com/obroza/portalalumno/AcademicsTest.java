package com.obroza.portalalumno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** Courses, attendance, certificates, credential and WhatsApp groups. */
public class AcademicsTest extends PortalTest {
    private void open(String user, String section, String title) {
        screen.signIn(user, user + "123");
        screen.waitFor("Mis inscripciones");
        screen.click(section);
        screen.waitFor(title);
    }

    private void savedPdf(String button, String fileName) throws Exception {
        screen.click(button);
        screen.waitFor("PDF guardado");
        File pdf = new File(screen.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
    }

    @Test public void coursesShowProgressAndRefreshFetchesAgain() throws Exception {
        open("aprobado", "Cursos y progreso", "Mis cursos y progreso");
        String courses = screen.text();
        assertTrue(courses.contains("EV-101 · Fundamentos\nEscuela de la Visión · Nivel 1\nPeríodo: 2026"
                + "\nAula: A-12\nMaestro: Marta Rengifo\nEstado: Cursando\nProgreso: 75 %"));
        assertTrue(courses.contains("FUN-2 · Oración\nAsistencias: 1/2 · 50 %"));
        assertTrue(courses.contains("EV-201 · Discipulado\nEscuela de la Visión · Nivel 2\nPeríodo: 2026\nAula: Por asignar"));
        screen.server.data.getJSONArray("attendance").put(new JSONObject()
                .put("accountId", 3).put("classId", 4).put("attendanceAt", "2026-09-26 19:07"));
        screen.click("Actualizar datos");
        screen.waitFor("FUN-2 · Oración\nAsistencias: 2/2 · 100 %");
        screen.click("Volver al inicio");
        screen.waitFor("Mis inscripciones");
        screen.click("Historial de asistencia");
        String attendance = screen.text();
        assertTrue(attendance.contains("2026-09-26 · Oración\nEV-101 · Asistió\nRegistrado: 2026-09-26 19:07"));
        assertTrue(attendance.contains("2026-10-03 · Carácter\nEV-201 · Inasistente\n"));
    }

    @Test public void certificatesAndTheActiveCredentialAreSavedAsPdf() throws Exception {
        open("aprobado", "Certificados", "Certificados obtenidos");
        assertTrue(screen.text().contains("CERT-2025-0042\nFundamentos · Nivel 1\nPeríodo: 2025\nEmitido: 2025-12-12"));
        assertTrue(screen.text().contains("CERT-2025-0057\nLiderazgo · Nivel 1"));
        savedPdf("Guardar certificado PDF", "certificado-educore-1.pdf");
        screen.click("Volver al inicio");
        screen.waitFor("Mis inscripciones");
        screen.click("Mi credencial");
        screen.waitFor("Ana Aprobada\nCédula: V-18999000\nIglesia: Iglesia Central Caracas\nEstado: Activa\nFoto: Cargada");
        savedPdf("Guardar credencial PDF", "credencial-educore.pdf");
    }

    @Test public void onlyAWhatsAppInvitationGetsItsButtonAndQrCode() {
        open("aprobado", "Grupos de WhatsApp", "Grupos de WhatsApp\n");
        assertTrue(screen.text().contains("EV-201 · Discipulado\nNivel: Nivel 2\nPeríodo: 2026\n"));
        long images = screen.views().stream().filter(view -> view instanceof ImageView).count();
        assertEquals(1, images);
        View qr = screen.views().stream().filter(view -> view instanceof ImageView).findFirst().get();
        assertEquals("QR del grupo EV-101", qr.getContentDescription());
        screen.click("Abrir invitación");
        assertEquals("https://chat.whatsapp.com/Ev101Central2026", screen.opened());
        assertNull(screen.opened());
    }

    @Test public void emptySectionsSaySo() {
        open("inicial", "Cursos y progreso", "Sin cursos");
        for (String[] section : new String[][] {{"Historial de asistencia", "Sin clases"},
                {"Certificados", "Sin certificados"}, {"Mi credencial", "Credencial pendiente"},
                {"Grupos de WhatsApp", "Sin grupo asignado"}}) {
            screen.click("Volver al inicio");
            screen.waitFor("Mis inscripciones");
            screen.click(section[0]);
            screen.waitFor(section[1]);
            assertFalse(screen.text().contains("PDF"));
        }
    }
}
