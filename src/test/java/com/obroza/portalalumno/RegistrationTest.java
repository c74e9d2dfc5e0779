package com.obroza.portalalumno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;

/** The registration form, the look-up by cédula, saving it, and the legal pages. */
public class RegistrationTest extends PortalTest {
    private static final String LATER = "Registraré mi Casa de Paz después";
    private void openForm(String user, String button) {
        screen.signIn(user, user + "123");
        screen.waitFor(button);
        screen.click(button);
        screen.waitFor("Registro y actualización del alumno");
    }

    @Test public void formIsPrefilledAndTheLaterBoxDisablesTheHousePicker() {
        openForm("aprobado", "Mi perfil");
        assertEquals("V-18999000", screen.field("Cédula"));
        assertEquals("Elena Suárez", screen.field("Nombre de mi líder de Casa de Paz"));
        assertEquals("IGL1 · Iglesia Central Caracas", screen.picker("Iglesia").getSelectedItem());
        assertEquals("CP12 · Casa de Paz El Paraíso", screen.picker("Casa de Paz").getSelectedItem());
        assertTrue(screen.picker("Casa de Paz").isEnabled());
        screen.click(LATER);
        assertFalse(screen.picker("Casa de Paz").isEnabled());
    }

    @Test public void lookUpRefusesAShortCedulaAndAnUnknownOne() {
        openForm("nuevo", "Completar mi registro");
        screen.fill("Cédula", " V1 ");
        screen.click("Buscar mis datos por cédula");
        screen.waitFor("Cédula inválida");
        screen.fill("Cédula", "V-99999999");
        screen.click("Buscar mis datos por cédula");
        screen.waitFor("Sin registro anterior");
        assertEquals("Carlos Nuevo", screen.field("Nombre y apellido"));
    }

    @Test public void lookUpFillsTheFormAndSavingNeedsTheTerms() {
        openForm("nuevo", "Completar mi registro");
        screen.fill("Cédula", "V-11222333");
        screen.click("Buscar mis datos por cédula");
        screen.waitFor("Datos encontrados");
        // The earlier record has no peace house: the box is ticked and the picker disabled.
        assertTrue(((CheckBox) screen.view(LATER)).isChecked());
        assertFalse(screen.picker("Casa de Paz").isEnabled());
        screen.fill("Cédula", "V-12345678");
        screen.click("Buscar mis datos por cédula");
        screen.waitFor("+58 412 5550101");
        assertEquals("Carlos Alberto Nuevo", screen.field("Nombre y apellido"));
        assertEquals("CP11 · Casa de Paz Los Palos Grandes", screen.picker("Casa de Paz").getSelectedItem());
        assertFalse(((CheckBox) screen.view(LATER)).isChecked());
        screen.click("Guardar mi registro");
        screen.waitFor("Falta aceptación");
        screen.click("Acepto los términos y la privacidad de EDUCORE");
        screen.click("Guardar mi registro");
        screen.waitFor("Aprobación pendiente");
        assertTrue(screen.text().contains("Mi registro · Pendiente\nIglesia: Iglesia Central Caracas"
                + "\nCédula: V-12345678\nTeléfono: +58 412 5550101\nCasa de Paz: Casa de Paz Los Palos Grandes"));
    }

    @Test public void aServerRefusalIsShownAsACard() {
        openForm("nuevo", "Completar mi registro");
        screen.fill("Cédula", "V-30111222");
        screen.pick("Iglesia", "IGL2");
        screen.click("Acepto los términos y la privacidad de EDUCORE");
        screen.click("Guardar mi registro");
        screen.waitFor("Selecciona tu Casa de Paz o indica que la registrarás después.");
        screen.click(LATER);
        screen.click("Guardar mi registro");
        screen.waitFor("Aprobación pendiente");
        assertTrue(screen.text().contains("Iglesia: Iglesia Valencia Norte"));
    }

    @Test public void legalPagesOpenInTheBrowser() {
        openForm("nuevo", "Completar mi registro");
        screen.click("Leer términos");
        assertEquals("https://www.educore.example/terminos", screen.opened());
        screen.click("Leer privacidad");
        assertEquals("https://www.educore.example/privacidad", screen.opened());
    }
}
