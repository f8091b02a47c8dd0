/*
 * Keeps a date and time as string pieces plus a timestamp string. The pieces are filled by the
 * setters, by loadJson from a JSON object, or by splitting "yyyy-MM-dd HH:mm:ss" text in
 * setDatosFechaHora. getFechaProxReserva and getHoraFormat24Suma each build a fresh Tiempo from
 * those pieces, reading them back through Calendar and SimpleDateFormat. The format methods join
 * the pieces as text, and validarFechas orders two instances by turning their pieces into
 * integers. The pieces must be set before the parsing methods are called, since a null or
 * non-numeric piece makes parseInt or the date parsers fail.
 */
package com.elnotia.mitaxi.mitaxi.beans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a date and time as separate strings. The setters for hour, minute, second, month and day
 * left-pad a single digit to two. Year is stored as given, and loadJson and the setDatos methods
 * store their pieces without padding.
 */
public class Tiempo {

    /**
     * Each piece is text. The parsing methods expect decimal digits, and the ordering in
     * validarFechas assumes two digits for every piece except the year.
     */
    private String hora;
    private String minuto;
    private String segundo;
    private String ano;
    private String mes;
    private String dia;
    /**
     * timestamp is never parsed or checked here. getFechaProxReserva carries it into its result,
     * but getHoraFormat24Suma does not.
     */
    private String timestamp;

