/*
 * Declares MainActivity, which inherits everything from e_2 and adds nothing.
 */
package ar.com.solbedor.partner

import io.flutter.embedding.android.e_2

class MainActivity: e_2()
