package com.velnerex.rso.view;

import android.content.Context;

/**
 * Writes the unsafe-action report to PDF/ReporteAccion.pdf, with the photo PDF/IMG_accion.jpg.
 */
public class AccionPdf extends ReportePdf {

    public AccionPdf(Context context) {
        super(context, "ReporteAccion.pdf", "IMG_accion.jpg");
    }

    public void verReporteAccion() {
        verReporte();
    }
}
