/*
 * Plain data holder with a name, label, hint, value and enabled flag.
 */
package ar.com.solbedor.partner.model;

public class Details {
    public String name;
    public String label;
    public String hint;
    public String value;
    public boolean enabled;
}
