/*
 * Declares an empty class with no fields, methods or behaviour of its own.
 */
package ar.com.solbedor.partner.services;

public class RegistrationIntentService {
}
