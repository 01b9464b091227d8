/*
 * Drives the three report screens under Robolectric as a user would: it launches each from its
 * launcher entry, types into fields, ticks boxes, plays the camera app's part, presses the report
 * button and reads the resulting PDF back. The report helper is where every report test meets the
 * production code: it checks the viewer Intent that ReportePdf.verReporte sends and parses the PDF
 * through that Intent's content Uri, so each text assertion also covers file writing and
 * FileProvider sharing. Whitespace in extracted text is folded so expected strings can cross line
 * breaks.
 */
package com.velnerex.rso.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.velnerex.rso.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {

    /**
     * Each test gets new external storage, while FileProvider keeps the first one it saw in a
     * static cache; the user has granted the storage permission unless a test takes it back.
     */
    @Before
    public void setUp() throws Exception {
        // Reflection on the library's private static field; clearing the map forces the next
        // getUriForFile to rebuild its roots from this test's storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // --- Storage permission ---

    @Test
    public void grantedStoragePermissionIsAcknowledged() {
        // Denying first makes each screen ask for the permission while launching, which gives the
        // request read below something to return.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> screen : new Class[]{AccionActivity.class, CondicionActivity.class}) {
            Activity activity = launch(screen);
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
            // The same request code is passed for both screens; the toast checks each screen's
            // reply to a grant.
            activity.onRequestPermissionsResult(AccionActivity.REQUEST_PERMISSION, asked,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals("Se han concedido los permisos", ShadowToast.getTextOfLatestToast());
        }
    }

    // --- Reports ---

    @Test
    public void accionReportHoldsTheForm() throws Exception {
        Activity activity = launch(AccionActivity.class);
        type(activity, R.id.nProyecto, "Obra Norte");
        type(activity, R.id.eContratista, "Constructora Sur");
        type(activity, R.id.nRiesgo, "Caida");
        type(activity, R.id.accionSancion, "Amonestacion");
        // The expected text lists Accidente before Reincidente and Sanción last, whatever the
        // click order, so that order comes from the screen.
        click(activity, R.id.checkSancion, R.id.checkReincidente, R.id.checkAccidente);
        String text = report(activity).text;
        assertContains(text, "Proyecto: Obra Norte Empresa contratista: Constructora Sur");
        assertContains(text, "Riesgo asociado: Caida");
        assertContains(text, "Posibles consecuencias: Accidente, Reincidente Aplica Sanción");
        assertContains(text, "Sanción: Amonestacion");
    }

    @Test
    public void condicionReportHoldsTheForm() throws Exception {
        Activity activity = launch(CondicionActivity.class);
        type(activity, R.id.nReportc, "Ana Ruiz");
        type(activity, R.id.nTrabajadorC, "Luis Paz");
        type(activity, R.id.accionc, "Cercar zona");
        // Equipos is clicked first yet Maquinaria is printed first, for the same reason.
        click(activity, R.id.equipos, R.id.maqinaria);
        String text = report(activity).text;
        assertContains(text, "Quién reporta: Ana Ruiz Nombre del trabajador: Luis Paz");
        assertContains(text, "Medidas necesarias: Cercar zona");
        assertContains(text, "Campo: |Maquinaria| |Equipos|");
    }

    @Test
    public void medidasReportHoldsTheForm() throws Exception {
        Activity activity = launch(MedidasActivity.class);
        type(activity, R.id.nAfectado, "Pedro Gil");
        type(activity, R.id.qSucedio, "Resbalon");
        type(activity, R.id.acciones, "Limpiar piso");
        click(activity, R.id.tPerdido, R.id.dMaterial);
        String text = report(activity).text;
        assertContains(text, "Nombre del afectado: Pedro Gil");
        assertContains(text, "¿Qué sucedio? Resbalon");
        assertContains(text, "Medidas inmediatas: Limpiar piso");
        assertContains(text, "Incidente: Daño material");
        assertContains(text, "Severidad: Tiempo perdido");
    }

    @Test
    public void untickedBoxesAndEmptyFieldsLeaveLabelsAlone() throws Exception {
        Activity condicion = launch(CondicionActivity.class);
        type(condicion, R.id.eContratistc, "Acme");
        // Calidad is clicked twice and so ends unticked, leaving Edificio as the only entry in the
        // Campo list.
        click(condicion, R.id.calidad, R.id.edificio, R.id.calidad);
        String text = report(condicion).text;
        // The empty project field leaves its label followed directly by the next label once blanks
        // are folded.
        assertContains(text, "Proyecto: Empresa contratista: Acme");
        assertContains(text, "Campo: |Edificio| Sanción: ");

        // A fresh Medidas screen has no radio button chosen, so both labels appear with nothing
        // after them.
        text = report(launch(MedidasActivity.class)).text;
        assertContains(text, "Incidente: Severidad: ");
    }

    @Test
    public void tickedBoxesOutlastARotation() throws Exception {
        ActivityController<AccionActivity> accion = start(AccionActivity.class);
        click(accion.get(), R.id.checkAccidente, R.id.checkSancion);
        // recreate destroys and rebuilds the screen, so matching text shows the ticked state was
        // saved and restored.
        assertContains(report(accion.recreate().get()).text, "Posibles consecuencias: Accidente, Aplica Sanción");
        ActivityController<CondicionActivity> condicion = start(CondicionActivity.class);
        click(condicion.get(), R.id.calidad);
        assertContains(report(condicion.recreate().get()).text, "Campo: |Calidad|");
    }

    // --- Photos ---

    @Test
    public void photosShowOnTheFormAndGoIntoTheReport() throws Exception {
        // Arguments after the count come in pairs of camera button and its preview; the Medidas
        // screen has two pairs and so two photos.
        assertPhotoReported(launchWithCamera(AccionActivity.class), 1, R.id.BtnCamera1, R.id.reporte1);
        assertPhotoReported(launchWithCamera(CondicionActivity.class), 1, R.id.BtnCamera2c, R.id.reporte2c);
        assertPhotoReported(launchWithCamera(MedidasActivity.class), 2,
                R.id.BtnCamera3, R.id.reporte3, R.id.BtnCamera3b, R.id.reporte3b);
    }

    @Test
    public void withoutCameraAppTheButtonStartsNothing() {
        Activity activity = launch(AccionActivity.class);
        // No app was registered for image capture in this test, so the click must not start one.
        click(activity, R.id.BtnCamera1);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * On first use, with no PDF folder yet, plays the camera for each button in turn; then the
     * report holds as many JPEG photos.
     */
    private void assertPhotoReported(Activity activity, int photos, int... buttonsAndPreviews) throws Exception {
        File folder = ReportePdf.folder();
        // Files go first because File.delete removes only an empty directory; afterwards the
        // screen must create the folder itself.
        for (String old : folder.exists() ? folder.list() : new String[0]) {
            new File(folder, old).delete();
        }
        folder.delete();
        // Steps by two: index i is the camera button, i + 1 its preview.
        for (int i = 0; i < buttonsAndPreviews.length; i += 2) {
            ImageView preview = activity.findViewById(buttonsAndPreviews[i + 1]);
            assertFalse(showsPhoto(preview));
            click(activity, buttonsAndPreviews[i]);
            Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The Uri the screen asked the camera to write to; writing a 40 by 30 JPEG through the
            // content resolver plays the camera's part.
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
            }
            // The result carries no data Intent, so the screen must load the photo from the Uri it
            // chose itself.
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
            assertTrue(showsPhoto(preview));
        }
        // Only images iText reports as jpg are counted, so the total is compared with the photos
        // taken.
        assertEquals(photos, report(activity).jpegs);
    }

    // --- Helpers ---

    /** The test's photo is 40 pixels wide. */
    private static boolean showsPhoto(ImageView preview) {
        // A preview with no drawable, or with one of another width, counts as showing no photo.
        return preview.getDrawable() != null && preview.getDrawable().getIntrinsicWidth() == 40;
    }

    /**
     * Must equal the app's package name, since the provider authority is built from it.
     */
    private static final String PACKAGE = "com.velnerex.rso";

    /** Starts the screen from its launcher entry in the manifest. */
    private static <T extends Activity> T launch(Class<T> screen) {
        return start(screen).get();
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // Only screens listed with a launcher entry are found; setup() then runs the Activity
        // through create, start, resume and visible.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                return Robolectric.buildActivity(screen, intent.setClassName(PACKAGE, screen.getName())).setup();
            }
        }
        throw new AssertionError(screen.getName() + " has no launcher entry");
    }

    private static <T extends Activity> T launchWithCamera(Class<T> screen) {
        // A made-up camera app; the filter needs CATEGORY_DEFAULT because implicit Intents only
        // resolve to activities that declare it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
        return launch(screen);
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Clicks in the given order, so a checkbox clicked twice ends as it began.
     */
    private static void click(Activity activity, int... views) {
        for (int view : views) {
            activity.findViewById(view).performClick();
        }
    }

    private static class Pdf {
        String text = "";
        int jpegs;
    }

    /**
     * Presses the report button, checks that the viewer is started on the report's content Uri,
     * and reads the PDF back through it: its text, blanks folded, and how many JPEG images it has.
     */
    private static Pdf report(Activity activity) throws IOException {
        ArrayList<View> buttons = new ArrayList<>();
        // Finds the report button by its label and presses the first match; performClick returns
        // true only when a click listener ran.
        activity.getWindow().getDecorView().findViewsWithText(buttons, "Generar reporte", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(buttons.get(0).performClick());

        // The assertions match the action, type, authority and read grant that verReporte sets.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(PACKAGE + ".fileprovider", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Opening through the content resolver shows the FileProvider Uri resolves to the written
        // file.
        PdfReader reader = new PdfReader(activity.getContentResolver().openInputStream(viewer.getData()));
        final Pdf pdf = new Pdf();
        // PdfReader numbers pages from 1.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // renderImage is overridden to count JPEG images while the rest of the strategy
            // collects text; a newline separates pages.
            pdf.text += new PdfReaderContentParser(reader).processContent(page, new SimpleTextExtractionStrategy() {
                @Override
                public void renderImage(ImageRenderInfo image) {
                    try {
                        if ("jpg".equals(image.getImage().getFileType())) {
                            pdf.jpegs++;
                        }
                    } catch (IOException e) {
                        throw new AssertionError(e);
                    }
                }
            }).getResultantText() + "\n";
        }
        // Folding every run of whitespace to one space lets an expected string span lines, as in
        // Proyecto: Obra Norte Empresa contratista.
        pdf.text = pdf.text.replaceAll("\\s+", " ");
        return pdf;
    }

    private static void assertContains(String text, String expected) {
        // The failure message prints the whole extracted text to show what was there instead.
        assertTrue("missing \"" + expected + "\" in: " + text, text.contains(expected));
    }
}