    public Tiempo() {

    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the next slot two hours after hora, at whole-hour precision, and ignores minutes and
     * seconds. Hour 14 gives 16:00:00 on the same day. Hour 03 gives 05, which is raised to
     * 07:00:00. Hour 20 gives 22, which is past 21, so the result is the next day at 07:00:00.
     */
    public Tiempo getFechaProxReserva() {
        Tiempo tiempo = new Tiempo();
        int hra = Integer.parseInt(hora);
        tiempo.setTimestamp(timestamp);
        hra = hra + 2;

        // 21 is the last slot allowed on the same date, so input hours up to 19 keep the date
        // unchanged.
        if (hra <= 21) {
            if (hra < 7) {
                hra = 7;
            }

            String hour = String.valueOf(hra);
            if (hour.length() == 1) {
                hour = "0" + hour;
            }

            tiempo.setAno(ano);
            tiempo.setMes(mes);
            tiempo.setDia(dia);
            tiempo.setHora(hour);
            tiempo.setMinuto("00");
            tiempo.setSegundo("00");
        } else {
            // The day is advanced through Calendar so that month and year roll over, and the last
            // day of a month becomes day 01 of the next. If the date text fails to parse, the
            // returned object has only its timestamp set.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = sdf.parse(ano + "-" + mes + "-" + dia);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DATE, 1);

                // Calendar months start at zero, hence the +1.
                String m = String.valueOf(calendar.get(Calendar.MONTH) + 1);
                String d = String.valueOf(calendar.get(Calendar.DATE));
                if (m.length() == 1) {
                    m = "0" + m;
                }
                if (d.length() == 1) {
                    d = "0" + d;
                }
                tiempo.setAno(String.valueOf(calendar.get(Calendar.YEAR)));
                tiempo.setMes(m);
                tiempo.setDia(d);
                tiempo.setHora("07");
                tiempo.setMinuto("00");
                tiempo.setSegundo("00");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return tiempo;
    }

    @Override
    public String toString() {
        return "Tiempo{" +
                "hora='" + hora + '\'' +
                ", minuto='" + minuto + '\'' +
                ", segundo='" + segundo + '\'' +
                ", ano='" + ano + '\'' +
                ", mes='" + mes + '\'' +
                ", dia='" + dia + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }

    /**
     * Reads keys HH, MM, SS, Y, M and D into the pieces and T into timestamp, without padding. If
     * a key is missing or getString rejects its value, the exception is printed and the load
     * stops. Fields read before that point stay overwritten, and the rest keep their old values.
     */
    public void loadJson(JSONObject json) {
        try {
            hora = json.getString("HH");
            minuto = json.getString("MM");
            segundo = json.getString("SS");
            ano = json.getString("Y");
            mes = json.getString("M");
            dia = json.getString("D");
            timestamp = json.getString("T");
        } catch (JSONException jEx) {
            System.out.println("Tiempo:loadJson:" + jEx);
        }
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
        this.hora = (this.hora.length() == 1) ? "0" + this.hora : this.hora;
    }

    public String getMinuto() {
        return minuto;
    }

    public void setMinuto(String minuto) {
        this.minuto = minuto;
        this.minuto = (this.minuto.length() == 1) ? "0" + this.minuto : this.minuto;
    }

    public String getSegundo() {
        return segundo;
    }

    public void setSegundo(String segundo) {
        this.segundo = segundo;
        this.segundo = (this.segundo.length() == 1) ? "0" + this.segundo : this.segundo;
    }

    public String getAno() {
        return ano;
    }

    public void setAno(String ano) {
        this.ano = ano;
    }

    public String getMes() {
        return mes;
    }

    public void setMes(String mes) {
        this.mes = mes;
        this.mes = (this.mes.length() == 1) ? "0" + this.mes : this.mes;
    }

    public String getDia() {
        return dia;
    }

    public void setDia(String dia) {
        this.dia = dia;
        this.dia = (this.dia.length() == 1) ? "0" + this.dia : this.dia;
    }

    public String getFechaFormat() {
        return ano + "-" + mes + "-" + dia;
    }

    /**
     * Converts the 24-hour hora into a padded 12-hour label with am or pm. 00 gives 12am, 01 to 11
     * give am, 12 stays 12pm, and 13 to 23 drop 12 and give pm. For example, hour 15 with minuto
     * 30 gives 03:30pm, with minuto appended as stored.
     */
    public String getHoraFormat() {
        String ap = "pm";
        int hra = Integer.parseInt(hora);
        if (hra > 12) {
            hra = hra - 12;
        } else if (hra == 0) {
            hra = 12;
            ap = "am";
        } else if (hra > 0 && hra < 12) {
            ap = "am";
        }
        String lblHora = String.valueOf(hra);
        if (lblHora.length() == 1) {
            lblHora = "0" + lblHora;
        }
        return lblHora + ":" + minuto + ap;
    }

    public String getHoraFormat24() {
        return hora + ":" + minuto + ":" + segundo;
    }

    /**
     * Returns a new Tiempo shifted forward by the given hours less one second. If parsing or any
     * later step throws, the exception is printed and the returned Tiempo has every piece null.
     */
    public Tiempo getHoraFormat24Suma(int horas) {
        Tiempo tiempo = new Tiempo();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(ano + '-' + mes + '-' + dia + ' ' + hora + ':' + minuto + ':' + segundo);
            System.out.println("Fecha = " + ano + '-' + mes + '-' + dia + ' ' + hora + ':' + minuto + ':' + segundo);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Shifts by horas hours less one second. With horas = 2, 10:00:00 becomes 11:59:59.
            calendar.add(Calendar.SECOND, (horas * 3600) - 1);

            String m = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            String d = String.valueOf(calendar.get(Calendar.DATE));
            if (m.length() == 1) {
                m = "0" + m;
            }
            if (d.length() == 1) {
                d = "0" + d;
            }
            tiempo.setAno(String.valueOf(calendar.get(Calendar.YEAR)));
            tiempo.setMes(m);
            tiempo.setDia(d);
            // HOUR runs 0 to 11 and AM_PM is PM after noon, so adding 12 gives the 0 to 23 hour.
            int am = calendar.get(Calendar.AM_PM);
            int h = calendar.get(Calendar.HOUR);
            if (am == Calendar.PM) {
                h = h + 12;
            }
            tiempo.setHora(String.valueOf(h));
            tiempo.setMinuto(String.valueOf(calendar.get(Calendar.MINUTE)));
            tiempo.setSegundo(String.valueOf(calendar.get(Calendar.SECOND)));
        } catch (Exception e) {
            System.out.println("Exception:" + e);
        }
        return tiempo;
    }

    /**
     * Expects a date and a time separated by one space. Text without a space makes arr[1] throw
     * ArrayIndexOutOfBoundsException, and because setDatosFecha runs first, the date is already
     * stored when that happens.
     */
    public void setDatosFechaHora(String fechaHra) {
        String[] arr = fechaHra.split(" ");
        setDatosFecha(arr[0]);
        setDatosHora(arr[1]);
    }

    /**
     * Needs three dash-separated parts. With fewer parts the array access throws after the earlier
     * pieces have already been assigned.
     */
    public void setDatosFecha(String f) {
        String[] fecha = f.split("-");
        ano = fecha[0];
        mes = fecha[1];
        dia = fecha[2];
    }

    /**
     * The local array shadows the hora field, which is why the field is reached through this.hora.
     */
    public void setDatosHora(String h) {
        String[] hora = h.split(":");
        this.hora = hora[0];
        minuto = hora[1];
        segundo = hora[2];
    }

    /**
     * Returns 0 when both are equal, 1 when f1 is later and 2 when f1 is earlier. The dates are
     * compared first, and the times only when the dates are equal. Each side is joined into an
     * integer: hour 09, minute 05 and second 00 give 90500. That ordering holds only while month,
     * day, hour, minute and second each have two digits.
     */
    public static int validarFechas(Tiempo f1, Tiempo f2) {
        int flag = 1;
        int fecha1 = Integer.parseInt(f1.getAno() + "" + f1.getMes() + "" + f1.getDia());
        int hora1 = Integer.parseInt(f1.getHora() + "" + f1.getMinuto() + "" + f1.getSegundo());
        int fecha2 = Integer.parseInt(f2.getAno() + "" + f2.getMes() + "" + f2.getDia());
        int hora2 = Integer.parseInt(f2.getHora() + "" + f2.getMinuto() + "" + f2.getSegundo());
        if (fecha1 == fecha2) {
            if (hora1 == hora2) {
                flag = 0;
            } else if (hora1 > hora2) {
                flag = 1;
            } else if (hora1 < hora2) {
                flag = 2;
            }
        } else if (fecha1 > fecha2) {
            flag = 1;
        } else if (fecha1 < fecha2) {
            flag = 2;
        }
        return flag;
    }

}
