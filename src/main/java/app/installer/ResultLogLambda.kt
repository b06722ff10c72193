/*
 * Names the lazily built log message that LogFacade.debug and AppLogger.debug take: a block that
 * returns the text, so the string is only built when the logger runs it.
 */
package app.installer

typealias ResultLogLambda = () -> String
