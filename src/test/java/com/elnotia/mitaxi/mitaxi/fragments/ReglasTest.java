/*
 * Checks app rules directly, without a full screen flow: the taxi icon chosen from two successive
 * positions, decoding an encoded route, fare slider steps, distance and duration labels, marker
 * offset per map zoom, date and hour formatting in Tiempo, saved places order and the stored
 * authentication record. Most tests build a bare MapFragment or helper object and call its method
 * with fixed inputs. The places and authentication tests go through the app's stored preferences
 * and database via app.
 */
package com.elnotia.mitaxi.mitaxi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.SeekBar;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;
import com.elnotia.mitaxi.mitaxi.TaxiTestCase;
import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Places;
import com.elnotia.mitaxi.mitaxi.beans.Tiempo;
import com.elnotia.mitaxi.mitaxi.database.Model;
import com.elnotia.mitaxi.mitaxi.views.TarifaDialog;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.LinkedList;

public class ReglasTest extends TaxiTestCase {

    static void rumbo(int icono, double lat, double lon, double latAnt, double lonAnt) {
        // Compares the descriptor calcularDirImagen returns for the current lat/lon against the
        // previous latAnt/lonAnt with the one for the expected drawable.
        assertEquals(BitmapDescriptorFactory.fromResource(icono), new MapFragment().calcularDirImagen(lat, lon, latAnt, lonAnt));
    }

    @Test
    public void iconoSegunElRumboDelTaxi() {
        // A previous position of 0,0, an unchanged position and a move due north all give the t0
        // icon.
        rumbo(R.drawable.ic_taxi_t0, 10.001, -75.0, 0, 0);
        rumbo(R.drawable.ic_taxi_t0, 10.0, -75.0, 10.0, -75.0);
        rumbo(R.drawable.ic_taxi_t0, 10.001, -75.0, 10.0, -75.0);
        // Pure south, east and west moves pick t180, t90 and t270, and equal diagonal moves pick
        // t45, t135, t225 and t315.
        rumbo(R.drawable.ic_taxi_t180, 9.999, -75.0, 10.0, -75.0);
        rumbo(R.drawable.ic_taxi_t90, 10.0, -74.999, 10.0, -75.0);
        rumbo(R.drawable.ic_taxi_t270, 10.0, -75.001, 10.0, -75.0);
        rumbo(R.drawable.ic_taxi_t45, 10.001, -74.999, 10.0, -75.0);
        // Uneven offsets pick in-between icons: mostly north and a little east gives t27, far
        // north and a little west gives t360, and mostly west and a little south gives t261.
        rumbo(R.drawable.ic_taxi_t27, 10.0003, -74.9999, 10.0, -75.0);
        rumbo(R.drawable.ic_taxi_t135, 9.999, -74.999, 10.0, -75.0);
        rumbo(R.drawable.ic_taxi_t225, 9.999, -75.001, 10.0, -75.0);
        rumbo(R.drawable.ic_taxi_t315, 10.001, -75.001, 10.0, -75.0);
        rumbo(R.drawable.ic_taxi_t360, 10.01, -75.0001, 10.0, -75.0);
        rumbo(R.drawable.ic_taxi_t261, 9.9999, -75.0019, 10.0, -75.0);
    }

    @Test
    public void decodificarLaRutaCodificada() {
        LinkedList<LatLng> ruta = new MapFragment().ejecutarPolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        // The encoded string yields three points in order, and an empty string yields an empty
        // list rather than failing.
        assertEquals(3, ruta.size());
        assertEquals(new LatLng(38.5, -120.2), ruta.get(0));
        assertEquals(new LatLng(40.7, -120.95), ruta.get(1));
        assertEquals(new LatLng(43.252, -126.453), ruta.get(2));
        assertEquals(0, new MapFragment().ejecutarPolyline("").size());
    }

    @Test
    public void pasosDeLaTarifa() {
        TarifaDialog d = new TarifaDialog(app);
        // A suggested fare of 8000 gives a range of 5500 to 10500 with the slider in the middle at
        // step 5; each step is 500, so step 4 gives 5500 + 4 × 500 = 7500.
        d.establecerTarifas(8000);
        assertEquals("$5,500", ((TextView) d.findViewById(R.id.tvTarifaInferior)).getText().toString());
        assertEquals("$10,500", ((TextView) d.findViewById(R.id.tvTarifaSuperior)).getText().toString());
        SeekBar barra = d.findViewById(R.id.sTarifario);
        assertEquals(5, barra.getProgress());
        barra.setProgress(0);
        assertEquals(5500, d.tarifa_final);
        barra.setProgress(4);
        assertEquals(7500, d.tarifa_final);
        barra.setProgress(10);
        assertEquals(10500, d.tarifa_final);
        assertEquals("$10,500", ((TextView) d.findViewById(R.id.tvTarifa)).getText().toString());
        d.establecerTarifas(0);
        assertEquals(10000, d.tarifa_final);
    }

    /**
     * Builds a MapFragment with only its distance label attached, sets meters and seconds, and
     * returns the text asignarTiempoDuracionTranscurrido writes.
     */
    static String etiqueta(int metros, int segundos) {
        MapFragment f = new MapFragment();
        f.tvDistanciaValor = new TextView(org.robolectric.RuntimeEnvironment.getApplication());
        f.distancia = metros;
        f.duracion = segundos;
        f.asignarTiempoDuracionTranscurrido();
        return f.tvDistanciaValor.getText().toString();
    }

