package com.obroza.portalalumno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import server.SchoolServer;

/** Drives StudentActivity as a person would, for the tests and the launcher. */
final class Screen {
    final SchoolServer server;
    final String address;
    StudentActivity activity;

    /** A fresh stand-in from stubs/data.json, and the app pointed at it. */
    static Screen standIn() throws Exception {
        SchoolServer server = new SchoolServer(Path.of("stubs/data.json"));
        return new Screen(server, "http://127.0.0.1:" + server.start(0));
    }

    Screen(SchoolServer server, String address) {
        this.server = server;
        this.address = address;
        settings().edit().putString("server", address).commit();
        restart();
    }

    void restart() {
        activity = Robolectric.buildActivity(StudentActivity.class).setup().get();
    }

    void close() {
        if (server != null) server.stop();
    }

    SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("nativecore", 0);
    }

    void signIn(String user, String password) {
        fill("Usuario", user);
        fill("Contraseña", password);
        click("Ingresar");
    }

    List<View> views() {
        List<View> all = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), all);
        return all;
    }

    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup group && !(view instanceof Spinner))
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), all);
    }

    /** Every text on the screen, a line each; a picker shows its selected item, a box its tick. */
    String text() {
        StringBuilder out = new StringBuilder();
        for (View view : views()) {
            if (view instanceof CompoundButton box) out.append(box.isChecked() ? "[x] " : "[ ] ");
            if (view instanceof TextView text) out.append(text.getText()).append('\n');
            if (view instanceof Spinner picker) out.append(picker.getSelectedItem()).append('\n');
        }
        return out.toString();
    }

    /** Runs the main thread until the text shows, while requests answer on their threads. */
    void waitFor(String expected) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (text().contains(expected)) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("«" + expected + "» not shown:\n" + text());
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The view whose text is exactly this one. */
    View view(String text) {
        for (View view : views())
            if (view instanceof TextView found && found.getText().toString().equals(text)) return view;
        throw new AssertionError("«" + text + "» not found:\n" + text());
    }

    /** The control that follows its label. */
    View after(String label) {
        List<View> all = views();
        return all.get(all.indexOf(view(label)) + 1);
    }

    void click(String text) {
        view(text).performClick();
        idle();
    }

    void fill(String label, String value) {
        ((EditText) after(label)).setText(value);
    }

    String field(String label) {
        return ((EditText) after(label)).getText().toString();
    }

    Spinner picker(String label) {
        return (Spinner) after(label);
    }

    void pick(String label, String code) {
        Spinner picker = picker(label);
        for (int i = 0; i < picker.getCount(); i++)
            if (String.valueOf(picker.getItemAtPosition(i)).startsWith(code + " · ")) picker.setSelection(i);
        idle();
    }

    /** Answers the image picker with this file. */
    void photo(File file) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** The address (else the action) of the next intent the app started, or null. */
    String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getData() == null ? intent.getAction() : intent.getData().toString();
    }
}
