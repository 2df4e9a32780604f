package com.telvelia.clipstampede;

/**
 * Contiene los recursos (IDs, Colores, Estilos) de la aplicación de forma estática.
 */
public final class R {

    private R() {}

    // Identificadores de vistas
    public static final class id {
        private id() {}

        public static int activar = 2131361859;
        public static int bloqueApp = 2131361880;
        public static int bloqueCorte = 2131361881;
        public static int bloqueLicencia = 2131361882;
        public static int corte = 2131361916;
        public static int descripcion = 2131361929;
        public static int elegir = 2131361956;
        public static int entrarGoogle = 2131361963;
        public static int hashtags = 2131362044;
        public static int licencia = 2131362071;
        public static int pcActualizar = 2131362180;
        public static int pcCola = 2131362181;
        public static int pcEstado = 2131362182;
        public static int privacidadYt = 2131362190;
        public static int progreso = 2131362191;
        public static int publicar = 2131362194;
        public static int redes = 2131362198;
        public static int reproductor = 2131362200;
        public static int resultado = 2131362201;
        public static int tiempos = 2131362298;
        public static int titulo = 2131362303;
        public static int ytNoListado = 2131362338;
        public static int ytPrivado = 2131362339;
        public static int ytPublico = 2131362340;
    }

    // La Paleta de Colores
    public static final class color {
        private color() {}

        public static int fondo = 2131099750;
        public static int mutado = 2131100409;
        public static int panel = 2131100413;
        public static int texto = 2131100434;
        public static int verde = 2131100437;
    }

    // Textos y Etiquetas de Acción
    public static final class string {
        private string() {}

        public static int cambiar = 2131820586;
        public static int canal = 2131820587;
        public static int elegir = 2131820593;
        public static int publicando = 2131820762;
        public static int publicar = 2131820763;
    }

    // Estilos de Diseño
    public static final class style {
        private style() {}

        public static int Nota = 2131886422;
        public static int Tema = 2131886516;
        public static int Titulo = 2131886861;
    }

    // Layouts
    public static final class layout {
        private layout() {}

        public static int principal = 2131558524;
    }

    // Iconos
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
    }

    // Ficheros XML
    public static final class xml {
        private xml() {}

        public static int sin_respaldo = 2132017153;
    }
}
