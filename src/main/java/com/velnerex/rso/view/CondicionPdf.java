package com.velnerex.rso.view;

import android.content.Context;

/**
 * Writes the unsafe-condition report to PDF/ReporteCondicion.pdf, with the photo
 * PDF/IMG_condicion.jpg.
 */
public class CondicionPdf extends ReportePdf {

    public CondicionPdf(Context context) {
        super(context, "ReporteCondicion.pdf", "IMG_condicion.jpg");
    }

    public void verReporteCondicion() {
        verReporte();
    }
}
