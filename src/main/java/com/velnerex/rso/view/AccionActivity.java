/*
 * Collects an unsafe-action report from a form of text fields, five checkboxes and one camera
 * photo, and turns it into a PDF through AccionPdf. onCreate wires the views, asks for
 * external-storage write permission when it is not yet granted, and keeps the fields ch1 to ch5 in
 * step with the boxes. The camera button prepares a file under the external PDF folder, hands it
 * to the camera app through a FileProvider Uri and, on a successful result, decodes that same path
 * into the ImageView. pdfAccion builds the document with a fixed sequence of calls on a fresh
 * AccionPdf and then asks it to show the report.
 */
package com.velnerex.rso.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.itextpdf.text.DocumentException;
import com.velnerex.rso.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AccionActivity extends AppCompatActivity{

    /**
     * The form fields are read only when the PDF is built, so whatever text they hold at that
     * moment goes into the report; getClients and getDesc read eight of them and getComp reads
     * getAs.
     */
    TextInputEditText getAs,getPr,getNr,getNt,getEc,getEv,getPe,getRi,getDa;

    /**
     * Each header has two entries to match the two-cell rows the row builders return; this first
     * one has two blank cells.
     */
    private String[] header ={" ", " "};
    private String[] header2= {"Acción Ejecutada","Riesgo y Peligro"};
    private String[] header3={"Resultado de Acción Insegura","Apoyo Gráfico"};
    private String shortText = "SEGURIDAD APP";
    private String longText = "Eliminamos Riesgos Sumamos Valor";
    /**
     * Each field holds the text fragment for one checkbox. It is empty until that box is checked
     * and is recomputed on every change, a rotation's restore too, so it follows the box's state.
     */
    String ch1 = "", ch2 = "",ch3 = "",ch4 = "",ch5 = "";

    private Context activity;
    private CheckBox check1,check2,check3,check4,check5;
    /**
     * PdfCreation replaces this with a new instance each time, and pdfAccion depends on that call
     * having set it before verReporteAccion is used.
     */
    private AccionPdf accionPdf;

    //validando permisos
    public static final int REQUEST_PERMISSION = 200;
    ImageView imageView;
    /**
     * Tags the camera launch so onActivityResult can tell its result apart from others.
     */
    public static final int REQUEST_IMAGE = 100;

    /**
     * createImageFile sets this before the camera starts, and onActivityResult reads it back,
     * because with EXTRA_OUTPUT the photo lands at this path instead of coming back in the result
     * Intent.
     */
    private String imageFilePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accion);

        //botón de cámara de image 1
        final Button btnCamera1 =  findViewById(R.id.BtnCamera1);
        imageView = findViewById(R.id.reporte1);

        //permiso de almacenamiento externo
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // The answer arrives later in onRequestPermissionsResult; the form keeps loading
            // meanwhile.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);

        }

        btnCamera1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCameraIntent();
            }
        });

        //Variables del formulario
        getPr =  findViewById(R.id.nProyecto);
        getNr =  findViewById(R.id.nReporta);
        getNt = findViewById(R.id.nTrabajador);
        getEc = findViewById(R.id.eContratista);
        getEv = findViewById(R.id.nEvento);
        getPe = findViewById(R.id.nPeligro);
        getRi = findViewById(R.id.nRiesgo);
        getDa = findViewById(R.id.aMedidas);
        getAs = findViewById(R.id.accionSancion);

        //variables de los checkboxes
        check1 = findViewById(R.id.checkAccidente);
        check2 =  findViewById(R.id.checkImpacto);
        check3 = findViewById(R.id.checkEnfermedad);
        check4 = findViewById(R.id.checkReincidente);
        check5 = findViewById(R.id.checkSancion);



        //Variables ch
        check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                ch1 = check1.isChecked() ? "Accidente, " : "";
            }
        });

        check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                ch2 = check2.isChecked() ? "Impacto Ambiental " : "";
            }
        });

        check3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                ch3 = check3.isChecked() ? "Enfermedad Profesional " : "";
            }
        });

        check4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                ch4 = check4.isChecked() ? "Reincidente " : "";
            }
        });

        check5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                ch5 = check5.isChecked() ? "Aplica Sanción" : "";
            }
        });
    }


    //métodos para tomar la foto y permisos
    private void openCameraIntent() {
        Intent pictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE
        );
        // resolveActivity returns null when no installed app handles image capture, and then
        // nothing happens: no file is prepared and no camera starts.
        if(pictureIntent.resolveActivity(getPackageManager()) != null) {
            //Create a file to store the image
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                // Without a target file the capture cannot use EXTRA_OUTPUT, so it is abandoned
                // here.
                e.printStackTrace();
                return;
            }

            // The authority has to match a FileProvider declared for this package, or
            // getUriForFile throws IllegalArgumentException.
            String authorities = getApplicationContext().getPackageName() + ".fileprovider";
            Uri imageUri = FileProvider.getUriForFile(this, authorities, photoFile);
            // With EXTRA_OUTPUT set, the camera writes the full-size photo into the file rather
            // than returning a thumbnail in the result Intent.
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
            startActivityForResult(pictureIntent, REQUEST_IMAGE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] garantResults ) {
        super.onRequestPermissionsResult(requestCode, permission, garantResults);

        // Only the first entry is checked, because a single permission is requested; a denial
        // shows no message.
        if (requestCode == REQUEST_PERMISSION && garantResults.length > 0 ){
            if (garantResults[0] == PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, "Se han concedido los permisos",Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Builds the path, for example <external storage>/PDF/IMG_accion.jpg, and makes the folder PDF/
     * when missing, since the camera cannot make it behind a content Uri.
     */
    private File createImageFile() throws IOException {
        String namephoto = "accion";
        File storageDir = new File(Environment.getExternalStorageDirectory().toString(), "PDF");
        storageDir.mkdirs();
        // The name is fixed, so every new photo overwrites the previous one at the same path.
        File image = new File(storageDir.getPath() + File.separator + "IMG_" + namephoto + ".jpg");
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    // The camera wrote the photo to imageFilePath; show it on the form.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // decodeFile returns null when the file cannot be decoded, and setImageBitmap(null)
            // then leaves the view empty.
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFilePath));
        }
    }


    /**
     * Opens, fills and closes the document in one pass; the order of the calls is the order of the
     * content, and the timestamp and folio come from one Date so they always agree.
     */
    public void PdfCreation() throws DocumentException{

        // Fecha y hora
        Date date = new Date();
        String timeStamp = new SimpleDateFormat("dd/MM/yyyy").format(date);
        // The folio is twelve digits of day, month, year, hour and minute with no separators, so
        // two reports made in the same minute get the same folio.
        String folio = new SimpleDateFormat("ddMMyyyyHHmm").format(date);

        accionPdf = new AccionPdf(getApplicationContext());
        accionPdf.openDocument();
        accionPdf.addMetaData("Reporte"+folio, "Acción Insegura",  "www.empresa.example");
        accionPdf.addImage("Image");
        accionPdf.addImage5("Image");
        accionPdf.addTitle("Reporte Acción Insegura", "Seguridad App", " "+timeStamp);
        // Each table pairs a two-entry header with rows of two cells built from the form as it
        // reads now.
        accionPdf.createTable(header,getClients());
        accionPdf.createTable2(header2,getDesc());
        accionPdf.createTable3(header3,getComp());
        accionPdf.addImage2("Image");
        accionPdf.closeDocument();

    }

    /**
     * Returns two rows of two labelled cells; an empty field still yields its label, as "Proyecto:
     * ".
     */
    private ArrayList<String[]> getClients() {
        ArrayList<String[]> rows = new ArrayList<>();

        rows.add(new String[]{"Proyecto: " + getPr.getText().toString(), "Empresa contratista: " + getEc.getText().toString()});
        rows.add(new String[]{"Quién reporta: " + getNr.getText().toString(), "Nombre del trabajador: " + getNt.getText().toString()});


        return rows;
    }

    private ArrayList<String[]> getDesc(){
        ArrayList<String[]> rows = new ArrayList<>();

        rows.add(new String[]{"Descripcion del evento: " + getEv.getText().toString(), "Peligro asociado: " +  getPe.getText().toString()});
        rows.add(new String[]{"Medidas necesarias: " + getDa.getText().toString(), "Riesgo asociado: " +getRi.getText().toString()});

        return rows;
    }

    private ArrayList<String[]> getComp(){
        ArrayList<String[]> rows = new ArrayList<>();

        // The fixed order is ch1 to ch5, whatever order the boxes were clicked in. With boxes 1
        // and 4 checked the text is "Accidente, Reincidente ".
        String chextras =  ch1+ch2+ch3+ch4+ch5;
        // The blank second cell keeps the row at two cells to match header3.
        rows.add(new String[]{"Posibles consecuencias: " + chextras, " "});
        rows.add(new String[]{"Sanción: " + getAs.getText().toString(), " "});

        return rows;

    }


    //método para abrir el reporte pdf
    public void pdfAccion(View v) throws DocumentException {
        PdfCreation();
        accionPdf.verReporteAccion();
    }



    public Context getActivity() {
        return activity;
    }

    /**
     * Shows text for the long duration, unlike the short toast for granted permission.
     */
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

}
