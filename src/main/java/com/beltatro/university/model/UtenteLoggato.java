package com.beltatro.university.model;

/**
 * The student who is logged in, known by the student number.
 */
public class UtenteLoggato {
    private final String matricola;

    public UtenteLoggato(String matricola) {
        this.matricola = matricola;
    }

    public String getMatricola() {
        return matricola;
    }
}