    @Test
    public void etiquetasDeDistanciaYDuracion() {
        // Under 1000 m, meters and seconds are shown as they are. Larger values are cut down, not
        // rounded: 2500 m is 2 kms, 90 s is 1 min, 12999 m is 12 kms, 3599 s stays 59 min and 4000
        // s becomes 1 h.
        assertEquals("850 mts/45 seg", etiqueta(850, 45));
        assertEquals("2 kms/1 min", etiqueta(2500, 90));
        assertEquals("1 kms/59 min", etiqueta(1000, 3599));
        assertEquals("12 kms/1 h", etiqueta(12999, 4000));
    }

    @Test
    public void desplazamientoDelTaxiSegunElZoom() {
        MapFragment f = new MapFragment();
        // With no zoom set the offset is 0.0002; zoom_principal_mapa is private, so it is set by
        // reflection for each table entry.
        assertEquals(0.0002, f.valor_restar_posicionamiento(), 0);
        // The offset grows as the zoom falls: 20 gives 0.000035, 16 gives 0.00046 and 13 gives
        // 0.0031, while 12 and 21 give 0.
        java.util.Map<Integer, Double> tabla = java.util.Map.of(20, 0.000035, 16, 0.00046, 13, 0.0031, 12, 0.0, 21, 0.0);
        tabla.forEach((zoom, valor) -> {
            try {
                java.lang.reflect.Field z = MapFragment.class.getDeclaredField("zoom_principal_mapa");
                z.setAccessible(true);
                z.set(f, zoom);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            assertEquals(valor, f.valor_restar_posicionamiento(), 0);
        });
    }

    @Test
    public void horaDelHistorial() {
        Tiempo t = new Tiempo();
        // The midnight hour shows as 12am and noon as 12pm. Hours keep a leading zero, so 13:05 is
        // 01:05pm, and seconds are dropped.
        String[][] casos = {{"2026-01-05 00:07:00", "12:07am"}, {"2026-01-05 09:30:00", "09:30am"},
                {"2026-01-05 12:00:00", "12:00pm"}, {"2026-01-05 13:05:59", "01:05pm"}};
        for (String[] c : casos) {
            t.setDatosFechaHora(c[0]);
            assertEquals("2026-01-05", t.getFechaFormat());
            assertEquals(c[1], t.getHoraFormat());
        }
    }

    @Test
    public void sumarHorasYCompararFechas() {
        Tiempo t = new Tiempo();
        t.setDatosFechaHora("2026-12-31 23:00:05");
        // Adding two hours to 23:00:05 on the last day of the year rolls into the next year; the
        // expected result is 01:00:04.
        Tiempo suma = t.getHoraFormat24Suma(2);
        assertEquals("2027-01-01 01:00:04", suma.getFechaFormat() + " " + suma.getHoraFormat24());
        // validarFechas returns 1 when its first date is later and 2 when it is earlier, as these
        // two checks show.
        assertEquals(1, Tiempo.validarFechas(suma, t));
        t.setDatosFechaHora("2027-01-01 00:59:59");
        assertEquals(2, Tiempo.validarFechas(t, suma));
    }

    @Test
    public void lugaresGuardadosSinRepetirYElUltimoPrimero() {
        // With no places stored, GetPlaces returns null rather than an empty array.
        assertNull(Aplicacion.GetPlaces(app));
        for (String nombre : new String[]{"Centro", "Aeropuerto", "Centro", "Playa"}) {
            Places p = new Places();
            p.setNombre(nombre);
            p.setLatitud("10.4");
            p.setLongitud("-75.5");
            // A name already stored is not moved, so the second Centro is dropped and the newest
            // distinct place comes first.
            Aplicacion.PutPlaces(app, p);
        }
        Places[] guardados = Aplicacion.GetPlaces(app);
        assertEquals("Playa", guardados[0].getNombre());
        assertEquals("Aeropuerto", guardados[1].getNombre());
        assertEquals("Centro", guardados[2].getNombre());
        // The returned array has more slots than places, and the unused ones are null.
        assertNull(guardados[3]);
    }

    @Test
    public void laUltimaAutenticacionGuardadaEsLaQueVale() {
        Model m = Model.getInstancia(app);
        // With no row stored, slot 0 of the record is null; otherwise slot 0 holds the email, and
        // slots 3 and 4 hold the last two inserted values.
        assertNull(m.ConsultarAutenticaciones()[0]);
        m.InsertarAutenticacion("a@correo.com", "", "k1", "G", "g-1");
        // After two inserts only the second is returned, and deleting it by email leaves none, so
        // the first row is not kept behind it.
        m.InsertarAutenticacion("b@correo.com", "", "k2", "F", "f-2");
        assertEquals("b@correo.com|F|f-2", String.join("|", m.ConsultarAutenticaciones()[0],
                m.ConsultarAutenticaciones()[3], m.ConsultarAutenticaciones()[4]));
        m.EliminarAutenticacion("b@correo.com");
        assertNull(m.ConsultarAutenticaciones()[0]);
    }
}
