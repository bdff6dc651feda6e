/*
 * Keeps session values at application scope so every activity can share them: the server base URL,
 * vehicle and driver ids, driver details and fare figures. Activities cast getApplicationContext()
 * to this class and read or write the values through plain getters and setters. The values exist
 * only in memory for the life of the process. Setters overwrite without validation.
 */
package com.alsarix.androidappconductorsono;

import android.app.Application;

public class Config extends Application {
    // Define aqui los datos que en este caso son solo globales
    private String URLWebservice = "http://servidor.example/ws/";
    /**
     * Starts at -1 until setIdVehiculo is called, whereas the other numeric fields start at 0 and
     * the strings at null.
     */
    private int idVehiculo = -1;
    private int idConductor;
    private double bajada;
    private double ficha;
    private String patente;
    private String nroRegistro;
    private String apellido;
    private String nombre;
    private int metros;
    private double costotiempo;
    private boolean ini;
    private double costominuto;
    private double costopenalidad;
    private double servicefee;
    private double costominimo;
    private int idSesion;

    public String getURL() {
        return URLWebservice;
    }
    public int getIdVehiculo() {
        return idVehiculo;
    }
    public int getIdConductor() { return idConductor; }
    public int getIdSesion() { return idSesion; }
    public double getBajada() {
        return bajada;
    }
    public double getFicha() {
        return ficha;
    }
    public String getPatente() { return patente; }
    public String getNroRegistro() { return nroRegistro; }
    public String getApellido() { return apellido; }
    public String getNombre() { return nombre; }
    public int getMetros() { return metros; }
    public double getCostoTiempo() { return costotiempo; }
    public boolean getIni() { return ini; }

    public double getCostoMinuto() { return costominuto; }
    public double getCostoPenalidad() { return costopenalidad; }
    public double getServiceFee() { return servicefee; }
    public double getCostoMinimo() { return costominimo; }

    public void setURL(String URL) {
        this.URLWebservice = URL;
    }
    public void setIdVehiculo(int idVehiculo) {
        this.idVehiculo = idVehiculo;
    }
    public void setIdConductor(int idConductor) { this.idConductor = idConductor; }
    public void setIdSesion(int idSesion) {
        this.idSesion = idSesion;
    }
    public void setBajada(double bajada) {
        this.bajada = bajada;
    }
    public void setFicha(double ficha) {
        this.ficha = ficha;
    }
    public void setMetros(int m) { this.metros = m; }
    public void setCostoTiempo(double c) { this.costotiempo = c; }
    public void setPatente(String p) { this.patente = p; }
    public void setNroRegistro(String n) { this.nroRegistro = n; }
    public void setApellido(String a) { this.apellido = a; }
    public void setNombre(String n) { this.nombre = n; }
    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setIni(Boolean i) { this.ini = i; }
    public void setCostoMinuto(double c) { this.costominuto = c; }
    public void setCostoPenalidad(double c) { this.costopenalidad = c; }
    public void setServiceFee(double c) { this.servicefee = c; }
    public void setCostoMinimo(double c) { this.costominimo = c; }
}
