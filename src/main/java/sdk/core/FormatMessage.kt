/*
 * Extension form of ThrowableFormatter.formatMessage that passes the throwable and the prefix
 * builder through.
 */
package sdk.core

import synotor.core.ThrowableFormatter

fun Throwable.formatMessage(prefix: StringBuilder): String = ThrowableFormatter.formatMessage(this, prefix)
