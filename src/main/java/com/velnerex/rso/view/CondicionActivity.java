/*
 * Collects an unsafe-condition report from nine text fields, five checkboxes and one photo, and
 * writes it as a PDF through CondicionPdf. onCreate binds the views, requests external-storage
 * write permission when missing, and keeps ch1c to ch5c matching the boxes. The camera button
 * prepares a fixed file under the external PDF folder, passes its FileProvider Uri to the camera
 * app, and a successful result decodes that file into the ImageView. pdfCondicion runs
 * PdfCreation, which opens, fills and closes a new CondicionPdf in a fixed order, and then asks
 * that instance to show the report.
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

public class CondicionActivity extends AppCompatActivity  {
    /**
     * These fields are only read when the PDF is built: getClients and getDesc take eight of them
     * and getComp takes getAsc.
     */
    TextInputEditText getNpc,getNrc,getNtc,getEcc,getDec,getPac,getRac,getDac,getAsc;
    /**
     * Headers have two entries each, matching the two cells of every row the builders below
     * return.
     */
    private String[] header ={" ", " "};
    private String[] header2= {"Acción Ejecutada","Riesgo y Peligro"};
    private String[] header3={"Resultado de Condición Insegura","Apoyo Gráfico"};
    private String shortText = "SEGURIDAD APP";
    private String longText = "Eliminamos Riesgos Sumamos Valor";
    /**
     * Fragments for the five checkboxes. Each starts empty and is reset on every change of its box,
     * a rotation's restore too.
     */
    String ch1c = "", ch2c = "",ch3c = "",ch4c = "",ch5c = "";

    private Context activity;
    private CheckBox check1c,check2c,check3c,check4c,check5c;
    /**
     * Assigned anew on each PdfCreation; pdfCondicion calls verReporteCondicion on the instance
     * that call just made.
     */
    private CondicionPdf condicionPdf;

    //validando permisos
    public static final int REQUEST_PERMISSION = 200;
    ImageView imageView;
    /**
     * Lets onActivityResult recognize the camera result.
     */
    public static final int REQUEST_IMAGE = 100;
    /**
     * Written by createImageFile2 just before the camera starts and read in onActivityResult,
     * since the photo is saved here and not returned in the Intent.
     */
    private String imageFilePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condicion);

        //Button de Cámara imagen2
        final Button btnCamera1 =  findViewById(R.id.BtnCamera2c);
        imageView = findViewById(R.id.reporte2c);

        //Permiso de almacenamiento externo
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // The result comes back in onRequestPermissionsResult while onCreate goes on.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
        btnCamera1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            openCameraIntent2();
            }
        });

        //Variables del formulario
        getNpc =  findViewById(R.id.nProyectoC);
        getNrc =  findViewById(R.id.nReportc);
        getEcc = findViewById(R.id.eContratistc);
        getNtc = findViewById(R.id.nTrabajadorC);
        getDec = findViewById(R.id.nEventoC);
        getPac = findViewById(R.id.nPeligroC);
        getRac = findViewById(R.id.nRiesgoC);
        getDac = findViewById(R.id.accionc);
        getAsc = findViewById(R.id.condicionSancion);

        //Variables de los checkboxes
        check1c = findViewById(R.id.maqinaria);
        check2c =  findViewById(R.id.calidad);
        check3c = findViewById(R.id.edificio);
        check4c = findViewById(R.id.equipos);
        check5c = findViewById(R.id.sancionc);

        //Variables ch
        check1c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                // Labels are wrapped in bars and end with a space so joined fragments stay apart,
                // as "|Maquinaria| |Equipos| "; the fifth has no trailing space.
                ch1c = check1c.isChecked() ? "|Maquinaria| " : "";
            }
        });

        check2c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                ch2c = check2c.isChecked() ? "|Calidad| " : "";
            }
        });

        check3c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {

                ch3c = check3c.isChecked() ? "|Edificio| " : "";
            }
        });

        check4c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                ch4c = check4c.isChecked() ? "|Equipos| " : "";
            }
        });

        check5c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                ch5c = check5c.isChecked() ? "|Aplica Sanción|" : "";
            }
        });
    }

    private void openCameraIntent2() {

        Intent pictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE
        );
        // With no camera app able to take the Intent, resolveActivity is null and the click does
        // nothing.
        if(pictureIntent.resolveActivity(getPackageManager()) != null) {
            //Create a file to store the image
            File photoFile = null;
            try {
                photoFile = createImageFile2();
            } catch (IOException e) {
                // The capture needs a file for EXTRA_OUTPUT, so it is abandoned when the file
                // cannot be prepared.
                e.printStackTrace();
                return;
            }

            // Must equal the authority of a FileProvider declared for this package, otherwise
            // getUriForFile throws IllegalArgumentException.
            String authorities = getApplicationContext().getPackageName() + ".fileprovider";
            Uri imageUri = FileProvider.getUriForFile(this, authorities, photoFile);
            // The camera saves the full-size image at this Uri instead of putting a thumbnail in
            // the result.
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
            startActivityForResult(pictureIntent, REQUEST_IMAGE);


        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] garantResults ) {
        super.onRequestPermissionsResult(requestCode, permission, garantResults);

        // Only the first result matters because one permission is requested; nothing is shown on
        // denial.
        if (requestCode == REQUEST_PERMISSION && garantResults.length > 0 ){
            if (garantResults[0] == PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, "Se han concedido los permisos",Toast.LENGTH_SHORT).show();
            }

        }
    }


    //Metodos para tomar la foto y permisos
    private File createImageFile2() throws IOException {
        String namephoto = "condicion";
        File storageDir = new File(Environment.getExternalStorageDirectory().toString(), "PDF");
        // The camera cannot make the folder behind a content Uri, so it is made here.
        storageDir.mkdirs();
        // The fixed name means each new photo replaces the last one, and it differs from the
        // action form's file.
        File image = new File(storageDir.getPath() + File.separator + "IMG_" + namephoto + ".jpg");
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    // The camera wrote the photo to imageFilePath; show it on the form.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // A failed decode gives null, which leaves the ImageView empty.
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFilePath));
        }
    }


    //Recopilando espacios para el pdf
    public void PdfCreation() throws DocumentException{

        // Fecha y hora
        Date date = new Date();
        String timeStamp = new SimpleDateFormat("dd/MM/yyyy").format(date);
        // Twelve digits of day, month, year, hour and minute; one Date feeds both formats so date
        // and folio match.
        String folio = new SimpleDateFormat("ddMMyyyyHHmm").format(date);

        // The content order in the PDF follows this call sequence, with closeDocument last.
        condicionPdf = new CondicionPdf(getApplicationContext());
        condicionPdf.openDocument();
        condicionPdf.addMetaData("Reporte"+folio, "Acción Insegura",  "www.empresa.example");
        condicionPdf.addImage("Image");
        condicionPdf.addImage5("Image");
        condicionPdf.addTitle("Reporte Condición Insegura", "Seguridad App", " "+timeStamp);
        // Rows are read from the form at this moment, so later edits need a new PdfCreation.
        condicionPdf.createTable(header,getClients());
        condicionPdf.createTable2(header2,getDesc());
        condicionPdf.createTable3(header3,getComp());
        condicionPdf.addImage2("Image");
        condicionPdf.closeDocument();

    }

    /**
     * Two rows, each with two labelled cells; empty fields still give their label.
     */
    private ArrayList<String[]> getClients() {
        ArrayList<String[]> rows = new ArrayList<>();

        rows.add(new String[]{"Proyecto: " + getNpc.getText().toString(), "Empresa contratista: " + getEcc.getText().toString()});
        rows.add(new String[]{"Quién reporta: " + getNrc.getText().toString(), "Nombre del trabajador: " + getNtc.getText().toString()});


        return rows;
    }

    /**
     * Pairs event with hazard and measures with risk, two cells per row.
     */
    private ArrayList<String[]> getDesc(){
        ArrayList<String[]> rows = new ArrayList<>();

        rows.add(new String[]{"Descripcion del evento: " + getDec.getText().toString(), "Peligro asociado: " +  getPac.getText().toString()});
        rows.add(new String[]{"Medidas necesarias: " + getDac.getText().toString(), "Riesgo asociado: " +getRac.getText().toString()});

        return rows;
    }

    private ArrayList<String[]> getComp(){
        ArrayList<String[]> rows = new ArrayList<>();

        // Joined in the fixed order ch1c to ch5c, whatever order the boxes were clicked in; with
        // none checked the cell reads "Campo: ".
        String chextras =  ch1c+ch2c+ch3c+ch4c+ch5c;
        // The blank second cell keeps each row two cells wide to match header3.
        rows.add(new String[]{"Campo: " + chextras, " "});
        rows.add(new String[]{"Sanción: " + getAsc.getText().toString(), " "});
        return rows;
    }

    //método para abrir pdf
    public void pdfCondicion(View view) throws DocumentException {
    // A DocumentException from building propagates, so the report is not shown.
    PdfCreation();
    condicionPdf.verReporteCondicion();
    }

    public Context getActivity() {
        return activity;
    }

    /**
     * Displays text for the long duration.
     */
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

}
