/*
 * Exception that carries an HTTP status code together with its message.
 */
package app.zenbelor.api

class ApiException(val status: Int, message: String) : Exception(message)
