/*
 * Drives the app through the inherited screen helper to check sign-in, the home screen that each
 * of the three accounts reaches, sign-out, and what happens to a token the server no longer
 * accepts. Each test signs in with a username and password and then waits for a visible text. Some
 * tests also read the stored token from the app's settings, where an empty string means there is
 * no session. A test that switches accounts signs out and waits for Ingresar before it calls
 * signIn again.
 */
package com.obroza.portalalumno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sign-in, the three home gates, sign-out and an expired session. */
public class SessionTest extends PortalTest {
    @Test public void wrongPasswordIsRefusedAndTheRightOneReachesHome() {
        screen.signIn("aprobado", "otra");
        screen.waitFor("Usuario o contraseña incorrectos.");
        assertEquals("", screen.settings().getString("token", ""));
        screen.signIn("aprobado", "aprobado123");
        screen.waitFor("Hola, Ana Aprobada");
    }

    @Test public void homeShowsEachAccountsGate() {
        screen.signIn("nuevo", "nuevo123");
        screen.waitFor("Registro incompleto");
        // The fields are matched with newlines between them, so the assert fails if their order or
        // layout on the screen changes.
        assertTrue(screen.text().contains("Mi registro · Sin registrar\nIglesia: Pendiente"));
        screen.click("Cerrar sesión");
        screen.waitFor("Ingresar");
        screen.signIn("pendiente", "pendiente123");
        screen.waitFor("Aprobación pendiente");
        assertTrue(screen.text().contains("Iglesia: Iglesia Valencia Norte"));
        screen.click("Cerrar sesión");
        screen.waitFor("Ingresar");
        screen.signIn("aprobado", "aprobado123");
        screen.waitFor("Mis inscripciones");
        String home = screen.text();
        assertTrue(home.contains("EV-101 · Fundamentos\nEscuela: Escuela de la Visión\nNivel: Nivel 1"
                + "\nPeríodo: 2026\nEstado: Aprobado"));
        assertTrue(home.contains("Guardar planilla de inscripción EV-201"));
        assertFalse(home.contains("Aprobación pendiente"));
    }

    @Test public void signOutEndsTheSessionAtTheServerAndOnThePhone() {
        screen.signIn("aprobado", "aprobado123");
        screen.waitFor("Mis inscripciones");
        // The token is kept before sign-out so that it can be written back below to show that the
        // server no longer accepts it.
        String token = screen.settings().getString("token", "");
        screen.click("Cerrar sesión");
        screen.waitFor("Ingresar");
        assertEquals("", screen.settings().getString("token", ""));
        // The old token, put back, is refused: the app returns to sign-in.
        screen.settings().edit().putString("token", token).commit();
        // After the restart the app has to clear the stale token itself, as the final assert
        // checks, and not only show the message.
        screen.restart();
        screen.waitFor("Tu sesión expiró. Ingresa de nuevo.");
        screen.view("Ingresar");
        assertEquals("", screen.settings().getString("token", ""));
    }
}
