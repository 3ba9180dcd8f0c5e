/*
 * Value type for a datalog variable that is identified only by its int number.
 */
package de.selmero.informatik.tdki.grind2.datalog.components;

/**
 * Numbered datalog variable, printed as ?N; equality and hashing use the number.
 */
public class DatalogVariable {

    private final int number;

    public DatalogVariable(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public int hashCode() {
        // Adds a fixed offset of 237 to the number, so distinct numbers give distinct hashes; for
        // example, variable 2 hashes to 239.
        return 79 * 3 + this.number;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;

        if ( obj == null )
            return false;

        if ( getClass() != obj.getClass() )
            return false;

        return this.number == ((DatalogVariable) obj).number;
    }

    @Override
    public String toString() {
        return "?" + number;
    }

}
