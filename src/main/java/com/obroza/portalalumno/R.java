package com.obroza.portalalumno;

public final class R {
    private R() {}   // no debe instanciarse

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2131230809;  // referencia al identificador de recurso
    }
}
