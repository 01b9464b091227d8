/*
 * Collects a safety incident form (text fields, severity radio buttons and two camera photos) and
 * turns it into a PDF through MedidasPdf. onCreate binds every view, asks for external storage
 * write permission and wires each camera button to its own capture method. Each capture writes a
 * full-size photo to a fixed file under the external PDF folder, and onActivityResult decodes
 * those files into the previews. pdfMedidas runs PdfCreation, which reads the fields into
 * two-column rows and hands them with the headers to MedidasPdf. It then asks the same MedidasPdf
 * instance to show the report.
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
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.velnerex.rso.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MedidasActivity extends AppCompatActivity {

    public static final int REQUEST_PERMISSION2 = 200;
    /**
     * Carries 100 like REQUEST_IMAGE, so the result check in onActivityResult passes for the
     * second camera as well.
     */
    public static final int REQUEST_IMAGE2 = 100;

    public static final int REQUEST_PERMISSION = 200;
    public static final int REQUEST_IMAGE = 100;

    private Paragraph paragraph;
    /**
     * Every header has two cells, matching the two-cell rows built by getClients, getDesc and
     * getComp.
     */
    private String[] header = { " "," "};
    private String[] header2 = { "Descripción del Incidente  / Tipo de Accidente","Severidad"};
    private String[] header3 = { "Causas / Acciones Inmediatas","Apoyo Gráfico"};

    /**
     * onCreate assigns this twice, so it ends up holding reporte3b; the second photo is drawn
     * through it.
     */
    ImageView imageView;
    TextInputEditText getNdA, getNdE, getNdS, getAE, getEla, getQS, getCS, getDS, getCoS, getCausa, getAccion;
    private Context activity;
    String fecha;

    private MedidasPdf medidasPdf;
    /**
     * Static, so each onCreate overwrites them with the views of the newest instance.
     */
    public static RadioButton r1, r2, r3, r4, r5, r6, r7, r8, r9;
    private String shortText = "ACME SAFETY";
    private String longText = "Eliminamos Riesgos Sumamos Valor";

    String ch1 = "";
    private Font fTitle = new Font(Font.FontFamily.HELVETICA, 10,
            Font.BOLD);

    String Campo1 = "Nombre del afectado: ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medidas);

        Button btnCamera3 = findViewById(R.id.BtnCamera3);
        imageView = findViewById(R.id.reporte3);


        // The request is asynchronous; onCreate keeps binding views whatever the user answers.
        if (ContextCompat.checkSelfPermission(MedidasActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(MedidasActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }

        btnCamera3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCameraIntent3();
            }
        });

        Button btnCamera3b = findViewById(R.id.BtnCamera3b);
        imageView = findViewById(R.id.reporte3b);


        // Same test as above; when permission is already granted, both requests are skipped.
        if (ContextCompat.checkSelfPermission(MedidasActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(MedidasActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }

        btnCamera3b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCameraIntent3b();
            }
        });

        getNdA = findViewById(R.id.nAfectado);
        getNdE = findViewById(R.id.nEmpresa);
        getNdS = findViewById(R.id.nSupervisor);
        getAE = findViewById(R.id.aEjecutada);
        getEla = findViewById(R.id.nElaboro);
        getQS = findViewById(R.id.qSucedio);
        getCS = findViewById(R.id.cSucedio);
        getDS = findViewById(R.id.dSucedio);
        getCoS = findViewById(R.id.coSucedio);
        getCausa = findViewById(R.id.causas);
        getAccion = findViewById(R.id.acciones);

        // Taken once at creation, so the "Fecha y Hora" cell shows when the screen opened, not
        // when the PDF was built.
        Date dates = new Date();
        fecha = new SimpleDateFormat("dd/MM/yyyy/ HH:mm").format(dates);

        r1 = findViewById(R.id.cAccidente);
        r2 = findViewById(R.id.pAuxilios);
        r3 = findViewById(R.id.tMedico);
        r4 = findViewById(R.id.tPerdido);
        r5 = findViewById(R.id.irreversible);
        r6 = findViewById(R.id.fatalidad);
        r7 = findViewById(R.id.iAmbiental);
        r8 = findViewById(R.id.dMaterial);
        r9 = findViewById(R.id.otro);

    }

    private void openCameraIntent3() {
        Intent pictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result means no app handles image capture; the tap then does nothing and shows no
        // message.
        if(pictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try{
                photoFile = createImageFile();
            }catch (IOException e)
            {
                e.printStackTrace();
                return;
            }
            // The authority string must match the FileProvider authority, or getUriForFile throws.
            String authorities = getApplicationContext().getPackageName() + ".fileprovider";
            Uri photoUri = FileProvider.getUriForFile(this,authorities,photoFile);
            // With EXTRA_OUTPUT the camera writes the full image into the file instead of
            // returning a thumbnail in data, which is why onActivityResult reads from the saved
            // path.
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
            startActivityForResult(pictureIntent, REQUEST_IMAGE);
        }
    }

    private void openCameraIntent3b() {
        Intent pictureIntent2 = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        if(pictureIntent2.resolveActivity(getPackageManager()) != null){

            File photoFile2 = null;
            try{
                // If the file cannot be made, the error is only printed and no camera is launched.
                photoFile2 = createImageFile2();
            }catch (IOException e)
            {
                e.printStackTrace();
                return;
            }
            String authorities = getApplicationContext().getPackageName() + ".fileprovider";
            Uri photoUri2 = FileProvider.getUriForFile(this,authorities,photoFile2);
            pictureIntent2.putExtra(MediaStore.EXTRA_OUTPUT,photoUri2);
            startActivityForResult(pictureIntent2, REQUEST_IMAGE2);
        }
    }

    private String imageFilePath = "";
    // The photo always goes to the same fixed path under the external "PDF" folder, which is made
    // here when missing, since the camera cannot make it behind a content Uri
    private File createImageFile() throws IOException{
        String namephoto = "medidas";
        File storageDir = new File(Environment.getExternalStorageDirectory().toString(),"PDF");
        storageDir.mkdirs();
        File imageMedidas = new File(storageDir.getPath()+File.separator+"IMG_"+ namephoto +".jpg");
        imageFilePath = imageMedidas.getAbsolutePath();
        return imageMedidas;

    }

    private String imageFilePath2 = "";
    /**
     * Same as createImageFile but for IMG_medidas2.jpg; each new capture overwrites the previous
     * photo at that path.
     */
    private File createImageFile2() throws IOException{
        String namephotos = "medidas2";
        File storageDir = new File(Environment.getExternalStorageDirectory().toString(),"PDF");
        storageDir.mkdirs();
        File imageMedidas2 = new File(storageDir.getPath()+File.separator+"IMG_"+ namephotos +".jpg");
        imageFilePath2 = imageMedidas2.getAbsolutePath();
        return imageMedidas2;

    }

    /**
     * Both captures come back under the same code, so both previews are shown again: the first
     * photo in reporte3 and the second in reporte3b, which imageView holds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture fails the RESULT_OK test, so the previews keep their old images.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            ImageView reporte3 = findViewById(R.id.reporte3);
            // decodeFile returns null when the file is missing or unreadable, for example when
            // only the second photo exists, and a null bitmap clears that preview.
            reporte3.setImageBitmap(BitmapFactory.decodeFile(imageFilePath));
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFilePath2));
        }
    }

    public void PdfCreation() throws DocumentException {
        Date date = new Date();
        // Both strings come from one Date, so the title date and the folio agree. The folio has 12
        // digits with no separators, so two reports made in the same minute get the same metadata
        // title.
        String timeStamp = new SimpleDateFormat("dd/MM/yyyy").format(date);
        String folio = new SimpleDateFormat("ddMMyyyyHHmm").format(date);
        medidasPdf = new MedidasPdf(getApplicationContext());
        // Every section call sits between openDocument and closeDocument, in this fixed order;
        // what each call adds is decided by MedidasPdf.
        medidasPdf.openDocument();
        medidasPdf.addMetaData("Reporte"+ folio,"Acción Insegura", "www.acme-safety.example");
        medidasPdf.addImage("Image");
        medidasPdf.addImage5("Image");
        medidasPdf.addTitle("Alerta de Seguridad","Acme Safety"," "+ timeStamp);
        // Rows are read from the fields at this moment, so edits made after tapping are not
        // included.
        medidasPdf.createTable(header, getClients());

        medidasPdf.createTable2(header2,getDesc());
        medidasPdf.createTable3(header3,getComp());

        medidasPdf.addIncidente("img");
        medidasPdf.addSeveridad("img");
        medidasPdf.addImage2("Image");
        medidasPdf.addImage3("Image");
        medidasPdf.closeDocument();

    }

    /**
     * Three rows of two cells each, pairing a person or company field with a date or activity
     * field.
     */
    private ArrayList<String[]> getClients(){
        ArrayList<String[]> rows = new ArrayList<>();

        // An empty field still yields its label, so the cell is never blank.
        rows.add(new String[]{"Nombre del afectado: "+ getNdA.getText().toString(),
                "Fecha y Hora: "+ fecha
        });


        rows.add(new String[]{"Nombre de la empresa: "+ getNdE.getText().toString(),
                "Actividad ejecutada: "+ getAE.getText().toString()
        });

        rows.add(new String[]{"Nombre del supervisor: "+ getNdS.getText().toString(),
                "Elaboró: "+ getEla.getText().toString()
        });

        return rows;
    }

    /**
     * The second cell of each row is left empty so every row keeps the two-column shape of
     * header2.
     */
    private ArrayList<String[]> getDesc(){
        ArrayList<String[]> rows = new ArrayList<>();

        rows.add(new String[]{"¿Qué sucedio? "+ getQS.getText().toString(),
                ""
        });
        rows.add(new String[]{"¿Cuándo sucedio? "+getCS.getText().toString(),
                ""
        });
        rows.add(new String[]{"¿Dónde sucedio? "+getDS.getText().toString(),
                ""
        });
        rows.add(new String[]{"¿Cómo sucedio? "+getCoS.getText().toString(),
                ""
        });



        return rows;
    }


    /**
     * Same two-cell pattern as getDesc: causes, then immediate measures, each with an empty second
     * cell.
     */
    private ArrayList<String[]> getComp() {
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Causas: "+ getCausa.getText().toString(),
                ""
        });
        rows.add(new String[]{"Medidas inmediatas: " + getAccion.getText().toString(),
                ""
        });
        return rows;
    }


    /**
     * Takes a View so it can serve as a click handler. PdfCreation must run first because it
     * creates the medidasPdf used on the next line, and a DocumentException from it stops before
     * the report is shown.
     */
    public void pdfMedidas(View view) throws DocumentException{
        PdfCreation();
        medidasPdf.verReporteMedidas();
    }

    public Context getActivity(){
        return activity;
    }

    public void showToast(String message){
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }

}
