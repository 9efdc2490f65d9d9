package ar.com.solbedor.partner.model;

/**
 * Generic callback; every usable instance must be a subclass.
 */
public class Consumer<T> {

    // Base implementation always fails; callers are expected to override it.
    public void accept(T obj) {
        throw null;
    }
}
