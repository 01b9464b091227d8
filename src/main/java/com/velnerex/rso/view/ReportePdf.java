/*
 * Builds one PDF report with iText and hands it to a viewer app. A caller opens the document
 * first, which creates the PDF folder and the output stream and sets document and pdfFile; each
 * add method then appends to that open document, closeDocument finishes the file, and verReporte
 * shares the finished file by content Uri. Subclasses pick the file and photo names and reach the
 * package-private document and fText to add their own paragraphs. I/O failures while opening or
 * adding images surface as a DocumentException.
 */
package com.velnerex.rso.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.StreamUtil;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.velnerex.rso.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * What AccionPdf, CondicionPdf and MedidasPdf share: one report in the external-storage folder
 * PDF/, under a fixed file name per kind of report, beside the photo that its screen's camera
 * button writes there. The String arguments of the image calls are not printed.
 */
public class ReportePdf {

    private Context context;
    private String fileName;
    private String photoName;
    private File pdfFile;
    /**
     * Null until openDocument runs, so any add or close before it fails with a
     * NullPointerException.
     */
    Document document;

    private Font fTitle = new Font(Font.FontFamily.HELVETICA, 20, Font.BOLD);
    private Font fSubTitle = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD);
    private Font fHeader = new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD);
    /**
     * Package-private so subclasses print their own paragraphs in the body style.
     */
    Font fText = new Font(Font.FontFamily.HELVETICA, 10);

    ReportePdf(Context context, String fileName, String photoName) {
        this.context = context;
        this.fileName = fileName;
        this.photoName = photoName;
    }

    /**
     * Recomputed on each call from the current external storage root, so it follows any change of
     * that root.
     */
    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "PDF");
    }

    public void openDocument() throws DocumentException {
        // The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
        // below fails and is rethrown as a DocumentException.
        folder().mkdirs();
        pdfFile = new File(folder(), fileName);
        document = new Document();
        try {
            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
        } catch (IOException e) {
            throw new DocumentException(e);
        }
        // The writer has to be attached before the document opens, which is why getInstance comes
        // first.
        document.open();
    }

    public void addMetaData(String title, String subject, String author) {
        document.addTitle(title);
        document.addSubject(subject);
        document.addAuthor(author);
    }

    // The company's logo, on the left.
    public void addImage(String name) throws DocumentException {
        addLogo(R.drawable.logo_empresa, Image.ALIGN_LEFT);
    }

    // The app's logo, on the right.
    public void addImage5(String name) throws DocumentException {
        addLogo(R.drawable.logo_app, Image.ALIGN_RIGHT);
    }

    /**
     * Copies the raw drawable resource into a byte array and lets iText detect the image format
     * from those bytes.
     */
    private void addLogo(int drawable, int alignment) throws DocumentException {
        try {
            Image image = Image.getInstance(StreamUtil.inputStreamToArray(
                    context.getResources().openRawResource(drawable)));
            image.setAlignment(alignment);
            document.add(image);
        } catch (IOException e) {
            throw new DocumentException(e);
        }
    }

    /**
     * The three lines form one block with 20 points of space after it; the date follows its label
     * with no space between.
     */
    public void addTitle(String title, String subTitle, String date) throws DocumentException {
        Paragraph paragraph = new Paragraph();
        paragraph.add(new Paragraph(title, fTitle));
        paragraph.add(new Paragraph(subTitle, fSubTitle));
        paragraph.add(new Paragraph("Fecha:" + date, fText));
        paragraph.setSpacingAfter(20);
        document.add(paragraph);
    }

    /**
     * The table takes as many columns as the header has cells and fills them left to right,
     * wrapping every header.length cells, so a row longer or shorter than the header shifts all
     * later cells into other columns.
     */
    public void createTable(String[] header, ArrayList<String[]> rows) throws DocumentException {
        PdfPTable table = new PdfPTable(header.length);
        table.setWidthPercentage(100);
        table.setSpacingAfter(10);
        for (String cell : header) {
            table.addCell(new PdfPCell(new Phrase(cell, fHeader)));
        }
        for (String[] row : rows) {
            for (String cell : row) {
                table.addCell(new PdfPCell(new Phrase(cell, fText)));
            }
        }
        document.add(table);
    }

    /**
     * Same layout as createTable, as is createTable3; both only forward.
     */
    public void createTable2(String[] header, ArrayList<String[]> rows) throws DocumentException {
        createTable(header, rows);
    }

    public void createTable3(String[] header, ArrayList<String[]> rows) throws DocumentException {
        createTable(header, rows);
    }

    // The screen's photo, scaled to fit the page; a report whose photo was never taken has none.
    public void addImage2(String name) throws DocumentException {
        addPhoto(photoName);
    }

    void addPhoto(String name) throws DocumentException {
        File photo = new File(folder(), name);
        // A missing photo is skipped without error, so reports built before any picture is taken
        // still complete.
        if (!photo.exists()) {
            return;
        }
        try {
            Image image = Image.getInstance(photo.getAbsolutePath());
            Rectangle page = document.getPageSize();
            // With the default A4 page and 36-point margins the box is 523 by 770 points;
            // scaleToFit keeps the aspect ratio, so a 40 by 30 photo becomes 523 by 392.25.
            image.scaleToFit(page.getWidth() - document.leftMargin() - document.rightMargin(),
                    page.getHeight() - document.topMargin() - document.bottomMargin());
            document.add(image);
        } catch (IOException e) {
            throw new DocumentException(e);
        }
    }

    /**
     * Writes the rest of the PDF and closes the file stream; verReporte should follow it so the
     * viewer reads a complete file.
     */
    public void closeDocument() {
        document.close();
    }

    // Opens the written report in a PDF viewer app, through this app's FileProvider.
    void verReporte() {
        // The authority must match the provider declared for this app, and pdfFile must have been
        // set by openDocument and lie under a path that provider shares.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", pdfFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // The read grant lets the viewer open the content Uri; NEW_TASK allows starting from a
        // context that is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
