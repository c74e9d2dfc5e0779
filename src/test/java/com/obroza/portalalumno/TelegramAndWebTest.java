/*
 * Checks the two screens that leave the app. The Telegram screen shows the existing connection for
 * the approved account, and for the new account it opens a link that the test reads back through
 * screen.opened(). The web button opens the portal path on the address held by the test.
 */
package com.obroza.portalalumno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The Telegram connection screen and the web portal. */
public class TelegramAndWebTest extends PortalTest {
    @Test public void telegramShowsTheConnectionOrOpensTheLinkThatMakesIt() {
        screen.signIn("aprobado", "aprobado123");
        screen.waitFor("Mis inscripciones");
        screen.click("Conectar Telegram");
        screen.waitFor("Telegram conectado\nCuenta: @ana_estudia");
        // The open button must be absent once the account is connected, which tells the connected
        // view apart from the unconnected one beyond its heading.
        assertFalse(screen.text().contains("Abrir Telegram"));
        screen.click("Volver al inicio");
        screen.waitFor("Mis inscripciones");
        screen.click("Cerrar sesión");
        screen.waitFor("Ingresar");
        screen.signIn("nuevo", "nuevo123");
        screen.waitFor("Registro incompleto");
        screen.click("Telegram");
        screen.waitFor("Telegram sin conectar");
        screen.click("Abrir Telegram");
        assertEquals("https://t.me/educore_avisos_bot?start=N7K2QF", screen.opened());
    }

    @Test public void webPortalOpensOnTheConfiguredServer() {
        screen.signIn("pendiente", "pendiente123");
        screen.waitFor("Aprobación pendiente");
        screen.click("Abrir Portal del Alumno en la web");
        assertEquals(screen.address + "/portal-alumno", screen.opened());
    }
}
