package com.velnerex.rso.view;

import android.content.Context;
import android.widget.RadioButton;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Paragraph;

/**
 * Writes the safety alert to PDF/ReporteMedidas.pdf, with the photos PDF/IMG_medidas.jpg and
 * PDF/IMG_medidas2.jpg, and the incident's kind and severity chosen on MedidasActivity.
 */
public class MedidasPdf extends ReportePdf {

    public MedidasPdf(Context context) {
        super(context, "ReporteMedidas.pdf", "IMG_medidas.jpg");
    }

    public void addImage3(String name) throws DocumentException {
        addPhoto("IMG_medidas2.jpg");
    }

    public void addIncidente(String name) throws DocumentException {
        addChoice("Incidente: ", MedidasActivity.r7, MedidasActivity.r8, MedidasActivity.r9);
    }

    public void addSeveridad(String name) throws DocumentException {
        addChoice("Severidad: ", MedidasActivity.r1, MedidasActivity.r2, MedidasActivity.r3,
                MedidasActivity.r4, MedidasActivity.r5, MedidasActivity.r6);
    }

    // The label, then the text of the chosen button; the label alone when none is chosen.
    private void addChoice(String label, RadioButton... buttons) throws DocumentException {
        String chosen = "";
        for (RadioButton button : buttons) {
            if (button.isChecked()) {
                chosen = button.getText().toString();
            }
        }
        document.add(new Paragraph(label + chosen, fText));
    }

    public void verReporteMedidas() {
        verReporte();
    }
}
