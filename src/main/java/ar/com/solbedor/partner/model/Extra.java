/*
 * Holds a single string value, which starts empty.
 */
package ar.com.solbedor.partner.model;

public class Extra {
    public String value = "";

    public Extra() {

    }
}
